/*
 * Base for keys that match custom fields by name; getStrictKey yields an exact field name or null.
 */
package com.sydeto.persistence.custom.search.search.node;

public abstract class KeyCustom extends Key {
    @Override
    protected String toSql(String alias, int paramIndex, ParameterCollector params) {
        return null;
    }

    public abstract String getStrictKey();
}
