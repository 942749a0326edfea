package com.sydeto.persistence.custom.api;

/**
 * One sort entry of a query request: a standard field (a column, a mapped standard field name or
 * a full "alias.column" name) or a custom field name. Empty values sort last in both directions.
 */
public final class OrderBy {

    private final String field;
    private final boolean asc;
    private final boolean customField;

    private OrderBy(String field, boolean asc, boolean customField) {
        this.field = field;
        this.asc = asc;
        this.customField = customField;
    }

    public static OrderBy standardBy(String field, boolean asc) {
        return new OrderBy(field, asc, false);
    }

    public static OrderBy standardByAsc(String field) {
        return standardBy(field, true);
    }

    public static OrderBy customBy(String field, boolean asc) {
        return new OrderBy(field, asc, true);
    }

    public static OrderBy customByAsc(String field) {
        return customBy(field, true);
    }

    public String getField() {
        return field;
    }

    public boolean isAsc() {
        return asc;
    }

    public boolean isCustomField() {
        return customField;
    }

    /**
     * A standard field given with its table alias, e.g. "c.COLLECTION_INDEX".
     */
    public boolean isFullName() {
        return !customField && field.indexOf('.') != -1;
    }

    public boolean isNullsLast() {
        return true;
    }

    @Override
    public String toString() {
        return (customField ? "custom:" : "") + field + (asc ? " ASC" : " DESC");
    }
}
