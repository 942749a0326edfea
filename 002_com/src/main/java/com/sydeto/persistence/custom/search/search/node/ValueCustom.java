/*
 * Builds a SQL condition for a value stored across typed columns under a table alias. Each typed
 * part present in the VariantValue yields its own comparison, joined with OR, and each registers a
 * named parameter with the collector under the same index. Non-strict text uses LIKE or NOT LIKE
 * on escaped text for EQ and NEQ.
 */
package com.sydeto.persistence.custom.search.search.node;

public class ValueCustom extends Value {

    public ValueCustom(VariantValue value, boolean strictText) {
        super(value, strictText);
    }

    /**
     * The index is appended to every parameter name, so index 3 gives :ptext3 and :pint3, and
     * distinct indexes keep the names of several values apart within one query.
     */
    protected String toSql(String alias,
                           ExpressionTerminal.Operator operator,
                           int valueIndex,
                           ParameterCollector paramsCollector) {
        if (isAny()) { return "1=1";} // ignore any value for all expression
        StringBuilder sql = new StringBuilder();
        // Text is written first; later parts add " OR " only when something is already in the
        // buffer, so a text-only value yields a single comparison.
        if (value.hasText()) {
            if (strictText) {
                appendWhere(sql, alias, "TEXT_VALUE", operator, PTEXT_PARAM_NAME, valueIndex);
                paramsCollector.addParameter(PTEXT_PARAM_NAME, valueIndex, value.getText());
            } else {
                if (operator == ExpressionTerminal.Operator.EQ) {
                    // ESCAPE '!' is fixed here, so the dialect's escapeLike has to use '!' as its
                    // escape character for the two to agree.
                    appendWhere(sql, alias, "TEXT_VALUE", "LIKE", PTEXT_PARAM_NAME, valueIndex, "ESCAPE '!'");
                    paramsCollector.addParameter(PTEXT_PARAM_NAME, valueIndex, CustomSearchDialectHolder.get().escapeLike(value.getText()));
                } else if (operator == ExpressionTerminal.Operator.NEQ) {
                    appendWhere(sql, alias, "TEXT_VALUE", "NOT LIKE", PTEXT_PARAM_NAME, valueIndex, "ESCAPE '!'");
                    paramsCollector.addParameter(PTEXT_PARAM_NAME, valueIndex, CustomSearchDialectHolder.get().escapeLike(value.getText()));
                } else {
                    appendWhere(sql, alias, "TEXT_VALUE", operator, PTEXT_PARAM_NAME, valueIndex);
                    paramsCollector.addParameter(PTEXT_PARAM_NAME, valueIndex, value.getText());
                }
            }
        }
        // Example: text "5" plus long 5, non-strict EQ, alias "c." and index 2 give "c.TEXT_VALUE
        // LIKE :ptext2 ESCAPE '!' OR " followed by the INT_VALUE comparison against :pint2, with
        // both parameters bound.
        if (value.hasLong()) {
            if (sql.length() != 0) {sql.append(" OR ");}
            appendWhere(sql, alias, "INT_VALUE", operator, PINT_PARAM_NAME, valueIndex);
            paramsCollector.addParameter(PINT_PARAM_NAME, valueIndex, value.getLong());
        }
        if (value.hasDouble()) {
            if (sql.length() != 0) {sql.append(" OR ");}
            appendWhere(sql, alias, "FLOAT_VALUE", operator, PFLOAT_PARAM_NAME, valueIndex);
            paramsCollector.addParameter(PFLOAT_PARAM_NAME, valueIndex, value.getDouble());
        }
        if (value.hasDate()) {
            if (sql.length() != 0) {sql.append(" OR ");}
            appendWhere(sql, alias, "TIME_VALUE", operator, PTIME_PARAM_NAME, valueIndex);
            paramsCollector.addParameter(PTIME_PARAM_NAME, valueIndex, value.getDate());
        }
        if (value.hasBoolean()) {
            if (sql.length() != 0) {sql.append(" OR ");}
            appendWhere(sql, alias, "FLAG_VALUE", operator, PBOOL_PARAM_NAME, valueIndex);
            paramsCollector.addParameter(PBOOL_PARAM_NAME, valueIndex, value.getBoolean());
        }
        return sql.toString();
    }

    private static void appendWhere(StringBuilder sql,
                                    String alias,
                                    String valueName,
                                    Object operator,
                                    String paramName,
                                    int paramNumber) {
        appendWhere(sql, alias, valueName, operator, paramName, paramNumber, null);
    }

    private static void appendWhere(StringBuilder sql,
            String alias,
            String valueName,
            Object operator,
            String paramName,
            int paramNumber,
            String extra) {
        // The alias is joined to the column name with no separator, so it must already end with
        // one, such as "c.".
        sql.append(alias);
        sql.append(valueName);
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
