/*
 * Represents a terminal on a plain table column, whose value renders the where fragment from the
 * column name, nullability, operator and terminal index.
 */
package com.sydeto.persistence.custom.search.search.node;

import com.sydeto.persistence.custom.api.StandardField;

import java.util.Map;

public class ExpressionTerminalStandard extends ExpressionTerminal {

    public ExpressionTerminalStandard(KeyStandard left, Operator operator, ValueStandard right) {
        super(left, operator, right);
    }

    @Override
    protected final ExpressionTerminalStandard isStandardExpression() {
        return this;
    }

    @Override
    protected final ExpressionTerminalCustom isCustomExpression() {
        return null;
    }

    protected String toWhereSql(String mainTableAlias, ParameterCollector params) {
        return getValue().toWhereSql(getKey().getColumnName(), getKey().isNullable(), operator, getTerminalIndex(), params);
    }

    @Override
    public KeyStandard getKey() {
        return (KeyStandard) super.getKey();
    }

    @Override
    public ValueStandard getValue() {
        return (ValueStandard) super.getValue();
    }

    @Override
    public Expression not() {
        return new ExpressionTerminalStandard(getKey(), operator.not(), getValue());
    }

    @Override
    protected Expression withStandardFields(Map<String,StandardField> fields) {
        KeyStandard key = getKey();
        if(!key.isFullName()) {
            StandardField field = fields.get(key.getColumnName());
            if(field != null) {
                key = new KeyStandard(field.getColumnName(), field.isNullable());
                return new ExpressionTerminalStandard(key, operator, getValue());
            }
        }
        return this;
    }

    @Override
    public boolean hasCustomKey(String key) {
        return false;
    }

    @Override
    public boolean hasStandardKey(String key) {
        return key == null || key.equals(getKey().getColumnName());
    }
}
