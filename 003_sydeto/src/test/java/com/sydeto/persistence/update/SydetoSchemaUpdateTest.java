/*
 * Checks that SydetoSchemaUpdate applies SQL patches for "hsql" only, in version and dependency
 * order, and each only once. A check-only call reports pending patches without running them. Each
 * test writes patch files into temporary folders, passes the folders as class path roots and reads
 * the names logged in the PatchLog database. It also covers rejection of a missing required patch
 * and of the same patch found in two roots.
 */
package com.sydeto.persistence.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SQL patches META-INF/db-update/name~x.y.z.db.sql: which ones run, in which order, and once.
 */
public class SydetoSchemaUpdateTest {
    /**
     * JUnit deletes the folders that the tests create here after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A fresh database with an empty patch_log for each test.
     */
    @Rule
    public PatchLog log = new PatchLog();

    /** Writes a patch that logs its own name, after the given first line (null for none). */
    private void patch(File location, String fileName, String firstLine) throws IOException {
        // Cuts the 9-character ".hsql.sql" suffix by length, so fileName must end with it:
        // "core~1.10.0.hsql.sql" gives "core~1.10.0".
        String name = fileName.substring(0, fileName.length() - ".hsql.sql".length());
        String sql = (firstLine == null ? "" : firstLine + "\n")
                + "insert into patch_log(name) values ('" + name + "');\n";
        FileUtils.writeStringToFile(new File(location, "META-INF/db-update/" + fileName), sql, StandardCharsets.UTF_8);
    }

    /**
     * Turns each folder into a URL, keeping the order, and returns what update returns. The tests
     * expect true from a check-only call while patches are pending, and false from a full run and
     * from a check with nothing left.
     */
    private boolean update(boolean checkOnly, File... locations) throws IOException {
        URL[] urls = new URL[locations.length];
        for (int i = 0; i < locations.length; i++) {
            urls[i] = locations[i].toURI().toURL();
        }
        return new SydetoSchemaUpdate("hsql").update(log.jpa(), urls, checkOnly);
    }

    @Test
    public void appliesPatchesOfTheDatabaseInVersionAndDependencyOrderOnce() throws Exception {
        File dir = tmp.newFolder();
        // The patches are written out of order; versions compare as numbers, so the run gives
        // 1.0.0, 1.9.0, 1.10.0.
        patch(dir, "core~1.10.0.hsql.sql", null);
        patch(dir, "core~1.0.0.hsql.sql", null);
        patch(dir, "core~1.9.0.hsql.sql", null);
        // lower version, but explicitly after core~1.10.0
        patch(dir, "ext~1.0.0.hsql.sql", "-- requires core~1.10.0");
        // another database: never run (it would fail on HSQLDB)
        FileUtils.writeStringToFile(new File(dir, "META-INF/db-update/core~1.5.0.sqlserver.sql"),
                "this is not sql;", StandardCharsets.UTF_8);

        // A check-only call reports pending patches but leaves patch_log empty.
        assertTrue("unapplied patches found", update(true, dir));
        assertEquals("check only applies nothing", Collections.emptyList(), log.applied());

        assertFalse(update(false, dir));
        // ext~1.0.0 runs last because it requires core~1.10.0, even though 1.0.0 is the lowest
        // version.
        assertEquals(List.of("core~1.0.0", "core~1.9.0", "core~1.10.0", "ext~1.0.0"), log.applied());

        // a new patch: only it runs, the recorded ones are skipped
        patch(dir, "core~1.11.0.hsql.sql", null);
        // Only core~1.11.0 is pending. After it runs, a check returns false.
        assertTrue(update(true, dir));
        update(false, dir);
        assertEquals(List.of("core~1.0.0", "core~1.9.0", "core~1.10.0", "ext~1.0.0", "core~1.11.0"), log.applied());
        assertFalse(update(true, dir));
    }

    @Test
    public void implicitPredecessorIsTheNearestLowerVersionOfTheSameName() throws Exception {
        File dir = tmp.newFolder();
        patch(dir, "a~1.0.0.hsql.sql", null);
        patch(dir, "b~1.1.0.hsql.sql", "-- requires a~2.0.0");
        patch(dir, "a~2.0.0.hsql.sql", null);
        // a~2.0.0 follows a~1.0.0 across b~1.1.0; b~1.1.0 waits for a~2.0.0
        update(false, dir);
        // a~2.0.0 runs before b~1.1.0 because b requires it, even though a~2.0.0 has the higher
        // version.
        assertEquals(List.of("a~1.0.0", "a~2.0.0", "b~1.1.0"), log.applied());
    }

    @Test
    public void rejectsMissingRequiredPatchAndDuplicates() throws Exception {
        File dir = tmp.newFolder();
        // Nothing provides core~3.0.0, so the run must fail with an IllegalArgumentException that
        // names it.
        patch(dir, "ext~1.0.0.hsql.sql", "-- requires core~3.0.0");
        try {
            update(false, dir);
            fail("missing required patch accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("core~3.0.0"));
        }

        File first = tmp.newFolder();
        File second = tmp.newFolder();
        // The same patch name and version exists under two roots, which counts as a duplicate.
        patch(first, "core~1.0.0.hsql.sql", null);
        patch(second, "core~1.0.0.hsql.sql", null);
        try {
            update(false, first, second);
            fail("same patch in two locations accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("already exist"));
        }
        // Neither failing run logged anything, so both checks happen before any patch runs.
        assertEquals(Collections.emptyList(), log.applied());
    }
}
