/*
 * Supplies HSQLDB SQL pieces for custom search: LIKE escaping with '!', OFFSET and LIMIT paging,
 * and ORDER BY with explicit null placement.
 */
package com.sydeto.persistence.custom.search.search.node.hsqldb;

import com.sydeto.persistence.custom.search.search.node.CustomSearchDialect;
import com.sydeto.service.core.search.SqlBuilder;

class HsqldbCustomSearchDialect implements CustomSearchDialect {
    
    /**
     * The user wildcards "*" and "?" are translated last so the "%" and "_" they produce stay
     * unescaped; "a_b*" becomes "a!_b%".
     */
    @Override
    public String escapeLike(String text) {
        // '!' is the LIKE escape character, so it must be escaped itself first
        return text.replace("!", "!!").replace("%", "!%").replace("_", "!_").replace("*", "%").replace("?", "_");
    }

    @Override
    public String offset(SqlBuilder builder, int offset) {
        return "OFFSET " + offset;
    }

    @Override
    public String offsetLimit(SqlBuilder builder, int offset, int count) {
        return "OFFSET " + offset +" LIMIT "+count;
    }

    /**
     * direction true gives ASC, and the second argument is the bare sqlName; ("NAME", false, true)
     * gives "NAME DESC NULLS LAST".
     */
    @Override
    public SqlOrderBy orderBy(String sqlName, boolean direction, boolean nullsLast) {
        return new SqlOrderBy(
                sqlName + " " + (direction ? "ASC" : "DESC") + " NULLS " + (nullsLast ? "LAST" : "FIRST"),
                sqlName);
    }
    
}
