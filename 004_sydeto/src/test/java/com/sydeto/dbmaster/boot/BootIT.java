/*
 * Integration tests that drive the packaged program through RunningApp, a JUnit rule that gives
 * each test its own working folder and data dir and launches the program as a separate JVM. The
 * first test boots, checks the patch log, the database file and the HTTP caching of the index and
 * resources, launches a second instance that must exit on its own, then restarts and expects
 * nothing to be patched again. The second test runs the standalone bootstrapper twice with
 * -scheme-update and expects the patch only in the first output.
 */
package com.sydeto.dbmaster.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;

/**
 * The boot (database, updaters, persistence and scheduler), the command-line update and the
 * index page and resources on the program as dist/ lays it out.
 */
public class BootIT {
    /**
     * Appears in the output whenever the patch is applied, so its absence on a later run shows the
     * applied patch was recorded in the data dir.
     */
    private static final String APPLYING = "Applying patch dbmaster~1.0.0";

    /**
     * after() stops any running process and deletes the working folder, even when a test fails.
     */
    @Rule
    public RunningApp app = new RunningApp();

    @Test
    public void bootsOnAFreshDataDirServesTheIndexAndBootsAgainApplyingNothing() throws Exception {
        app.start();
        String log = app.log();
        assertTrue(log, log.contains(APPLYING));
        assertTrue(log, log.contains("Scheduler tools_$_tools started"));
        assertTrue(new File(app.dataDir(), "database/db.script").exists());

        HttpURLConnection index = get("/", null);
        assertEquals(200, index.getResponseCode());
        assertEquals("1.0.0.0-ent", index.getHeaderField("ETag"));
        assertTrue(IOUtils.toString(index.getInputStream(), StandardCharsets.UTF_8).contains("gwt:module"));
        // The index ETag is unquoted, so it is sent back unquoted; the resource ETag checked below
        // is quoted and is sent back quoted.
        assertEquals(304, get("/", "1.0.0.0-ent").getResponseCode());
        HttpURLConnection css = get("/resources/dbmaster.css", null);
        assertEquals(200, css.getResponseCode());
        // 7776000 seconds is 90 days.
        assertEquals("public, max-age=7776000", css.getHeaderField("Cache-Control"));
        assertEquals("\"1.0.0.0-ent\"", get("/resources/index.html", null).getHeaderField("ETag"));
        assertEquals(304, get("/resources/index.html", "\"1.0.0.0-ent\"").getResponseCode());

        // one instance per working folder, for the life of the process (a full GC first)
        Process gc = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/jcmd").getPath(),
                String.valueOf(app.pid()), "GC.run").start();
        assertTrue(gc.waitFor(60, TimeUnit.SECONDS));
        Thread.sleep(2000);
        Process another = app.launchAnother();
        boolean ended = another.waitFor(120, TimeUnit.SECONDS);
        // Forced before the assertion so a hung second instance never outlives the test.
        another.destroyForcibly();
        assertTrue(ended);
        String anotherLog = FileUtils.readFileToString(new File(app.dataDir().getParentFile(), "another.log"), StandardCharsets.UTF_8);
        assertTrue(anotherLog, anotherLog.contains("Another instance of DbMaster is running"));
        // The refused second launch must leave the first instance serving.
        assertEquals(200, app.status("/"));

        app.stop();
        // start() bumps the run counter, so log() reads only the second boot's output.
        app.start();
        assertFalse(app.log().contains(APPLYING));
        assertEquals(200, app.status("/"));
    }

    @Test
    public void commandLineUpdateAppliesThePatchesOnce() throws Exception {
        assertTrue(update().contains(APPLYING));
        String second = update();
        assertTrue(second, second.contains("Update scheme is successful"));
        assertFalse(second, second.contains(APPLYING));
    }

    private String update() throws Exception {
        File web = app.webAppDir();
        File out = new File(app.dataDir(), "update.log");
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Ddata.dir=" + app.dataDir(), "-cp", web + "/WEB-INF/classes" + File.pathSeparator + web + "/WEB-INF/lib/*",
                "com.sydeto.dbmaster.guice.DbMasterStandaloneBootstrapper", "-scheme-update")
                .directory(app.dataDir()).redirectErrorStream(true).redirectOutput(out).start();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        String log = FileUtils.readFileToString(out, StandardCharsets.UTF_8);
        // The log is the failure message, so a nonzero exit shows the tool's output.
        assertEquals(log, 0, process.exitValue());
        return log;
    }

    /**
     * The request is only sent on the first call that reads the response, so the header can still
     * be set here.
     */
    private HttpURLConnection get(String path, String etag) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(app.url(path)).openConnection();
        if (etag != null) {
            connection.setRequestProperty("If-None-Match", etag);
        }
        return connection;
    }
}
