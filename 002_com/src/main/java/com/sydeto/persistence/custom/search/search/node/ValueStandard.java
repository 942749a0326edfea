/*
 * Builds a SQL condition against one known column for a single value. Only the first present typed
 * part is used, in the order text, long, double, date, boolean, and it is bound as one named
 * parameter suffixed with valueIndex. Non-strict text with EQ or NEQ becomes LIKE or NOT LIKE on
 * escaped text, and NEQ on a nullable column also accepts NULL.
 */
package com.sydeto.persistence.custom.search.search.node;

public class ValueStandard extends Value {
    
    public ValueStandard(VariantValue value, boolean strictText) {
        super(value, strictText);
    }

    protected String toWhereSql(
                                String mainTableAliasColumn,
                                boolean nullable,
                                ExpressionTerminal.Operator operator,
                                int valueIndex,
                                ParameterCollector paramsCollector) {
        // No parameter is registered for the wildcard.
        if (isAny()) { return "1=1";} // ignore any value for all expression
        StringBuilder sql = new StringBuilder();
        // Because of the else-if chain, a value holding text "5" and long 5 is compared only as
        // text, whereas ValueCustom ORs every typed part.
        if (value.hasText()) {
            if (strictText) {
                appendWhere(sql, mainTableAliasColumn, operator, PTEXT_PARAM_NAME, valueIndex);
                paramsCollector.addParameter(PTEXT_PARAM_NAME, valueIndex, value.getText());
            } else {
                if (operator == ExpressionTerminal.Operator.EQ) {
                    appendWhere(sql, mainTableAliasColumn, "LIKE", PTEXT_PARAM_NAME, valueIndex, "ESCAPE '!'");
                    paramsCollector.addParameter(PTEXT_PARAM_NAME, valueIndex, CustomSearchDialectHolder.get().escapeLike(value.getText()));
                } else if (operator == ExpressionTerminal.Operator.NEQ) {
                    appendWhere(sql, mainTableAliasColumn, "NOT LIKE", PTEXT_PARAM_NAME, valueIndex, "ESCAPE '!'");
                    paramsCollector.addParameter(PTEXT_PARAM_NAME, valueIndex, CustomSearchDialectHolder.get().escapeLike(value.getText()));
                } else {
                    appendWhere(sql, mainTableAliasColumn, operator, PTEXT_PARAM_NAME, valueIndex);
                    paramsCollector.addParameter(PTEXT_PARAM_NAME, valueIndex, value.getText());
                }
            }
        } else if (value.hasLong()) {
            appendWhere(sql, mainTableAliasColumn, operator, PINT_PARAM_NAME, valueIndex);
            paramsCollector.addParameter(PINT_PARAM_NAME, valueIndex, value.getLong());
        } else if (value.hasDouble()) {
            appendWhere(sql, mainTableAliasColumn, operator, PFLOAT_PARAM_NAME, valueIndex);
            paramsCollector.addParameter(PFLOAT_PARAM_NAME, valueIndex, value.getDouble());
        } else if (value.hasDate()) {
            appendWhere(sql, mainTableAliasColumn, operator, PTIME_PARAM_NAME, valueIndex);
            paramsCollector.addParameter(PTIME_PARAM_NAME, valueIndex, value.getDate());
        } else if (value.hasBoolean()) {
            appendWhere(sql, mainTableAliasColumn, operator, PBOOL_PARAM_NAME, valueIndex);
            paramsCollector.addParameter(PBOOL_PARAM_NAME, valueIndex, value.getBoolean());
        } else {
            throw new NullPointerException();
        }
        
        // A SQL comparison with NULL is never true, so without this a NEQ would drop rows whose
        // column is null; the result looks like "(t.NAME NOT LIKE :ptext1 ESCAPE '!' OR t.NAME IS
        // NULL)".
        if (nullable && operator == ExpressionTerminal.Operator.NEQ) {
            // The parenthesis goes in at position 0 so the added OR stays bound to this term when
            // the caller joins it with other conditions.
            sql.insert(0, '(');
            sql.append(" OR ");
            sql.append(mainTableAliasColumn);
            sql.append(" IS NULL)");
        }
        
        return sql.toString();
    }

    private static void appendWhere(StringBuilder sql,
                                    String mainTableAliasColumn,
                                    Object operator,
                                    String paramName,
                                    int paramNumber) {
        appendWhere(sql, mainTableAliasColumn, operator, paramName, paramNumber, null);
    }

    private static void appendWhere(StringBuilder sql,
                                    String mainTableAliasColumn,
                                    Object operator,
                                    String paramName,
                                    int paramNumber,
                                    String extra) {
        // Unlike ValueCustom, a space follows the column, since mainTableAliasColumn is already a
        // complete qualified column.
        sql.append(mainTableAliasColumn);
        sql.append(' ');
        sql.append(operator);
        sql.append(" :");
        sql.append(paramName);
        sql.append(paramNumber);
        if (extra != null) {
            sql.append(' ');
            sql.append(extra);
        }
    }
}
