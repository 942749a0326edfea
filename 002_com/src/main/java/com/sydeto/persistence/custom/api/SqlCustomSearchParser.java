package com.sydeto.persistence.custom.api;

/**
 * Turns the search text of a grid into a query expression. A filter that starts with one of the
 * extensions and a colon, e.g. "contact:me", is parsed as that extension.
 */
public interface SqlCustomSearchParser {

    QueryExpression parse(String filter, String... extensions);
}
