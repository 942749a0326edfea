/*
 * Matches custom field names by a wildcard pattern bound as a LIKE parameter. Equality and hash
 * use the pattern alone, so keys built from name and *name* are equal.
 */
package com.sydeto.persistence.custom.search.search.node;

import java.util.Objects;

public final class KeyCustomLike extends KeyCustom {

    protected final String value;
    protected final String pattern;

    public KeyCustomLike(String key) {
        this(key, false);
    }

    protected KeyCustomLike(String key, boolean strict) {
        value = key;
        pattern = strict ? key : toPattern(key);
    }

    @Override
    public String toString() {
        return "Like[" + pattern + "]";
    }

    @Override
    protected String toSql(String alias, int paramIndex, ParameterCollector params) {
        String paramName = PKEY_PARAM_NAME + paramIndex;
        // The escaped pattern must use '!' as its escape character to agree with the ESCAPE clause
        // built below.
        params.addParameter(paramName, CustomSearchDialectHolder.get().escapeLike(pattern));
        return alias + "FIELD_NAME" + " LIKE :" + paramName + " ESCAPE '" + '!' + "'";
    }

    @Override
    public String getStrictKey() {
        return value != pattern ? value : null;
    }

    @Override
    public int hashCode() {
        return pattern.hashCode();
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
        KeyCustomLike other = (KeyCustomLike) obj;
        return Objects.equals(pattern, other.pattern);
    }


}
