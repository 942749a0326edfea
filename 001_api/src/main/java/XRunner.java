/*
 * Starts an embedded Jetty server on a local port and serves one web app from it. The app is
 * either a directory named by the jetty.webapp.dir system property or the first .war file found
 * beside this class's code location. HTTPS is used when jetty.ssl.config gives a URL to a
 * properties file with the keystore settings. main builds the XRunner, whose constructor
 * configures and starts the server, then passes it to the Java6 tray UI as its event handler and
 * calls run, which opens the browser and blocks on server.join. Start-up failures are shown
 * through UI and end the process with System.exit.
 */
import api.IEventHandler;
import api.UIImplementation;

import i18n.ResourceFactory;

import impl.java6.Java6;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.text.MessageFormat;
import java.util.Properties;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

import ui.UI;

public class XRunner implements IEventHandler
{
	private static final String JETTY_WEB_APP_DIR = "jetty.webapp.dir";
	private static final String JETTY_PORT = "jetty.port";
	private static final String JETTY_SSL_CONFIG = "jetty.ssl.config";

	static final Logger logger = Log.getRootLogger();
	/**
	 * Set once in the constructor from whether jetty.ssl.config is non-empty; it chooses both the
	 * connector type and the http or https scheme in generateURL.
	 */
	private boolean ssl;

	/**
	 * Returns the directory holding the class's code, with a trailing separator: the location
	 * itself when it is a directory, else the parent of the jar. The URL path is percent-decoded
	 * first, so %20 becomes a space, and null is returned only if UTF-8 decoding is unsupported.
	 */
	private static String getPath(Class<?> clazz)
	{
		try
		{
			ProtectionDomain pd = clazz.getProtectionDomain();
			CodeSource cs = pd.getCodeSource();
			URL url = cs.getLocation();
			File f = new File(URLDecoder.decode(url.getFile(), "UTF-8"));
			if (f.isDirectory())
			{
				return f.getAbsolutePath() + File.separator;
			}
			return f.getParent() + File.separator;
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}

	/**
	 * System.exit does not return normally, so code after a shutdown() call in the constructor
	 * never runs.
	 */
	public void shutdown()
	{
		System.exit(0);
	}

	public static boolean isWindows()
	{
		String os = System.getProperty("os.name").toLowerCase();
		return (os.contains("windows"));
	}

	public static boolean isMacOS()
	{
		String os = System.getProperty("os.name").toLowerCase();
		return os.contains("mac");
	}

	public String generateURL()
	{
		return "http" + (ssl ? "s" : "") + "://127.0.0.1:" + port + "/";
	}

	public void startBrowser()
	{
		String[] windows =
		{ "cmd", "/r", "start", generateURL() };
		String[] unix =
		{ "xdg-open", generateURL() };
		String[] mac =
		{ "open", generateURL() };
		String[] cmd;
		// Windows is checked before macOS, and every other OS name falls through to xdg-open.
		if (isWindows())
		{
			cmd = windows;
		}
		else if (isMacOS())
		{
			cmd = mac;
		}
		else
		{
			cmd = unix;
		}
		try
		{
			String cmdAll = "";
			for (String s : cmd)
				cmdAll += " " + s;
			logger.info("Running browser " + cmdAll, null, null);
			// waitFor blocks until the launcher command exits, then its exit code is logged; both
			// failure kinds are only logged and not rethrown.
			Process p = Runtime.getRuntime().exec(cmd);
			logger.info("Running browser code " + p.waitFor(), null, null);
		}
		catch (IOException e)
		{
			logger.warn("Error on browser start", e);
		}
		catch (InterruptedException e)
		{
			logger.warn("Error on browser start", e);
		}
	}

	/**
	 * Created with the instance; the constructor adds the connector and handler and starts it, and
	 * run joins it.
	 */
	Server server = new Server();
	int port;

	public XRunner(int port)
	{
		try
		{
			this.port = port;
			InputStream is = null;
			Properties sslConfig = null;
			String sslConfigUrl = System.getProperty(JETTY_SSL_CONFIG); 
			// An empty property means no SSL; a failed load below is logged and ends start-up.
			this.ssl = sslConfigUrl!=null && !sslConfigUrl.isEmpty();
			if(ssl){
				try
				{
					is = new URL(sslConfigUrl).openStream();
					sslConfig = new Properties();
					sslConfig.load(is);
				}
				catch (Exception e)
				{
					logger.warn("Error in "+JETTY_SSL_CONFIG+" "+e.toString(),e);
					throw new IOException("Error in "+JETTY_SSL_CONFIG+" "+e.toString(), e);
				}
				finally
				{
					IO.close(is);
				}
			}
			
			
			// Since we are configuring connectors directly we'll be setting
			// ports on those connectors.
			HttpConfiguration httpConfig = new HttpConfiguration();
			httpConfig.setSecureScheme("https");
			httpConfig.setSecurePort(443);
			httpConfig.setOutputBufferSize(32768);
			httpConfig.setRequestHeaderSize(8192);
			httpConfig.setResponseHeaderSize(8192);
			httpConfig.setSendServerVersion(false);
			httpConfig.setSendDateHeader(false);

			ServerConnector connector;
			if (ssl)
			{
				SslContextFactory sslContextFactory = new SslContextFactory();
				// The keystore path and password are read from the keystore and keystore.password
				// entries of the loaded properties.
				sslContextFactory.setKeyStorePath(sslConfig.getProperty("keystore"));
				sslContextFactory.setKeyStorePassword(sslConfig.getProperty("keystore.password"));

				// HTTPS Configuration
				HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
				httpsConfig.addCustomizer(new SecureRequestCustomizer());

				// TLS is handled first, then the decrypted stream goes to an HTTP/1.1 factory that
				// uses the copy of httpConfig with SecureRequestCustomizer added.
				ServerConnector sslConnector = new ServerConnector(server, new ConnectionFactory[]
				{ new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()), new HttpConnectionFactory(httpsConfig) });
				connector = sslConnector;
			}
			else{
				connector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
			}
			connector.setPort(port);
			connector.setReuseAddress(false);
			connector.setIdleTimeout(30000L);
			server.addConnector(connector);

			// setConnectors replaces the list filled by addConnector, so the server ends up with
			// exactly this one connector.
			server.setConnectors(new Connector[] { connector });
			// use embedded webapp
			File[] found;
			boolean extractWar;
			String webAppDir = System.getProperty(JETTY_WEB_APP_DIR);
			// A named directory is served in place with extractWar false; otherwise the .war files
			// next to this class's code are searched, and the chosen one is unpacked.
			if (webAppDir != null)
			{
				File dir = new File(System.getProperty(JETTY_WEB_APP_DIR));
				if (!dir.exists())
				{
					logger.info("jetty.webapp.dir is not found: " + dir.getAbsolutePath(), null, null);
					shutdown();
				}
				else if (!dir.isDirectory())
				{
					logger.info("jetty.webapp.dir is not directory: " + dir.getAbsolutePath(), null, null);
					shutdown();
				}
				else
				{
					logger.info("Load application from dir=" + dir.getAbsolutePath(), null, null);
				}
				found = new File[] { dir };
				extractWar = false;
			}
			else
			{
				extractWar = true;
				File path = new File(getPath(XRunner.class));
				logger.info("Search path - " + path.getAbsolutePath(), null, null);
				found = path.listFiles(new FilenameFilter()
				{

					public boolean accept(File dir, String name)
					{
						return name.toLowerCase().endsWith(".war");
					}
				});
				// shutdown exits here, so found[0] below is read only when at least one entry
				// exists.
				if (found.length == 0)
				{
					logger.warn("Nothing found", null, null);
					shutdown();
				}
			}

			WebAppContext webapp = new WebAppContext();
			webapp.setContextPath("/");
			webapp.setExtractWAR(extractWar);
			// Only the first entry is deployed; any others are just logged below.
			webapp.setWar(found[0].getAbsolutePath());
			System.err.println("Found - " + found[0].getAbsolutePath());

			server.setHandler(webapp);
			if (found.length > 1)
			{
				logger.warn("Found more then one application", null, null);
				for (int i = 1, s = found.length; i < s; i++)
				{
					logger.warn("Found - " + found[i].getAbsolutePath(), null, null);
				}
			}
			server.start();
		}
		catch (BindException e)
		{
			// The port.unavailable bundle string is formatted with the port as its only argument.
			String msg = MessageFormat.format(ResourceFactory.instance().getString("port.unavailable"), port);
			System.out.println(msg);
			UI.messageException(msg);
			shutdown();
		}
		catch (Exception e)
		{
			// Any other failure, including the IOException raised for an unreadable SSL config, is
			// shown through UI and ends the process.
			UI.messageException(e.toString());
			shutdown();
		}
	}

	/**
	 * The browser launch is skipped when the system property skip.browser.launch is "true"; join
	 * then blocks the calling thread until the server stops.
	 */
	public void run()
	{
		try
		{
			// run browser tab
			if(! Boolean.getBoolean("skip.browser.launch"))
				startBrowser();
			server.join();
		}
		catch (InterruptedException e)
		{
			UI.messageException(e.toString());
			shutdown();
		}
	}

	public static void main(String[] args)
	{
		// Integer.getInteger returns null when jetty.port is missing or not a number, and 7771 is
		// used in that case.
		Integer port = Integer.getInteger(JETTY_PORT);
		if (port != null)
		{
			logger.info("Jetty port override - " + port, null, null);
		}
		else
		{
			port = 7771;
		}
		final XRunner runner = new XRunner(port);
		try
		{
			// The tray UI is set up only after the server has started in the constructor.
			UIImplementation impl = new Java6();
			impl.set(runner);
			runner.run();
		}
		catch (Exception e)
		{
			// An exception from the tray setup skips run(), so no browser is opened and main does
			// not join the server.
			logger.warn(e);
		}

	}
}
