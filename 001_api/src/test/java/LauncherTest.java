/*
 * Starts the Runner launcher in a child JVM and checks that it serves a temporary web app folder
 * over HTTP. Its working directory is a home folder whose lib folder holds copies of the test
 * classpath's jetty and servlet jars. It then checks that a second launcher on the same port exits
 * within 60 seconds, printing that the port is unavailable. The child gets system properties for
 * headless mode, browser skipping, the port and the web app folder. The first process is killed in
 * finally whatever the outcome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runner, started as its users start it (lib/ beside it), serves a web app folder, and a
 * second start on the same port reports the port as unavailable.
 */
public class LauncherTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process start(File home, File webapp, int port) throws Exception
	{
		// Only the code source of Runner goes on -cp, so the jetty and servlet jars reach the
		// child solely through the lib folder inside home, which is set as its working directory
		// below.
		String launcher = new File(Runner.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Dskip.browser.launch=true", "-Djetty.port=" + port, "-Djetty.webapp.dir=" + webapp, "-cp", launcher, "Runner");
		// Merging standard error into standard output matters because headless UI messages are
		// printed to System.err, and the second run's message is read from the input stream.
		return pb.directory(home).redirectErrorStream(true).start();
	}

	@Test
	public void servesFolderAndReportsBusyPort() throws Exception
	{
		File home = tmp.newFolder("home");
		File lib = new File(home, "lib");
		lib.mkdir();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
		{
			// Entries are chosen by substring of their path, so any classpath entry whose path
			// contains jetty or servlet is copied.
			if (entry.contains("jetty") || entry.contains("servlet"))
			{
				Files.copy(new File(entry).toPath(), new File(lib, new File(entry).getName()).toPath());
			}
		}
		File webapp = tmp.newFolder("webapp");
		Files.write(new File(webapp, "index.html").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		int port;
		// Binding port 0 lets the system pick a free port, and the socket is closed before the
		// launcher binds it, so the port is free only as long as nothing else takes it first.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}

		Process first = start(home, webapp, port);
		try
		{
			String body = null;
			// Polls up to 100 times with 200 ms pauses, about 20 seconds, because refused
			// connections during startup throw IOException; if nothing is ever served, body stays
			// null and the assertion fails.
			for (int i = 0; i < 100 && body == null; i++)
			{
				try
				{
					HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/index.html").openConnection();
					try (InputStream in = c.getInputStream())
					{
						body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					}
				}
				catch (java.io.IOException e)
				{
					Thread.sleep(200);
				}
			}
			assertEquals("hello", body);

			Process second = start(home, webapp, port);
			// waitFor returns false on timeout, so a second launcher that keeps running fails here
			// rather than hanging.
			assertTrue(second.waitFor(60, TimeUnit.SECONDS));
			String out = new String(second.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(out, out.contains("Port " + port + " is unavailable"));
		}
		finally
		{
			first.destroyForcibly();
		}
	}
}
