/*
 * Starts the tool platform through Guice with MarketModule and tests OsgiToolBootstrapper against
 * bundle jars written during the test. Each test sets the data directory to a temporary folder
 * whose services folder holds the bundle repository jar, writes a config.ini with obr.url, and
 * builds the injector. The first test loads a tool bundle from the services folder. The second
 * serves bundle versions over HTTP and drives OsgiService through install, update, disable, enable
 * and uninstall. After each test the framework is shut down and the data-dir property is put back.
 */
package com.sydeto.tools.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydeto.cfg.IPropertySupplier;
import com.sydeto.cfg.properties.PropertyService;
import com.sydeto.dbmaster.market.guice.MarketModule;
import com.sydeto.dbmaster.plugin.event.EventManager;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.util.DataDirHelper;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.persistence.EntityManager;

import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.obr.ObrStandIn;

/**
 * The embedded Felix installs the bundles of the services folder and those that the market takes
 * from the bundle repository; a started tool bundle lists its tools and binds its
 * EventListener.groovy to the EventManager, and stopping it undoes both.
 */
public class OsgiToolBootstrapperTest {
    /**
     * Static, so the Groovy listener inside the test bundle can reach it by this class's fully
     * qualified name and record each event type here.
     */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    /**
     * One tool, t1, with an html output script.
     */
    private static final String TOOLS = "<tools><tool id='t1' title='T1'><output type='html' script='t.groovy'/></tool></tools>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Captured when the test instance is created, before a test changes the property, so stop can
     * restore whatever was set.
     */
    private final String dataDir = System.getProperty(DataDirHelper.DATA_DIR);
    private OsgiToolBootstrapper bootstrapper;
    private HttpServer obr;

    /**
     * Stopping bundle 0, the system bundle, shuts down the framework with all its bundles; the
     * HTTP server stops without delay.
     */
    @After
    public void stop() throws Exception {
        if (dataDir == null) {
            System.clearProperty(DataDirHelper.DATA_DIR);
        } else {
            System.setProperty(DataDirHelper.DATA_DIR, dataDir);
        }
        if (bootstrapper != null) {
            bootstrapper.getBundleContext().getBundle(0).stop();
        }
        if (obr != null) {
            obr.stop(0);
        }
    }

    @Test
    public void toolBundleListsItsToolsAndBindsItsEventListener() throws Exception {
        File services = services();
        // Entries come in name and content pairs: tools.xml, plus an EventListener.groovy whose
        // closure adds e.type to EVENTS.
        bundle(new File(services, "t.jar"), "1.0.0", "tools.xml", TOOLS,
                "EventListener.groovy", "listener = { e -> " + getClass().getName() + ".EVENTS.add(e.type) } as io.dbmaster.event.EventListener");
        // This test serves no repository; the tool bundle comes from the services folder.
        Injector injector = start("http://localhost:1/");
        EventManager eventManager = injector.getInstance(EventManager.class);

        List<ToolConfig> tools = bootstrapper.get();
        assertEquals(1, tools.size());
        assertEquals("t1", tools.get(0).getId());

        // The first argument is the event type, which the active bundle's listener records.
        eventManager.fireEvent("update-Table", "t");
        assertEquals("[update-Table]", EVENTS.toString());

        // Stopping the tool bundle unbinds its listener and drops its tools, so the next event is
        // not recorded and the tool list is empty.
        tools.get(0).getBundle().stop();
        eventManager.fireEvent("create-app", "a");
        assertEquals("[update-Table]", EVENTS.toString());
        assertTrue(bootstrapper.get().isEmpty());
    }

    @Test
    public void marketInstallsUpdatesDisablesEnablesAndUninstallsFromTheRepository() throws Exception {
        File repository = folder.newFolder("obr");
        // Two versions with the same symbolic name t, so an update has a newer version to move to.
        bundle(new File(repository, "t-1.0.0.jar"), "1.0.0", "tools.xml", TOOLS);
        bundle(new File(repository, "t-1.1.0.jar"), "1.1.0", "tools.xml", TOOLS);
        // Port 0 lets the server take a free port, which is read back to build the repository URL.
        obr = ObrStandIn.start(0, repository);
        // Called for its side effects only: it sets the data dir and copies the repository bundle
        // into the services folder.
        services();
        Injector injector = start("http://localhost:" + obr.getAddress().getPort() + "/");
        OsgiService market = injector.getInstance(OsgiService.class);

        // install takes a symbolic name and a version; tool t1 then comes from bundle version
        // 1.0.0.
        market.install("t", "1.0.0");
        assertEquals("1.0.0", bootstrapper.getToolConfig("t1").getBundle().getVersion().toString());

        // Holds the repository lock from another thread to simulate an operation in progress. An
        // update on this thread then fails with ObrLockException, and the unlock runs on the same
        // executor thread that took the lock.
        ObrRepoInfo info = injector.getInstance(ObrRepoInfo.class);
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            assertTrue(other.submit(info::longLock).get());
            market.update("t", null);
            fail("another operation is in progress");
        } catch (ObrLockException e) {
            other.submit(info::unlock).get();
        } finally {
            other.shutdown();
        }

        // With the lock free, an update with a null version moves t to the newest version, 1.1.0.
        market.update("t", null);
        assertEquals("1.1.0", bootstrapper.getToolConfig("t1").getBundle().getVersion().toString());
        // a newer version that can't be resolved leaves the installed one in place
        bundle(new File(repository, "t-1.2.0.jar"), "1.2.0", "tools.xml", TOOLS, "Import-Package", "no.such.pkg");
        // Both a single update and updateAll must fail on the unresolvable 1.2.0 and keep 1.1.0
        // installed.
        for (Runnable update : new Runnable[] {() -> market.update("t", null), market::updateAll}) {
            try {
                update.run();
                fail("1.2.0 can't be resolved");
            } catch (UnsatisfiedRequirementsException e) {
                assertEquals("1.1.0", bootstrapper.getToolConfig("t1").getBundle().getVersion().toString());
            }
        }
        // Disabling removes the tools while the bundle can still be enabled; after enabling, the
        // tool is listed again, and uninstalling removes it.
        market.disable("t", "1.1.0");
        assertTrue(bootstrapper.get().isEmpty());
        market.enable("t", "1.1.0");
        assertEquals(1, bootstrapper.get().size());
        market.uninstall("t", "1.1.0");
        assertTrue(bootstrapper.get().isEmpty());
    }

    /**
     * The data dir's services folder holds the bundle repository bundle, whose RepositoryAdmin the
     * market uses.
     */
    private File services() throws Exception {
        // The property is set before the folder is made, so the services folder is found under the
        // new data dir.
        System.setProperty(DataDirHelper.DATA_DIR, folder.getRoot().getPath());
        File services = folder.newFolder("services");
        // The repository jar is located through the code source of RepositoryAdmin on the test
        // classpath.
        File repositoryJar = new File(RepositoryAdmin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.copy(repositoryJar.toPath(), new File(services, repositoryJar.getName()).toPath());
        return services;
    }

    private Injector start(String obrUrl) throws Exception {
        // Holds only obr.url, written as ISO-8859-1, the encoding of properties files.
        File config = folder.newFile("config.ini");
        Files.write(config.toPath(), ("obr.url=" + obrUrl + "\n").getBytes(StandardCharsets.ISO_8859_1));
        Injector injector = Guice.createInjector(new MarketModule(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(IPropertySupplier.class).toInstance(new PropertyService(config.getPath()));
                bind(ISecurityContext.class).toInstance(ISecurityContext.DEFAULT);
                // EntityManager is bound to a provider of null, so no database is set up.
                bind(EntityManager.class).toProvider(() -> null);
            }
        });
        // Kept in a field so stop can reach its bundle context and shut down the framework.
        bootstrapper = injector.getInstance(OsgiToolBootstrapper.class);
        return injector;
    }

    /**
     * Writes a bundle jar with symbolic name t and the given version; the entries come in name and
     * content pairs.
     */
    private static void bundle(File jar, String version, String... entries) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", "t");
        attributes.putValue("Bundle-Version", version);
        for (int i = 0; i < entries.length; i += 2) {
            // An Import-Package pair is copied into the manifest as a header; the second loop
            // still writes it as a jar entry like every other pair.
            if (entries[i].equals("Import-Package")) {
                attributes.putValue(entries[i], entries[i + 1]);
            }
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new JarEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
