/*
 * Tests the LookupService that Guice builds from LookupModule plus bindings for the lookups.xml
 * path, a security context and an entity manager. The class setup creates one in-memory HSQLDB
 * table and one lookups.xml, and all tests share them. The XML holds a query lookup, a script
 * lookup and three malformed ones. The tests check that queries see only the context's project 7
 * and honour the pattern. They also check that scripts get the caller's parameters but their own
 * context, and that unknown or malformed lookups raise ApiException.
 */
package com.sydeto.persistence.lookup.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sydeto.persistence.lookup.LookupService;
import com.sydeto.persistence.lookup.guice.LookupModule;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.exception.ApiException;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.name.Names;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Lookups from a small lookups.xml: native queries in the current project, and scripts.
 */
public class LookupServiceImplTest {
    /**
     * Both the JDBC setup and the persistence unit use this URL, so the persistence unit reads the
     * rows created here.
     */
    private static final String URL = "jdbc:hsqldb:mem:lookup";

    /**
     * A class rule, so lookups.xml exists for every test of the class and not just the first.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static EntityManagerFactory emf;
    private static LookupService lookups;

    @BeforeClass
    public static void setUp() throws Exception {
        // Project 7 gets rows b and a, in that order, and project 8 gets c. The query's order by
        // name is what turns them into a, b.
        try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
            c.createStatement().execute("create table srv(project_id int, name varchar(64), title varchar(64))");
            c.createStatement().execute("insert into srv values (7, 'b', 'Beta'), (7, 'a', 'Alpha'), (8, 'c', 'Gamma')");
        }
        File xml = tmp.newFile("lookups.xml");
        // servers filters by the bound CURRENT_PROJECT_ID. Its coalesce turns a null PATTERN into
        // '%', which matches every name. colors fills a LinkedHashMap, so keys keep insertion
        // order. noValues never sets values, list sets a list rather than a map, and empty has
        // neither a query nor a script.
        FileUtils.writeStringToFile(xml, "<lookups>\n"
                + "<lookup lookupID='servers'><query>select name, title from srv where project_id = :CURRENT_PROJECT_ID"
                + " and name like coalesce(cast(:PATTERN as varchar(64)), '%') order by name</query></lookup>\n"
                + "<lookup lookupID='colors'><script>values = new LinkedHashMap(); values[1] = 'red';"
                + " values[2] = prefix + context.currentProjectId</script></lookup>\n"
                + "<lookup lookupID='noValues'><script>x = 1</script></lookup>\n"
                + "<lookup lookupID='list'><script>values = [1, 2]</script></lookup>\n"
                + "<lookup lookupID='empty'/>\n"
                + "</lookups>", StandardCharsets.UTF_8);

        // Opens the "lookup" persistence unit with its JDBC URL replaced by the in-memory one.
        emf = Persistence.createEntityManagerFactory("lookup", Collections.singletonMap("javax.persistence.jdbc.url", URL));
        // A single entity manager is bound as an instance, so every lookup in every test goes
        // through it until tearDown closes the factory.
        final EntityManager em = emf.createEntityManager();
        // a context in project 7
        final ISecurityContext context = (ISecurityContext) Proxy.newProxyInstance(ISecurityContext.class.getClassLoader(),
                new Class<?>[] {ISecurityContext.class}, (p, m, a) -> "getCurrentProjectId".equals(m.getName()) ? 7L : null);
        // LookupModule supplies the service, and the anonymous module supplies what it injects.
        lookups = Guice.createInjector(new LookupModule(), new AbstractModule() {
            @Override
            protected void configure() {
                // The service reads its lookups from this file path, bound as a named constant.
                bindConstant().annotatedWith(Names.named(LookupModule.LOOKUP_SERVICE_CONFIG_PATH)).to(xml.getPath());
                bind(ISecurityContext.class).toInstance(context);
                bind(EntityManager.class).toInstance(em);
            }
        }).getInstance(LookupService.class);
    }

    @AfterClass
    public static void tearDown() {
        emf.close();
    }

    @Test
    public void queryReadsTheCurrentProjectFilteredByPattern() {
        // With null parameters the pattern falls back to '%', so both project 7 rows show, sorted
        // by name; Gamma of project 8 does not.
        assertEquals("{a=Alpha, b=Beta}", lookups.getAllValues("servers", null).toString());
        // "b%" keeps only b of the two project 7 rows.
        assertEquals("{b=Beta}", lookups.getAllValues("servers", Map.of(LookupService.PATTERN, "b%")).toString());
        // lookup returns the title for a key, here "Alpha" for "a".
        assertEquals("Alpha", lookups.lookup("servers", "a", null));
        // A null key gives null rather than an exception.
        assertNull(lookups.lookup("servers", null, null));
        // c exists only in project 8, so the project 7 lookup fails with ApiException.
        expectApiException(() -> lookups.lookup("servers", "c", null));
        try {
            // A caller-supplied project id is refused with IllegalStateException, not used in
            // place of the context's 7.
            lookups.getAllValues("servers", Map.of(LookupService.CURRENT_PROJECT_ID, 8L));
            fail("project id taken from the caller");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void scriptSetsValuesWithTheCallersParametersButItsOwnContext() {
        // The script binds prefix from these parameters, but context stays the injected security
        // context. It evaluates "p" + 7 and gives "p7", not anything built from "not the context".
        Map<String, Object> params = Map.of("prefix", "p", "context", "not the context");
        assertEquals("{1=red, 2=p7}", lookups.getAllValues("colors", params).toString());
    }

    @Test
    public void rejectsUnknownAndBadLookups() {
        // An unknown id, a script with no values, values that are a list, and a lookup with
        // neither query nor script are each rejected with ApiException.
        expectApiException(() -> lookups.getAllValues("unknown", null));
        expectApiException(() -> lookups.getAllValues("noValues", null));
        expectApiException(() -> lookups.getAllValues("list", null));
        expectApiException(() -> lookups.getAllValues("empty", null));
    }

    /**
     * fail throws an AssertionError, which this catch does not take, so a call that does not throw
     * fails the test. Any other exception propagates and errors it.
     */
    private static void expectApiException(Runnable call) {
        try {
            call.run();
            fail("no ApiException");
        } catch (ApiException expected) {
        }
    }
}
