/*
 * Holds one search value with a flag saying whether text must match exactly, for subclasses to
 * turn into SQL conditions with bound parameters. It also marks the wildcard value, text "*" with
 * no other typed part, which subclasses render as the always-true "1=1".
 */
package com.sydeto.persistence.custom.search.search.node;

public abstract class Value {
    final protected static String PTEXT_PARAM_NAME  = "ptext";
    final protected static String PINT_PARAM_NAME   = "pint";
    final protected static String PFLOAT_PARAM_NAME = "pfloat";
    final protected static String PTIME_PARAM_NAME  = "ptime";
    final protected static String PBOOL_PARAM_NAME  = "pbool";

    final protected VariantValue value;
    final protected boolean strictText;

    final private boolean isAny;

    public Value(VariantValue value, boolean strictText) {
        this.value = value;
        this.strictText = strictText;
        this.isAny = !value.hasBoolean()
            && !value.hasDouble()
            && !value.hasLong()
            && !value.hasDate()
            && "*".equals(value.getText());
    }

    public final VariantValue getValue() {
        return value;
    }

    public final boolean isStrictText() {
        return strictText;
    }
    
    public final boolean isAny() {
        return isAny;
    }

    @Override
    public String toString() {
        // "Value".length() is 5, so a ValueCustom holding the wildcard prints as "Custom[<any>]".
        return getClass().getSimpleName().substring("Value".length())
                + "[" + (isAny ? "<any>" : value + (strictText ? ", strictText":""))
                + "]";
    }
}
