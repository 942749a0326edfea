package com.sydeto.util;

import java.io.File;

/**
 * The data directory: -Ddata.dir, or "data" in the working directory, made if missing. Callers join
 * file names to it directly, so the returned path always ends with a separator.
 */
public final class DataDirHelper {
    public static final String DATA_DIR = "data.dir";

    private DataDirHelper() {
    }

    public static String getDataDir() {
        File file = new File(System.getProperty(DATA_DIR, "data"));
        file.mkdirs();
        String dir = file.getAbsolutePath();
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }
}
