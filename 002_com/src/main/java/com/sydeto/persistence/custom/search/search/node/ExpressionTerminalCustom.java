/*
 * Represents a terminal on a custom field, whose key selects rows by field name and entity type.
 * It can be rewritten into standard-column terminals in two ways. withStandardFields maps a
 * strictly named field to its column. extendCustomAnyWithStandard expands an any-field key into an
 * OR over compatible standard columns.
 */
package com.sydeto.persistence.custom.search.search.node;

import com.sydeto.persistence.custom.api.StandardField;

import java.util.Arrays;
import java.util.Map;

public final class ExpressionTerminalCustom extends ExpressionTerminal {

    public ExpressionTerminalCustom(KeyCustom left, Operator operator, ValueCustom right) {
        super(left, operator, right);
    }

    /**
     * The alias is prefixed verbatim, so it must carry its own separator; with alias "cv." and
     * terminal index 2, a strict key yields cv.ENTITY_TYPE='X' AND cv.FIELD_NAME=:pkey2, so
     * terminal indices must already be marked.
     */
    protected String toKeySql(String alias, String clazz, ParameterCollector params) {
        int terminalIndex = getTerminalIndex();
        return alias + "ENTITY_TYPE" + "='" + clazz + "' AND "+getKey().toSql(alias, terminalIndex, params);
    }

    @Override
    public KeyCustom getKey() {
        return (KeyCustom) super.getKey();
    }

    @Override
    public ValueCustom getValue() {
        return (ValueCustom) super.getValue();
    }

    @Override
    public Expression not() {
        return new ExpressionTerminalCustom(getKey(), operator.not(), getValue());
    }

    @Override
    protected final ExpressionTerminalStandard isStandardExpression() {
        return null;
    }

    @Override
    protected final ExpressionTerminalCustom isCustomExpression() {
        return this;
    }

    /**
     * Only keys with a strict name can map; the value is converted to the field's single type and
     * keeps its strict-text flag, while unmatched or any-field keys leave this terminal unchanged.
     */
    @Override
    protected Expression withStandardFields(Map<String, StandardField> fields) {
        String strictKey = getKey().getStrictKey();
        if(strictKey != null) {
            StandardField field = fields.get(strictKey);
            if(field != null) {
                KeyStandard key = new KeyStandard(field.getColumnName(), field.isNullable());
                ValueCustom valueCustom = getValue();
                ValueStandard value = new ValueStandard(valueCustom.getValue().toSingleType(field.getType()), valueCustom.isStrictText());
                return new ExpressionTerminalStandard(key, operator, value);
            }
        }
        return this;
    }

    @Override
    public Expression extendCustomAnyWithStandard(boolean includeCustomFields, StandardField... standardFields) {
        // The custom terminal leads the OR only when includeCustomFields is set, then each
        // standard field whose type the value supports adds one terminal; with the flag off and
        // one of two fields matching, the result is a single standard terminal carrying the
        // unconverted value.
        if(getKey() == KeyCustomAny.INSTANCE) {
            Expression exp = null;
            if(includeCustomFields) {
                exp = this;
            }

            ValueCustom value = getValue();
            VariantValue variant = value.getValue();

            for(StandardField sf: standardFields) {
                if(variant.hasType(sf.getType())) {
                    KeyStandard standardKey = new KeyStandard(sf.getColumnName(), sf.isNullable());
                    ValueStandard standardValue = new ValueStandard(variant, value.isStrictText());
                    Expression ce = new ExpressionTerminalStandard(standardKey, operator, standardValue);
                    if(exp == null) {
                        exp = ce;
                    } else {
                        exp = exp.or(ce);
                    }
                }
            }

            // Nothing was produced: custom fields were excluded and no standard field accepts the
            // value's type.
            if(exp==null) {
                throw new IllegalArgumentException("Not convert value "+variant+" to specified standard types "+Arrays.toString(standardFields));
            }
            return exp;
        }
        return this;
    }

    @Override
    public boolean hasCustomKey(String key) {
        return key == null || key.equals(getKey().getStrictKey());
    }

    @Override
    public boolean hasStandardKey(String key) {
        return false;
    }
}
