package com.sydeto.persistence.custom.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps a field name of the search (mapping name) to a column expression of the base SQL. A column
 * given as "expression AS alias" is searched and sorted on the expression; a UNION of search
 * branches is sorted on the alias. A field may bring its own join for sorting a UNION, where the
 * main table is written as SqlCustomSearchImpl.MAIN_TABLE_ALIAS.
 */
public final class StandardField {

    public enum Type {
        BOOLEAN, DATE, DOUBLE, LONG, TEXT
    }

    private static final Pattern COLUMN_AS = Pattern.compile("(?is)^(.*\\S)\\s+AS\\s+(\\w+)$");

    private final String mappingName;
    private final String columnName;
    private final String alias;
    private final String sortJoinForUnion;
    private final String sortJoinAliasForUnion;
    private final Type type;
    private final boolean nullable;

    private StandardField(String mappingName, String column, String sortJoinForUnion,
            String sortJoinAliasForUnion, Type type, boolean nullable) {
        this.mappingName = mappingName;
        Matcher m = COLUMN_AS.matcher(column);
        if (m.matches()) {
            this.columnName = m.group(1).trim();
            this.alias = m.group(2);
        } else {
            this.columnName = column;
            this.alias = column;
        }
        this.sortJoinForUnion = sortJoinForUnion;
        this.sortJoinAliasForUnion = sortJoinAliasForUnion;
        this.type = type;
        this.nullable = nullable;
    }

    /**
     * A field whose column has the field's own name.
     */
    public static StandardField standard(String name, Type type) {
        return new StandardField(name, name, null, null, type, false);
    }

    public static StandardField standard(String name, String column, Type type) {
        return new StandardField(name, column, null, null, type, false);
    }

    public static StandardField standard(String name, String column, String sortJoinForUnion,
            String sortJoinAliasForUnion, Type type) {
        return new StandardField(name, column, sortJoinForUnion, sortJoinAliasForUnion, type, false);
    }

    /**
     * A field whose column may be NULL, so that "not equal" also matches the NULL rows.
     */
    public static StandardField standardNullable(String name, Type type) {
        return new StandardField(name, name, null, null, type, true);
    }

    public static StandardField standardNullable(String name, String column, Type type) {
        return new StandardField(name, column, null, null, type, true);
    }

    public String getMappingName() {
        return mappingName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getAlias() {
        return alias;
    }

    public String getSortJoinForUnion() {
        return sortJoinForUnion;
    }

    public String getSortJoinAliasForUnion() {
        return sortJoinAliasForUnion;
    }

    public Type getType() {
        return type;
    }

    public boolean isNullable() {
        return nullable;
    }

    @Override
    public String toString() {
        return mappingName + "=" + columnName + ":" + type;
    }
}
