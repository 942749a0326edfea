/*
 * Singleton key matching every custom field: its SQL condition is always true, it has no strict
 * name, and it is equal only to the single instance.
 */
package com.sydeto.persistence.custom.search.search.node;

public final class KeyCustomAny extends KeyCustom {

    public final static KeyCustomAny INSTANCE = new KeyCustomAny();

    private KeyCustomAny() {
    }

    @Override
    public String toString() {
        return "<any>";
    }

    @Override
    protected String toSql(String alias, int paramIndex, ParameterCollector params) {
        return "1=1";
    }

    @Override
    public String getStrictKey() {
        return null;
    }

    @Override
    public int hashCode() {
        return -1;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == INSTANCE;
    }
}
