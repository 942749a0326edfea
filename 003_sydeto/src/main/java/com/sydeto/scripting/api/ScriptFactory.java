package com.sydeto.scripting.api;

import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * Creates the scripts the application runs.
 */
public interface ScriptFactory {

    /**
     * A script given as text, in the language named by engine.
     */
    ScriptBuilder inlineScript(String engine, String script);

    ScriptBuilder scriptFromUrl(URL url);

    /**
     * The first of the named script files that exists.
     */
    ScriptBuilder scriptFromFile(String... fileNames);

    /**
     * Fills the Excel template with the script and writes the workbook to out.
     */
    void exportExcel(String template, String script, OutputStream out, Locale locale, Map<String, Object> bindings)
            throws java.io.IOException;
}
