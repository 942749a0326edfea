/*
 * Installs the HSQLDB search module once per class, then takes the parser from the factory.
 * parser.parse turns filter text into an expression tree, whose toString is asserted. jobSql runs
 * the filter against a base query over jobs, with "Deleted" as the only standard field, and
 * asserts on the text of the generated SQL and parameters.
 */
package com.sydeto.persistence.custom.search.search.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydeto.inventory.model.Job;
import com.sydeto.persistence.custom.api.SqlCustomSearchParser;
import com.sydeto.persistence.custom.api.SqlCustomSearchParserFactory;
import com.sydeto.persistence.custom.api.StandardField;
import com.sydeto.persistence.custom.api.StandardField.Type;
import com.sydeto.persistence.custom.search.search.node.hsqldb.HsqlCustomSearchModule;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.QueryRequest;
import com.google.inject.Guice;
import com.google.inject.util.Providers;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Grid filter text → expression tree → native SQL with parameters, through the HSQLDB search
 * module as the application installs it.
 */
public class CustomSearchFilterParserTest {

    private static final String JOBS = "SELECT j.* FROM inv_job j WHERE j.project_id=:projectId";
    private static final StandardField DELETED = StandardField.standard("Deleted", "j.deleted", Type.BOOLEAN);

    private static SqlCustomSearchParser parser;

    @BeforeClass
    public static void installSearchModule() {
        // The injector is created only for its side effects. The security context is bound to a
        // provider that returns null.
        Guice.createInjector(new HsqlCustomSearchModule(),
                binder -> binder.bind(ISecurityContext.class).toProvider(Providers.of(null)));
        parser = SqlCustomSearchParserFactory.get();
    }

    private static String jobSql(String filter) {
        // The search's toString includes both the SQL and the bound parameter values, which the
        // assertions search as plain text.
        return new SqlCustomSearchImpl<>(JOBS, new QueryRequest(filter), Job.class, DELETED).toString();
    }

    @Test
    public void keyValueFilterBecomesCustomFieldSubquery() {
        // Surrounding spaces are ignored. The key gets wildcards on both sides, "*ServerName*",
        // which becomes the LIKE pattern %ServerName%. The value's * becomes %, so "db*" becomes
        // db%.
        assertEquals("Custom[Like[*ServerName*] = Custom[db*]]", parser.parse(" ServerName = db* ").toString());
        String sql = jobSql("ServerName=db*");
        assertTrue(sql, sql.contains("j.id IN (SELECT mp0_0.ENTITY_ID"));
        assertTrue(sql, sql.contains("mp0_0.ENTITY_TYPE='Job' AND mp0_0.FIELD_NAME LIKE :pkey0 ESCAPE '!'"));
        assertTrue(sql, sql.contains("mp0_0.TEXT_VALUE LIKE :ptext0 ESCAPE '!'"));
        assertTrue(sql, sql.contains("pkey0=%ServerName%") && sql.contains("ptext0=db%"));
        // an empty value means "has no value": not equal to anything
        assertEquals("Custom[Like[*Notes*] <> Custom[<any>]]", parser.parse("Notes=").toString());
    }

    @Test
    public void quotedStandardKeyAndNumberAreAndedWithTheirTypes() {
        // A bare word searches every custom field, with wildcards on both sides.
        assertEquals("Custom[<any> = Custom[*orders*]]", parser.parse("orders").toString());
        // The quoted key matches the standard field, so "no" is compared with j.deleted as the
        // boolean false. Size is not a standard field, so it becomes a custom-field comparison
        // against the text, integer and float columns at once. Parameter suffixes 0 and 1 follow
        // the order of the terms.
        String sql = jobSql("\"Deleted\"=no && Size>=10");
        assertTrue(sql, sql.contains("j.deleted = :pbool0"));
        assertTrue(sql, sql.contains("mp0_0.TEXT_VALUE >= :ptext1 OR mp0_0.INT_VALUE >= :pint1 OR mp0_0.FLOAT_VALUE >= :pfloat1"));
        assertTrue(sql, sql.contains("pbool0=false") && sql.contains("pint1=10") && sql.contains("pfloat1=10.0"));
    }

    @Test
    public void extensionPrefixWrapsTheFilter() {
        // With a second argument, a matching "contact:" prefix wraps the parsed filter.
        assertEquals("contact:Custom[Like[*ContactName*] = Custom[*Smith*]]",
                parser.parse("contact:ContactName=Smith", "contact").toString());
        // A filter of only blanks parses to null.
        assertNull(parser.parse("  "));
    }

    @Test
    public void valueOfWrongTypeForStandardFieldIsRefused() {
        try {
            jobSql("\"Deleted\"=maybe");
            fail("a non-boolean value for a boolean field must be refused");
        } catch (NullPointerException e) {
            assertEquals("Can not convert value *maybe* to BOOLEAN", e.getMessage());
        }
    }
}
