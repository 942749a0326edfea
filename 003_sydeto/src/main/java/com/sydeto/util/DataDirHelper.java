package com.sydeto.util;

import java.io.File;

/**
 * The data directory: -Ddata.dir, or "data" in the working directory. Callers join file names to
 * it directly, so the returned path always ends with a separator.
 */
public final class DataDirHelper {
    public static final String DATA_DIR = "data.dir";

    private DataDirHelper() {
    }

    public static String getDataDir() {
        String dir = new File(System.getProperty(DATA_DIR, "data")).getAbsolutePath();
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }
}
