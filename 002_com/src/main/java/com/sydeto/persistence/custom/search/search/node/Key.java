/*
 * Base for the left operand of a terminal, forcing subclasses to define SQL rendering and value
 * equality.
 */
package com.sydeto.persistence.custom.search.search.node;

public abstract class Key {

    protected final static String PKEY_PARAM_NAME = "pkey";

    protected abstract String toSql(String alias, int paramIndex, ParameterCollector params);

    /**
     * Keys containing a wildcard are kept as they are; any other key becomes a contains pattern,
     * so name becomes *name*.
     */
    protected static final String toPattern(String key) {
        if(key.indexOf('*')!=-1 || key.indexOf('?')!=-1) {
            return key;
        }else {
            return ("*"+key+"*").replaceAll("\\*+", "*");
        }
    }

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);
}
