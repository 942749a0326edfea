/*
 * Matches exactly one custom field name, bound as parameter pkey plus the terminal index and
 * compared with equality. Its strict key is that name, so standard-field mapping can replace it.
 */
package com.sydeto.persistence.custom.search.search.node;

import java.util.Objects;

public final class KeyCustomStrict extends KeyCustom {

    protected final String value;

    public KeyCustomStrict(String key) {
        this.value = key;
    }

    @Override
    public String toString() {
        return "Strict[" + value + "]";
    }

    @Override
    protected String toSql(String alias, int paramIndex, ParameterCollector params) {
        String paramName = PKEY_PARAM_NAME + paramIndex;
        params.addParameter(paramName, value);
        return alias + "FIELD_NAME" + "=:" + paramName;
    }

    @Override
    public String getStrictKey() {
        return value;
    }

    public final String getKey() {
        return value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if(this.getClass() != obj.getClass()) {
            return false;
        }
        KeyCustomStrict other = (KeyCustomStrict) obj;
        return Objects.equals(value, other.value);
    }
}
