package com.sydeto.dbmaster.boot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

/**
 * The program as its users start it: `java -jar dist/launcher.jar` in a working folder of its own
 * (lib/ beside it), on a free port, with a fresh data dir (a copy of dist/data, the HSQLDB server
 * on a free port). start() waits until GET / answers 200; stop() ends the process as a user would
 * (its shutdown hooks run). Stopping and starting again boots a second time on the same data.
 */
public class RunningApp extends ExternalResource {
    private static final String LISTENER = "com.sydeto.dbmaster.gwt.guice.DbMasterWebBootstrapper$ContextListener";

    public static final File DIST = new File(System.getProperty("dist.dir", "../dist")).getAbsoluteFile();

    private final File work;
    private final File dataDir;
    private String edition;
    private int port;
    private int runs;
    private Process process;

    public RunningApp() {
        try {
            work = Files.createTempDirectory("dbmaster-boot").toFile();
            dataDir = new File(work, "data");
            FileUtils.copyDirectory(new File(DIST, "data"), dataDir);
            setting("connection.url", "jdbc:hsqldb:hsql://localhost:" + freePort() + "/dbmaster");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "Professional" or "Personal": serves a copy of the web app with that edition's listener. */
    public RunningApp edition(String edition) {
        this.edition = edition;
        return this;
    }

    /** Adds a line to config.ini (read at the next start). */
    public RunningApp setting(String key, String value) {
        try {
            FileUtils.writeLines(new File(dataDir, "config.ini"), StandardCharsets.ISO_8859_1.name(),
                    List.of(key + "=" + value), true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public void start() throws Exception {
        File lib = new File(work, "lib");
        if (!lib.exists()) {
            Files.createSymbolicLink(lib.toPath(), new File(DIST, "lib").toPath());
        }
        port = freePort();
        runs++;
        process = launch(port, logFile());
        long end = System.currentTimeMillis() + 180_000;
        for (int status; (status = status("/")) != 200;) {
            // Jetty opens its port once the web app has started, or answers 503 when it failed
            if (status == 503 || !process.isAlive() || System.currentTimeMillis() > end) {
                stop();
                throw new IllegalStateException("The web app did not start:\n" + log());
            }
            Thread.sleep(500);
        }
    }

    /** Another start in the same working folder and data dir, on another port, logging to another.log. */
    public Process launchAnother() throws IOException {
        return launch(freePort(), new File(work, "another.log"));
    }

    private Process launch(int port, File log) throws IOException {
        File tmp = new File(work, "tmp");
        tmp.mkdirs();
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Dskip.browser.launch=true", "-Djetty.port=" + port,
                "-Ddata.dir=" + dataDir, "-Djava.io.tmpdir=" + tmp));
        if (edition != null) {
            command.add("-Djetty.webapp.dir=" + webAppDir());
        }
        command.addAll(List.of("-jar", new File(DIST, "launcher.jar").getPath()));
        return new ProcessBuilder(command).directory(work).redirectErrorStream(true).redirectOutput(log).start();
    }

    /** The running program's process id. */
    public long pid() {
        return process.pid();
    }

    public void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
            process = null;
        }
    }

    /** Stops the program and removes its folders (the link to dist/lib first, not what it links to). */
    @Override
    protected void after() {
        try {
            stop();
            Files.deleteIfExists(new File(work, "lib").toPath());
        } catch (InterruptedException | IOException e) {
            throw new IllegalStateException(e);
        }
        FileUtils.deleteQuietly(work);
    }

    public String url(String path) {
        return "http://localhost:" + port + path;
    }

    public File dataDir() {
        return dataDir;
    }

    /** The output of the current (or, once stopped, the last) run of the program. */
    public String log() throws IOException {
        return FileUtils.readFileToString(logFile(), StandardCharsets.UTF_8);
    }

    private File logFile() {
        return new File(work, "run" + runs + ".log");
    }

    /** The status code of a GET, or -1 while nothing listens. */
    public int status(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
            try {
                return connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * An exploded copy of dist/dbmaster.war (WEB-INF/classes, WEB-INF/lib), with the edition's
     * listener in web.xml when one is chosen: a class path for command-line runs and clients.
     */
    public File webAppDir() throws IOException {
        File dir = new File(work, "webapp");
        if (!dir.exists()) {
            try (ZipFile war = new ZipFile(new File(DIST, "dbmaster.war"))) {
                for (Enumeration<? extends ZipEntry> entries = war.entries(); entries.hasMoreElements();) {
                    ZipEntry entry = entries.nextElement();
                    File file = new File(dir, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    file.getParentFile().mkdirs();
                    try (InputStream in = war.getInputStream(entry); OutputStream out = Files.newOutputStream(file.toPath())) {
                        in.transferTo(out);
                    }
                }
            }
            if (edition != null) {
                File webXml = new File(dir, "WEB-INF/web.xml");
                String xml = FileUtils.readFileToString(webXml, StandardCharsets.UTF_8);
                FileUtils.writeStringToFile(webXml, xml.replace(LISTENER,
                        LISTENER.replace("DbMasterWeb", "DbMasterWeb" + edition)), StandardCharsets.UTF_8);
            }
        }
        return dir;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
