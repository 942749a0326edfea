/*
 * Parses a full SELECT into a SqlBuilder, or builds one from its parts. The builder is then
 * extended with joins, WHERE conditions, orders and a suffix, and its rendered SQL is compared.
 */
package com.sydeto.service.core.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Splitting the services' base queries and adding joins, conditions, orders and paging to them.
 */
public class SqlBuilderTest {

    @Test
    public void buildsOnAParsedQuery() {
        // The alias is taken from the main FROM table, and DISTINCT is detected. The subquery's
        // own WHERE stays part of the condition.
        SqlBuilder sql = SqlBuilder.tryFromString("SELECT DISTINCT a.* FROM inv_application a INNER JOIN inv_contact_link cl"
                + " ON a.id = cl.application_id WHERE a.project_id=:projectId OR a.id IN (SELECT x FROM y WHERE z=1)");
        assertEquals("a", sql.getTableAlias());
        assertTrue(sql.isDistinct());
        assertFalse(sql.hasOrderBy());

        // Works on a clone, so the original is unchanged, as the later assertion shows. The
        // existing WHERE is wrapped in parentheses before the AND, which keeps its OR from binding
        // to the new condition. appendOrder("") adds nothing.
        SqlBuilder copy = sql.clone().appendJoin("LEFT JOIN t ON t.id = a.id").appendAndWhere("a.name LIKE :name")
                .appendOrder("a.name ASC").appendOrder("").setSuffix("OFFSET 10");
        assertEquals("SELECT DISTINCT a.* FROM inv_application a INNER JOIN inv_contact_link cl ON a.id = cl.application_id"
                + " LEFT JOIN t ON t.id = a.id WHERE (a.project_id=:projectId OR a.id IN (SELECT x FROM y WHERE z=1))"
                + " AND (a.name LIKE :name) ORDER BY a.name ASC OFFSET 10", copy.toString());
        // setSelect replaces the whole select list: the rendered query has neither DISTINCT nor
        // the clone's join.
        assertEquals("SELECT count(*) FROM inv_application a INNER JOIN inv_contact_link cl ON a.id = cl.application_id"
                + " WHERE a.project_id=:projectId OR a.id IN (SELECT x FROM y WHERE z=1)", sql.setSelect("count(*)").toString());
    }

    @Test
    public void unionAliasAndRawWhere() {
        // For a parenthesised UNION, the alias is taken after AS.
        assertEquals("ST0", SqlBuilder.selectFrom("ST0.*", "((SELECT s.* FROM s) UNION (SELECT s.* FROM s)) AS ST0").getTableAlias());
        // appendWhere joins pieces with single spaces and adds no AND or parentheses.
        SqlBuilder sql = new SqlBuilder("u.*", "core_user u", null, null, null).appendWhere("(").appendWhere("u.a = 1")
                .appendWhere(")");
        assertEquals("SELECT u.* FROM core_user u WHERE ( u.a = 1 )", sql.toString());
        SqlBuilder ordered = SqlBuilder.tryFromString("select m.* from db_model m where m.project_id=:p order by m.name asc");
        assertTrue(ordered.hasOrderBy());
        // Keywords are rendered in upper case, and the parsed ORDER BY is kept after the extended
        // WHERE.
        assertEquals("SELECT m.* FROM db_model m WHERE (m.project_id=:p) AND (x) ORDER BY m.name asc",
                ordered.appendAndWhere("x").toString());
    }
}
