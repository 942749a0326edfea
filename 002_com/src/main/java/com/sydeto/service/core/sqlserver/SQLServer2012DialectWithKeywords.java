/*
 * Registers every Transact-SQL reserved word from one space-separated constant with the inherited
 * dialect when an instance is constructed, so the full keyword set is in place before Hibernate
 * uses the dialect.
 */
package com.sydeto.service.core.sqlserver;

import org.hibernate.dialect.SQLServer2012Dialect;

/**
 * SQL Server 2012 dialect that knows the reserved words of Transact-SQL, so that with
 * hibernate.auto_quote_keyword column names such as "database", "size" or "rule" are quoted.
 */
public class SQLServer2012DialectWithKeywords extends SQLServer2012Dialect {

    /**
     * Keep exactly one space between words, since split(" ") turns each extra space into an extra
     * empty entry that would also be registered; size and type are appended after the alphabetical
     * run.
     */
    private static final String KEYWORDS = "add all alter and any as asc authorization backup begin between break "
            + "browse bulk by cascade case check checkpoint close clustered coalesce collate column commit compute "
            + "constraint contains containstable continue convert create cross current current_date current_time "
            + "current_timestamp current_user cursor database dbcc deallocate declare default delete deny desc disk "
            + "distinct distributed double drop dump else end errlvl escape except exec execute exists exit external "
            + "fetch file fillfactor for foreign freetext freetexttable from full function goto grant group having "
            + "holdlock identity identity_insert identitycol if in index inner insert intersect into is join key kill "
            + "left like lineno load merge national nocheck nonclustered not null nullif of off offsets on open "
            + "opendatasource openquery openrowset openxml option or order outer over percent pivot plan precision "
            + "primary print proc procedure public raiserror read readtext reconfigure references replication restore "
            + "restrict return revert revoke right rollback rowcount rowguidcol rule save schema securityaudit select "
            + "semantickeyphrasetable semanticsimilaritydetailstable semanticsimilaritytable session_user set setuser "
            + "shutdown some statistics system_user table tablesample textsize then to top tran transaction trigger "
            + "truncate try_convert tsequal union unique unpivot update updatetext use user values varying view "
            + "waitfor when where while with within writetext size type";

    /**
     * The superclass constructor has already run when this body starts, so these words are added
     * to the keywords the inherited dialect registers itself.
     */
    public SQLServer2012DialectWithKeywords() {
        // For example the tail "size type" splits into the two entries size and type, each
        // registered separately.
        for (String keyword : KEYWORDS.split(" ")) {
            registerKeyword(keyword);
        }
    }
}
