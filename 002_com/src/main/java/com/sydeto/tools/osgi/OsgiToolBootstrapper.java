/*
 * Starts an embedded Felix OSGi framework, installs and starts the service bundles, and keeps a
 * live catalogue of the tool configurations that started bundles contribute. The constructor runs
 * load first, then registers a URL stream handler for the dbmaster-obr protocol in the new
 * framework. A synchronous bundle listener adds or drops one ToolConfigBundleLoader per bundle id
 * in loaders and sets dirty. get then rebuilds the id maps and the title-sorted list lazily, and
 * every public reader calls get first when dirty. Reads and writes of loaders, dirty, byId and
 * allById inside these methods happen while holding the loaders lock, and a one-shot timer task
 * keeps the dbmaster-api bundle inside the application's major.minor line.
 */
package com.sydeto.tools.osgi;

import com.sydeto.cfg.IPropertySupplier;
import com.sydeto.dbmaster.plugin.event.EventManager;
import com.sydeto.dbmaster.plugin.event.EventManagerBundleBinder;
import com.sydeto.service.core.exception.IllegalStateApiException;
import com.sydeto.tools.impl.presenter.jasper.ReportResourceBundle;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.tools.model.ToolWarning;
import com.sydeto.util.DataDirHelper;
import com.sydeto.util.InjectorUtil;
import com.sydeto.util.VersionHelper;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.felix.framework.BundleRevisionImpl;
import org.apache.felix.framework.Felix;
import org.apache.felix.framework.cache.Content;
import org.apache.felix.framework.cache.JarContent;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleRevisions;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.url.URLStreamHandlerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice creates a single instance, and as a Provider it supplies the current List<ToolConfig>.
 */
@Singleton
public class OsgiToolBootstrapper implements Provider<List<ToolConfig>> {

    /**
     * Name of the binding injected as obrUrl and passed, together with the timeout, to
     * DbMasterObrHandler.
     */
    public static final String CONFIG_OBR_URL = "obr.url";
    public static final String CONFIG_OBR_TIMEOUT = "obr.url.timeout";
    /**
     * Property key for the folder of service jars installed at startup; a JVM system property with
     * this key wins over the supplied properties.
     */
    public static final String CONFIG_BUNDLES_PATH = "service.path";
    /**
     * Property key for one or more comma-separated folders watched by fileinstall; uninstall and
     * update handling compare a jar's parent folder against each entry.
     */
    public static final String CONFIG_PLUGINS_PATH = "plugins.path";

    private final Logger        logger     = LoggerFactory.getLogger(OsgiToolBootstrapper.class);

    /**
     * Tool loaders keyed by bundle id. A TreeMap makes get visit bundles in ascending id order,
     * which decides which duplicate tool stays when versions tie; its own monitor guards the whole
     * catalogue state.
     */
    private final Map<Long, ToolConfigBundleLoader> loaders = new TreeMap<Long, ToolConfigBundleLoader>();
    private final BundleContext context;
    private final ObrRepoInfo obrRepoInfo;
    /**
     * Package-visible; its service properties also carry the registration object itself under
     * "registration".
     */
    final ServiceRegistration<?> obrHandlerRegistration;

    /**
     * Unmodifiable snapshot sorted by title, replaced by get on each rebuild.
     */
    private volatile List<ToolConfig> configs;
    /**
     * Case-insensitive lookup by tool id holding one config per id, the one from the highest
     * bundle version.
     */
    private volatile Map<String, ToolConfig> byId;
    /**
     * Keyed by "id/version" with the id exactly as written, so exact-version lookups are
     * case-sensitive; used to flag the same id and version shipped by more than one bundle.
     */
    private final Map<String, ToolConfig> allById = new HashMap<>();

    /**
     * Starts true so the first reader builds the maps; the listener sets it on each tool bundle
     * start and on every stop.
     */
    private volatile boolean dirty = true;

    /**
     * Main Constructor
     * @throws Exception
     */
    @Inject
    public OsgiToolBootstrapper(IPropertySupplier properties, @Named(CONFIG_OBR_URL) String obrUrl,
            @Named(CONFIG_OBR_TIMEOUT) int timeout, EventManager eventManager, Injector injector) throws Exception {
        // load must run first because the handler is registered through the bundle context it
        // returns.
        context = load(properties, eventManager, injector);
        obrRepoInfo = new ObrRepoInfo(context);
        try {
            Hashtable<String, Object> dict = new Hashtable<>();
            dict.put("url.handler.protocol", "dbmaster-obr");
            // Registering under url.handler.protocol makes URLs with the dbmaster-obr scheme
            // resolvable inside the framework through this handler.
            obrHandlerRegistration = context.registerService(URLStreamHandlerService.class.getName(),
                    new DbMasterObrHandler(timeout, obrUrl), dict);
            // The same Hashtable is reused, so setProperties republishes the protocol key together
            // with the registration object.
            dict.put("registration", obrHandlerRegistration);
            obrHandlerRegistration.setProperties(dict);
        } catch (Exception e) {
            // Any failure is rethrown as IllegalStateApiException, so construction fails instead
            // of leaving a framework without the handler.
            throw new IllegalStateApiException("Could not register dbmaster-obr url handler", e);
        }
    }

    /**
     * Main load of the osgi environment
     * @throws Exception
     */
    private BundleContext load(IPropertySupplier properties, EventManager eventManager, Injector injector) throws Exception {
        // fix to prevent shutdown in gosh
        System.setProperty("gosh.args", "--noshutdown");

        //////////////////////
        // Init framework
        //////////////////////
        Map<String, Object> config = new HashMap<>();
        // Turn up logging for debugging
        config.put("felix.log.level", "4");
        // Bundles that delegate to a parent class loader use the framework's own class loader as
        // that parent.
        config.put("org.osgi.framework.bundle.parent", "framework");
        // The bundle cache, the services and the plugins folders live under the data dir.
        config.put("org.osgi.framework.storage", DataDirHelper.getDataDir() + "felix");
        // fileinstall scans at once instead of waiting, and only picks up names matching .jar.
        config.put("felix.fileinstall.noInitialDelay", Boolean.TRUE.toString());
        config.put("felix.fileinstall.filter", ".+\\.jar");
        // disable writing of changes in configuration file
        config.put("felix.fileinstall.enableConfigSave", Boolean.FALSE.toString());
        // Felix creates bundle archives through RelativeBundleCache, which stores file locations
        // under the working directory as relative URLs.
        config.put("felix.bundlecache.impl", new RelativeBundleCache(new org.apache.felix.framework.Logger(), config));

        // Override config properties
        config.putAll((Map) properties.asMap());

        // A system property overrides the supplied properties, and <data dir>/services is the default.
        String bundlesPath = System.getProperty(CONFIG_BUNDLES_PATH, properties.getProperty(CONFIG_BUNDLES_PATH,
                DataDirHelper.getDataDir() + "services"));
        // Order is system property, then the merged config, then <data dir>/plugins.
        String tmp=System.getProperty(CONFIG_PLUGINS_PATH,(String)null);
        // Example: no system property and plugins.path=/a,/b in the supplied properties gives
        // pluginsPath "/a,/b".
        if (tmp==null) {
            tmp = (String) config.get(CONFIG_PLUGINS_PATH);
            if (tmp==null) {
                tmp = DataDirHelper.getDataDir() + "plugins";
            }
        }
        final String pluginsPath = tmp;
        // fileinstall receives the whole comma-separated string, while pluginsPathList holds the
        // single folders for the listener's comparisons.
        config.put("felix.fileinstall.dir", pluginsPath);
        final String[] pluginsPathList = pluginsPath.split(",");

        Framework framework = new Felix(config);
        // init comes before start so the listeners below are attached before any cached bundle
        // starts, and every STARTED event is seen.
        framework.init();

        // Get Felix's bundle context...
        BundleContext bundleContext = framework.getBundleContext();

        // Listen for bundle lifecycle changes.
        bundleContext.addBundleListener(new SynchronousBundleListener() {
            @Override
            public void bundleChanged(BundleEvent event) {
                // On STARTED only bundles that carry tools get a loader; on STOPPED the entry is
                // removed unconditionally, and a restart creates a fresh loader.
                if (event.getType() == BundleEvent.STARTED) {
                    ToolConfigBundleLoader loader = new ToolConfigBundleLoader(event.getBundle());
                    if (loader.isToolBundle()) {
                        synchronized (loaders) {
                            loaders.put(event.getBundle().getBundleId(), loader);

                            // Changing loaders and dirty in one locked block means a rebuild in
                            // get sees either both changes or neither.
                            dirty = true;
                        }
                    }
                } else if (event.getType() == BundleEvent.STOPPED) {
                    synchronized (loaders) {
                        loaders.remove(event.getBundle().getBundleId());
                        dirty = true;
                    }
                    // Report resource bundles cached for the stopped bundle's class loader are
                    // dropped.
                    ReportResourceBundle.clearCache(event.getBundle().adapt(BundleWiring.class).getClassLoader());
                } else if (event.getType() == BundleEvent.UNINSTALLED) {
                    onUninstallBundle(event, pluginsPathList);
                } else if (event.getType() == BundleEvent.UPDATED) {
                    onUpdatedBundle(event, pluginsPathList);
                }
            }

            // Deletes the jar of an uninstalled bundle only when its location is a file: URL and
            // the file sits directly in one of the plugin folders, compared by canonical path.
            // Example: file:/data/plugins/x.jar with plugins path /data/plugins is deleted,
            // /data/plugins/sub/x.jar is not. Errors are only logged.
            private void onUninstallBundle(BundleEvent event, final String[] pluginsPathList) {
                String location = event.getBundle().getLocation();
                if (location.startsWith("file:")) {
                    try {
                        File file = FileUtils.toFile(new URL(location));
                        if (file.isFile()) {
                            for (String pluginsPath : pluginsPathList) {
                                File pluginsPathFile = new File(pluginsPath);
                                if (file.getParentFile().getCanonicalFile().equals(pluginsPathFile.getCanonicalFile())) {
                                    FileUtils.deleteQuietly(file);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Error on plugin remove", e);
                    }
                }
            }

            // After an update whose jar lies directly in a plugin folder, compares that jar with
            // the previous revision's jar and deletes the new file when the bytes are identical.
            private void onUpdatedBundle(BundleEvent event, final String[] pluginsPathList) {
                try {
                    String location = event.getBundle().getLocation();
                    if (!location.startsWith("file:")) {
                        return;
                    }
                    File updatedFile = FileUtils.toFile(new URL(location));
                    if (!updatedFile.isFile()) {
                        return;
                    }
                    File updatedJar = null;
                    for (String pluginsPath : pluginsPathList) {
                        File pluginsPathFile = new File(pluginsPath);
                        if (updatedFile.getParentFile().getCanonicalFile().equals(pluginsPathFile.getCanonicalFile())) {
                            updatedJar = updatedFile;
                        }
                    }
                    if (updatedJar == null) {
                        return;
                    }
                    // Revisions are listed newest first, so index 1 is the revision before the
                    // update; a bundle with a single revision throws here and the exception is
                    // logged below.
                    BundleRevisionImpl bri = (BundleRevisionImpl)event.getBundle()
                            .adapt(BundleRevisions.class).getRevisions().get(1);
                    Content prev = bri.getContent();
                    // Only jar-backed previous content has a file to compare; directory or other
                    // content ends the check.
                    if (!(prev instanceof JarContent)) {
                        return;
                    }
                    JarContent jc = (JarContent) prev;
                    File prevRevJar = jc.getFile();
                    if (FileUtils.contentEquals(prevRevJar, updatedJar)) {
                        // If the immediate delete fails and the file is still there, deletion is
                        // retried when the JVM exits.
                        if (!FileUtils.deleteQuietly(updatedJar)) {
                            if (updatedJar.exists()) {
                                updatedJar.deleteOnExit();
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error on removing plugin", e);
                }
            }
        });

        // extra component to manage event bundles
        bundleContext.addBundleListener(new EventManagerBundleBinder(eventManager, injector));

        // Now start Felix instance.
        framework.start();

        File bundlesPathFile = new File(bundlesPath);

        // initialize start install bundles
        File[] bundlesFileList;
        // A missing folder only logs a warning and installs nothing; listFiles returns null when
        // the path is not a directory or cannot be read, and that is treated as empty too.
        if (!bundlesPathFile.exists()) {
            logger.warn("Service dir={} is empty", bundlesPathFile.getAbsolutePath());
            bundlesFileList = FileUtils.EMPTY_FILE_ARRAY;
        } else {
                bundlesFileList = bundlesPathFile.listFiles((java.io.FileFilter) new SuffixFileFilter(".jar"));
                if (bundlesFileList == null) {
                    bundlesFileList = FileUtils.EMPTY_FILE_ARRAY;
                }
        }
        // Locations of bundles already known to the framework, including those restored from the
        // cache, so each jar is installed only once.
        Bundle[] bundles = bundleContext.getBundles();
        Set<String> installedBundleUrl = new HashSet<String>();
        for (Bundle bundle : bundles) {
            installedBundleUrl.add(bundle.getLocation());
        }
        List<Bundle> bundleListToInstall = new ArrayList<Bundle>();
        for (File bundleFile : bundlesFileList) {
            try {
                // The reference: prefix makes Felix use the jar in place rather than copying it
                // into the cache; /data/services/a.jar becomes
                // reference:file:/data/services/a.jar.
                String reference = "reference:"+bundleFile.toURI().toURL().toExternalForm();
                if (!installedBundleUrl.contains(reference)) {
                    Bundle bundle = bundleContext.installBundle(reference);
                    bundleListToInstall.add(bundle);
                }
            } catch (MalformedURLException e) {
                logger.error(bundleFile.getAbsolutePath(),e);
            } catch (BundleException e) {
                // A duplicate-bundle error means an equal bundle is already installed, so it is
                // ignored without logging.
                if (e.getType()!=BundleException.DUPLICATE_BUNDLE_ERROR) {
                    logger.error("Can't install bundle {}", bundleFile.getAbsolutePath(), e);
                }
            }
        }

        // start bundle if needed
        for (Bundle bundle : bundleListToInstall) {
            // Fragments cannot be started, so only bundles without the fragment type bit are
            // started, and only after every jar is installed so they can resolve against each
            // other.
            if ((bundle.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) == 0) {
                try {
                    bundle.start();
                } catch (BundleException e) {
                    logger.error("Can't start bundle {}", bundle.getLocation(), e);
                }
            }
        }

        // synchronize api version
        Timer timer = new Timer("synchronize dbmaster-api version", true);
        // One-shot task on a daemon timer thread, run 2.5 seconds after startup, that uninstalls
        // out-of-range or lower duplicate dbmaster-api bundles and asks DbMasterApiService to
        // install or update one when none matches.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Version currentApiVersion = new Version(VersionHelper.getAppVersion().toString());
                // Example: application version 3.4.7 gives 3.4.0 and 3.5.0; bundles 3.3.9 and
                // 3.6.0 go to removeList, and of 3.4.1 and 3.4.5 the higher, 3.4.5, is kept.
                final Version beginApiVersion = new Version(currentApiVersion.getMajor(),
                        currentApiVersion.getMinor(), 0);
                final Version endApiVersion = new Version(currentApiVersion.getMajor(),
                        currentApiVersion.getMinor() + 1, 0);
                List<Bundle> removeList = new ArrayList<Bundle>();
                Bundle apiBundle = null;
                boolean exists = false;

                // Looking for dbmaster-api of certain versions
                for (Bundle bundle : bundleContext.getBundles()) {
                    if ("dbmaster-api".equals(bundle.getSymbolicName())) {
                        exists = true;
                        if (bundle.getVersion().compareTo(beginApiVersion) < 0) {
                            removeList.add(bundle);
                            continue;
                        } else if (bundle.getVersion().compareTo(endApiVersion) > 0) {
                            removeList.add(bundle);
                        } else {
                            if (apiBundle == null) {
                                apiBundle = bundle;
                            } else {
                                // selecting highest version
                                if (bundle.getVersion().compareTo(apiBundle.getVersion()) > 0) {
                                    removeList.add(apiBundle);
                                    apiBundle = bundle;
                                } else {
                                    removeList.add(bundle);
                                }
                            }
                        }
                    }
                }
                // With no bundle in range, an update is requested if some dbmaster-api exists at
                // another version, otherwise a fresh install.
                if (apiBundle == null) {
                    if (exists) {
                        InjectorUtil.getInstance(DbMasterApiService.class).updateDbMasterApi();
                    } else {
                        InjectorUtil.getInstance(DbMasterApiService.class).installDbMasterApi();
                    }
                }
                // Removal runs after the service call; the state check skips bundles already
                // uninstalled, and failures are logged per bundle without stopping the loop.
                for (Bundle bundle : removeList) {
                    try {
                        // skip if bundle is already uninstalled
                        if (bundle.getState() != Bundle.UNINSTALLED) {
                            bundle.uninstall();
                        }
                    } catch (BundleException e) {
                        logger.error("Can't uninstall bundle {}/{}", bundle.getSymbolicName(), bundle.getVersion(), e);
                    }
                }
            }
        }, 2500);

        return bundleContext;
    }

    /**
     * @see com.google.inject.Provider#get()
     */
    @Override
    public List<ToolConfig> get() {
        // Rebuilds under the loaders lock only when dirty, so concurrent callers share one rebuild
        // and then read the same unmodifiable snapshot.
        synchronized (loaders) {
            if (dirty) {
                // HashMap that lowercases keys on get, containsKey and put, making tool ids
                // case-insensitive: "MyTool" and "mytool" collide.
                Map<String, ToolConfig> configById =new HashMap<String, ToolConfig>(){
                    @Override public ToolConfig get(Object key) {
                        return super.get(key.toString().toLowerCase());
                    }
                    @Override public boolean containsKey(Object key) {
                        return super.containsKey(key.toString().toLowerCase());
                    }
                    @Override public ToolConfig put(String key, ToolConfig value) {
                        return super.put(key.toString().toLowerCase(), value);
                    };
                };
                // to check for duplicate tool ids
                allById.clear();
                for (ToolConfigBundleLoader toolLoader : loaders.values()) {
                    // Runtime warnings are cleared and regenerated on every rebuild so they
                    // reflect the current set of bundles.
                    toolLoader.clearRuntimeWarnings(); // clear runtime warnings
                    for (ToolConfig config : toolLoader.getToolConfigList()) {
                        ToolConfig prev = configById.get(config.getId());
                        if (prev != null) {
                            // Example: tool "t" held from a 1.0.0 bundle and offered again by a
                            // 2.0.0 bundle gives result > 0, so the 2.0.0 config replaces it; on
                            // an equal or lower version the earlier entry, from the lower bundle
                            // id, stays.
                            int result = config.getBundle().getVersion().compareTo(prev.getBundle().getVersion());
                            ToolConfig wins = prev, equal = config;
                            if (result > 0) {
                                configById.put(config.getId(), config);
                                wins = config;
                                equal = prev;
                            }
                            logger.warn("Tool with tool-id {} exists in {}/{} and {}/{}, first wins",
                                    config.getId(), wins.getBundle(), wins.getBundle().getVersion(), equal.getBundle(),
                                    equal.getBundle().getVersion());
                        } else {
                            configById.put(config.getId(), config);
                        }

                        // Example: id "t" in bundle version 1.2.0 gives key "t/1.2.0"; a second
                        // bundle producing the same key gets a runtime warning on its own loader
                        // and the first config stays.
                        String toolKey = config.getId() + "/" + config.getBundle().getVersion();
                        ToolConfig exist = allById.get(toolKey);
                        if (exist !=null){
                            toolLoader.addRuntimeWarning(config.getId(),
                                    "Tool "+toolKey+" is not used, because such tool is already exists in the bundle ["+exist.getBundle().getBundleId()+"]: "+exist.getBundle().getHeaders().get(Constants.BUNDLE_NAME)+"/"+exist.getBundle().getVersion());
                        } else {
                            allById.put(toolKey,config);
                        }
                    }
                }
                // Both snapshots are unmodifiable, so callers can hold them while later rebuilds
                // replace the fields.
                this.byId = Collections.unmodifiableMap(configById);
                ArrayList<ToolConfig> list = new ArrayList<>(configById.values());
                // Sorted by title ignoring case; the sort is stable, so ties keep the HashMap's
                // unspecified order.
                Collections.sort(list, new Comparator<ToolConfig>(){
                    public int compare(ToolConfig o1, ToolConfig o2) {
                        return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                    }
                });
                this.configs = Collections.unmodifiableList(list);
                dirty = false;
            }
            return configs;
        }
    }

    /**
     * Tries the exact id and version first, with the id matched as written, then falls back to the
     * case-insensitive highest-version entry. Example: ("t", 1.2.0) finds "t/1.2.0", while ("T",
     * 1.2.0) misses and returns the config held under "t".
     */
    public ToolConfig getToolConfig(String toolId, Version version) {
        synchronized (loaders) {
            if (dirty) { get(); }
            ToolConfig result = allById.get(toolId+"/"+version.toString());
            if (result==null){
                result = byId.get(toolId);
            }
            return result;
        }
    }

    public ToolConfig getToolConfig(String toolId) {
        synchronized (loaders) {
            if (dirty) { get(); }
            return byId.get(toolId);
        }
    }

    /**
     * Returns the current unmodifiable snapshot; later bundle changes replace the field rather
     * than this map, so callers must ask again to see them.
     */
    public Map<String, ToolConfig> getToolConfigMap() {
        synchronized (loaders) {
            if (dirty) { get(); }
            return byId;
        }
    }

    /**
     * Lists are copied per bundle id, and only started tool bundles have entries.
     */
    public Map<Long, List<ToolConfig>> getToolConfigMapByPlugin() {
        synchronized (loaders) {
            if (dirty) { get(); }
            Map<Long, List<ToolConfig>> result = new HashMap<Long, List<ToolConfig>>();
            for (Entry<Long, ToolConfigBundleLoader> toolLoader : loaders.entrySet()) {
                List<ToolConfig> list = new ArrayList<ToolConfig>(toolLoader.getValue().getToolConfigList());
                result.put(toolLoader.getKey(), list);
            }
            return result;
        }
    }

    /**
     * Bundles without warnings are left out, and each list is returned as the loader gives it, not
     * copied.
     */
    public Map<Long, List<ToolWarning>> getWarningsByPlugin() {
        synchronized (loaders) {
            if (dirty) { get(); }
            Map<Long, List<ToolWarning>> result = new HashMap<Long, List<ToolWarning>>();
            for (Entry<Long, ToolConfigBundleLoader> toolLoader : loaders.entrySet()) {
                List<ToolWarning> warnings = toolLoader.getValue().getWarnings();
                if (!warnings.isEmpty()) {
                    result.put(toolLoader.getKey(), warnings);
                }
            }
            return result;
        }
    }

    public BundleContext getBundleContext() {
        return context;
    }

    public ObrRepoInfo getObrRepoInfo() {
        return obrRepoInfo;
    }
}
