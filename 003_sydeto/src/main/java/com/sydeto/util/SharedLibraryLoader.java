/*
 * Adds each .jar in the shared/ directory to the running class path, through the single instance
 * from get. The constructor disables loading when the class loader is not a URLClassLoader or the
 * directory is missing. loadLibraries rescans on demand, at most once per delay window, and
 * injects only jars not yet recorded in loaded.
 */
package com.sydeto.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SharedLibraryLoader {
    private static final SharedLibraryLoader INSTANCE = new SharedLibraryLoader();
    
    private static final int RELOAD_DELAY_MS = 750;
    
    private final Logger logger = LoggerFactory.getLogger(SharedLibraryLoader.class);
    
    private final File extensionsDir;
    private volatile long lastUpdate;
    private volatile List<File> loaded = new ArrayList<>();
    
    private SharedLibraryLoader() {
        ClassLoader cl = SharedLibraryLoader.class.getClassLoader();
        File dir = new File("shared/");
        if (!(cl instanceof URLClassLoader)) {
            logger.warn("{} is not loaded: class loader must be URLClassLoader, but found {}", dir.getAbsoluteFile(), cl.getClass().getSimpleName());
            dir = null;
        } else if (!dir.exists() || !dir.isDirectory()) {
            logger.warn("{} folder not found", dir.getAbsoluteFile());
            dir = null;
        }
        extensionsDir = dir;
    }
    
    public boolean loadLibraries() {
        if (extensionsDir == null) return false;
        // Throttle: with a scan at 1000 ms, a call at 1500 returns false and one at 1750 rescans.
        if (System.currentTimeMillis()-lastUpdate < RELOAD_DELAY_MS) return false;
        
        lastUpdate = System.currentTimeMillis();
        List<File> allList = Arrays.asList(extensionsDir.listFiles((java.io.FileFilter) new SuffixFileFilter(".jar")));
        // Only counts are compared, so a directory holding as many jars as were loaded counts as
        // unchanged.
        if (allList.size() == loaded.size()) {
            return false;
        }
        
        synchronized (extensionsDir) {
            List<File> listFiles = new ArrayList<>(allList);
            listFiles.removeAll(loaded);
            
            ClassLoader cl = SharedLibraryLoader.class.getClassLoader();
            try {
                logger.info("Load extension {}", listFiles);
                
                // addURL is protected, so it is reached by reflection and made accessible before
                // being invoked on the class loader.
                Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
                method.setAccessible(true);
                for (File f: listFiles) {
                    method.invoke(cl, new Object[] { f.toURI().toURL() });
                }
                // Recorded only after every jar is added; on failure loaded stays as before, so
                // the next scan tries them again.
                loaded = allList;
                return true;
            } catch (Exception e) {
                logger.error("Load extensions failed", e);
                return false;
            }
        }
    }
    
    public final static SharedLibraryLoader get() {
        return INSTANCE;
    }
}
