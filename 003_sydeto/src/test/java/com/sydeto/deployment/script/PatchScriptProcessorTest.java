/*
 * Checks which Groovy patches PatchScriptProcessor runs for the "hsql" database, in what order,
 * and that each runs only once. Each test writes scripts into a temporary folder that serves as a
 * class path root. It then runs update against the fresh database of the PatchLog rule and reads
 * back the names the scripts inserted into patch_log. Each script asserts that rollback is false
 * and inserts through em, so a logged name shows the processor ran that script with both bound.
 */
package com.sydeto.deployment.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydeto.persistence.update.PatchLog;
import com.sydeto.service.core.exception.IllegalStateApiException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Groovy patches META-INF/db-update/name~x.y.z.db.groovy: which ones run, in which order, and
 * once.
 */
public class PatchScriptProcessorTest {
    /**
     * Holds the class path root that the patches are written into; JUnit deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Gives each test its own empty in-memory database, so the applied lists start empty.
     */
    @Rule
    public PatchLog log = new PatchLog();

    private File dir;

    @Before
    public void createFolder() throws IOException {
        dir = tmp.newFolder();
    }

    /** A patch that logs its name through the bound entity manager, after the given first line. */
    private void patch(String fileName, String firstLine) throws IOException {
        // Strips an optional database part and the .groovy suffix: "a~1.10.0.hsql.groovy" gives
        // "a~1.10.0" and "e~1.0.0.groovy" gives "e~1.0.0".
        String name = fileName.replaceFirst("(\\.(hsql|sqlserver))?\\.groovy$", "");
        // Puts the optional first line ahead of the body, so a "// requires" comment or a throw is
        // the first line of the script.
        String script = (firstLine == null ? "" : firstLine + "\n")
                + "assert !rollback\n"
                + "em.createNativeQuery(\"insert into patch_log(name) values ('" + name + "')\").executeUpdate()\n";
        // FileUtils creates the missing META-INF/db-update folders under the root.
        FileUtils.writeStringToFile(new File(dir, "META-INF/db-update/" + fileName), script, StandardCharsets.UTF_8);
    }

    private void update() throws IOException {
        // Uses a new processor for each run, so a second update in the same test keeps nothing in
        // memory from the first. Only the database can show that a patch already ran.
        PatchScriptProcessor processor = new PatchScriptProcessor("hsql");
        processor.update(log.jpa(), new URL[] {dir.toURI().toURL()});
        processor.close();
    }

    @Test
    public void runsPatchesOfTheDatabaseInDependencyOrderOnce() throws Exception {
        // The patches are written out of version order: 1.10.0 sorts after 1.9.0, so versions
        // compare as numbers and neither the text nor the file order decides.
        patch("a~1.10.0.hsql.groovy", null);
        patch("a~1.9.0.hsql.groovy", null);
        patch("b~1.0.0.hsql.groovy", "// requires c~2.0.0.groovy");
        patch("c~2.0.0.hsql.groovy", null);
        // another database, and a name without database: not patches for this run
        patch("d~1.0.0.sqlserver.groovy", "throw new IllegalStateException()");
        patch("e~1.0.0.groovy", "throw new IllegalStateException()");

        update();
        // c~2.0.0 runs ahead of b~1.0.0 because b requires it. Neither d nor e appears, so their
        // throwing scripts never ran.
        assertEquals(List.of("a~1.9.0", "a~1.10.0", "c~2.0.0", "b~1.0.0"), log.applied());

        patch("a~1.11.0.hsql.groovy", null);
        // On the second run only the new a~1.11.0 is logged; the four recorded patches are
        // skipped.
        update();
        assertEquals(List.of("a~1.9.0", "a~1.10.0", "c~2.0.0", "b~1.0.0", "a~1.11.0"), log.applied());
    }

    @Test
    public void implicitPredecessorIsOnlyTheNextLowerPatchOfTheSameName() throws Exception {
        patch("a~1.0.0.hsql.groovy", "// requires z~1.5.0.groovy");
        patch("z~1.5.0.hsql.groovy", null);
        patch("a~2.0.0.hsql.groovy", null);
        // b~1.6.0's next lower patch is z~1.5.0, another name: it does not wait for b~1.0.0
        patch("b~1.6.0.hsql.groovy", null);
        patch("b~1.0.0.hsql.groovy", "// requires a~2.0.0.groovy");
        update();
        // The requires line moves z~1.5.0 ahead of a~1.0.0, and b~1.0.0 comes last because it
        // needs a~2.0.0. b~1.6.0 runs before b~1.0.0 even though its version is higher.
        assertEquals(List.of("z~1.5.0", "a~1.0.0", "b~1.6.0", "a~2.0.0", "b~1.0.0"), log.applied());
    }

    @Test
    public void rejectsMissingRequiredPatch() throws Exception {
        patch("b~1.0.0.hsql.groovy", "// requires c~2.0.0.groovy");
        // c~2.0.0 exists only for sqlserver, so an hsql run counts it as missing.
        patch("c~2.0.0.sqlserver.groovy", null);
        try {
            update();
            fail("missing required patch accepted");
        } catch (IllegalStateApiException e) {
            // The error must name the missing patch.
            assertTrue(e.getMessage(), e.getMessage().contains("c~2.0.0"));
        }
        // Nothing was logged, so the missing requirement is rejected before any script runs,
        // b~1.0.0 included.
        assertEquals(Collections.emptyList(), log.applied());
    }
}
