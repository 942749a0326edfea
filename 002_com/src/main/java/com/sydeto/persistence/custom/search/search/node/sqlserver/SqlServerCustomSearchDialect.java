package com.sydeto.persistence.custom.search.search.node.sqlserver;

import com.sydeto.persistence.custom.search.search.node.CustomSearchDialect;
import com.sydeto.service.core.search.SqlBuilder;

/**
 * MSSQL Dialects. 
 * SQL Invocations:
 *     "offset" $offset $rows;
 *     "offset" $offset $rows "fetch next $limit $rows only;
 */
class SqlServerCustomSearchDialect implements CustomSearchDialect {

    /**
     * Escapes with '!', so the LIKE clause must declare '!' as its escape character. '!', '%', '_'
     * and '[' are escaped before '*' and '?' are mapped, so the wildcards those two produce stay
     * active.
     */
    @Override
    public String escapeLike(String pattern){
        // Characters '!%_[' -> '!!!%!_![' and '*' -> '%', '?' -> '_' for compat
        return pattern.replace("!","!!").replace("%","!%").replace("_","!_").replace("[","![").replace("*","%").replace("?","_");
    }
    
    @Override
    public String offset(SqlBuilder sql, int offset) {
        // SQL Server accepts OFFSET only after an ORDER BY, so when none is set the query is
        // ordered by the alias's id ascending.
        if (!sql.hasOrderBy()) sql.appendOrder(sql.getTableAlias() + ".id ASC");
        return "OFFSET " + offset + " ROWS";
    }
    
    @Override
    public String offsetLimit(SqlBuilder sql, int offset, int limit) {
        if (!sql.hasOrderBy()) {
            sql.appendOrder(sql.getTableAlias() + ".id ASC");
        }
        return "OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY";
    }

    
    @Override
    public SqlOrderBy orderBy(String column, boolean asc, boolean nullLast){
        // SQL Server sorts NULLs first in ascending order and last in descending order. When asc
        // differs from nullLast, the plain clause already gives the requested placement. Otherwise
        // a leading IIF key moves NULLs: asc with nulls last gives IIF(col IS NULL,1,0), so NULLs
        // sort after values.
        if (asc == !nullLast) {
            return new SqlOrderBy(column+" "+(asc ? "ASC" : "DESC"),column);
        } else {
            int first = asc ? 1 : 0;
            int second = asc ? 0 : 1;
            String orderBy = "IIF("+column+" IS NULL,"+first+","+second+"), "+column+" "+(asc ? "ASC" : "DESC");
            // The same expressions without direction, for the select list that SELECT DISTINCT
            // needs for every ORDER BY item.
            String selectDistinct = "IIF("+column+" IS NULL,"+first+","+second+"), "+column;
            return new SqlOrderBy(orderBy,selectDistinct);
        }
    }
}
