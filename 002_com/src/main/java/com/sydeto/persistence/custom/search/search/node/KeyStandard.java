/*
 * Names a table column plus whether it can hold null. It is never rendered through toSql, since
 * standard terminals build their SQL from the value instead.
 */
package com.sydeto.persistence.custom.search.search.node;

import java.util.Objects;

public final class KeyStandard extends Key {

    private final String columnName;
    private final boolean nullable;

    public KeyStandard(String columnName, boolean nullable) {
        this.columnName = columnName;
        this.nullable = nullable;
    }

    @Override
    protected String toSql(String alias, int paramIndex, ParameterCollector params) {
        throw new UnsupportedOperationException();
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * A dot marks an already qualified column such as t.name, which field mapping leaves as given.
     */
    public final boolean isFullName() {
        return columnName.indexOf('.') != -1;
    }

    public boolean isNullable() {
        return nullable;
    }

    @Override
    public String toString() {
        return "KeyStandard["+columnName+"]";
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnName, nullable);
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
        KeyStandard other = (KeyStandard) obj;
        return  Objects.equals(columnName, other.columnName)
             && nullable == other.nullable;
    }
}
