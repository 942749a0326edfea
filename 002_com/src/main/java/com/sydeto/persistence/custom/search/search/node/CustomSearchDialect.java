/*
 * Contract for the database-specific SQL pieces the search code needs: LIKE escaping, offset and
 * limit paging, and ORDER BY expressions. ORDER BY comes back as a pair: the text for the ORDER BY
 * clause and the text to put in a DISTINCT select list.
 */
package com.sydeto.persistence.custom.search.search.node;

import com.sydeto.service.core.search.SqlBuilder;

public interface CustomSearchDialect {

    final char LIKE_ESCAPE          = '!';
    /**
     * Always-true condition; Expression writes it in the not-equal subquery when a lone wildcard
     * value makes any row of a key match.
     */
    final String SQL_EXPRESSION_TRUE   = "1=1";
    
    String escapeLike(String like);
    
    String offset(SqlBuilder sql, int offset);
    
    String offsetLimit(SqlBuilder sql, int offset, int limit);
    
    SqlOrderBy orderBy(String expression, boolean asc, boolean isDistinct);
    
    /**
     * The default ignores distinctness: orderBy("name", false) gives "name DESC" for ORDER BY and
     * plain "name" for the distinct select.
     */
    default SqlOrderBy orderBy(String expression, boolean asc) {
        return new SqlOrderBy(expression+" "+(asc ? "ASC" : "DESC"), expression);
    }

    static final class SqlOrderBy {
        private final String forOrderBy;
        private final String forDistinctSelect;
        
        public SqlOrderBy(String forOrderBy, String forDistinctSelect) {
            this.forOrderBy = forOrderBy;
            this.forDistinctSelect = forDistinctSelect;
        }

        public String getExpressionForOrderBy() {
            return forOrderBy;
        }
        public String getExpressionForDistinctSelect() {
            return forDistinctSelect;
        }
        @Override
        public String toString() {
            return "SqlOrderBy [forDistincSelect=" + forDistinctSelect + ", forOrderBy=" + forOrderBy + "]";
        }
    }
}
