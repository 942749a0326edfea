/*
 * Builds Groovy ScriptBuilders from inline text, from a URL or from the first existing file among
 * several names, and runs an Excel export script over a loaded template. Every entry point except
 * inline text reads its source through script(), which checks the engine, drops a byte order mark
 * and decodes UTF-8. Read failures become IllegalArgumentApiException, which reports code 400.
 * Files are looked up by findFile in the scripts folder under the data dir, and the data dir is
 * fetched again on each call.
 */
package com.sydeto.scripting.api.impl;

import com.sydeto.export.poi.ExcelHelper;
import com.sydeto.scripting.api.ScriptBuilder;
import com.sydeto.scripting.api.ScriptFactory;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.util.DataDirHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Runs Groovy scripts (the only engine, "groovy"). Script files and Excel templates are read from
 * the scripts folder of the data dir, so users can add their own (e.g. a -custom variant that is
 * named first).
 */
public class ScriptFactoryManager implements ScriptFactory {
    /**
     * checkEngine compares this case-insensitively, so "Groovy" and "GROOVY" are accepted too.
     */
    public static final String ENGINE = "groovy";
    public static final String SCRIPTS_DIR = "scripts";

    @Override
    public ScriptBuilder inlineScript(String engine, String script) {
        checkEngine(engine);
        return new ScriptBuilder(getClass().getClassLoader(), "inline", script);
    }

    @Override
    public ScriptBuilder scriptFromUrl(URL url) {
        return scriptFromUrl(getClass().getClassLoader(), url);
    }

    /**
     * Classes the script names are loaded through classLoader.
     */
    public ScriptBuilder scriptFromUrl(ClassLoader classLoader, URL url) {
        // The engine is the extension of the URL path, so ".../report.groovy" gives "groovy", and
        // any other extension is rejected.
        return script(classLoader, FilenameUtils.getExtension(url.getPath()), url);
    }

    public ScriptBuilder scriptFromUrl(String engine, URL url) {
        return script(getClass().getClassLoader(), engine, url);
    }

    @Override
    public ScriptBuilder scriptFromFile(String... fileNames) {
        File file = findFile(fileNames);
        try {
            // A missing file has already thrown in findFile. MalformedURLException from toURL is
            // an IOException, so it becomes IllegalArgumentApiException too.
            return script(getClass().getClassLoader(), FilenameUtils.getExtension(file.getName()), file.toURI().toURL());
        } catch (IOException e) {
            throw new IllegalArgumentApiException(e);
        }
    }

    /**
     * The script gets the bindings plus workbook (the template), helper (an ExcelHelper) and
     * locale. The template name decides the format (xls or xlsx).
     */
    @Override
    public void exportExcel(String template, String script, OutputStream out, Locale locale,
            Map<String, Object> bindings) throws IOException {
        Workbook workbook;
        // The template stream is closed before the script runs, and only the Workbook stays open.
        try (InputStream in = new FileInputStream(findFile(template))) {
            workbook = WorkbookFactory.create(in);
        } catch (InvalidFormatException e) {
            throw new IllegalArgumentApiException(e);
        }
        // The finally closes the workbook whether finding the script, evaluating it or writing to
        // out fails.
        try {
            scriptFromFile(script).setBindingMap(bindings)
                .setBinding("workbook", workbook)
                .setBinding("helper", new ExcelHelper())
                .setBinding("locale", locale)
                .eval();
            workbook.write(out);
        } finally {
            workbook.close();
        }
    }

    private ScriptBuilder script(ClassLoader classLoader, String engine, URL url) {
        checkEngine(engine);
        // BOMInputStream drops a leading byte order mark, so it does not become the first
        // character of the script text.
        try (InputStream in = new BOMInputStream(url.openStream())) {
            // The script is named by the last path segment, e.g. "report.groovy".
            return new ScriptBuilder(classLoader, FilenameUtils.getName(url.getPath()),
                    IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentApiException(e);
        }
    }

    private static void checkEngine(String engine) {
        if (!ENGINE.equalsIgnoreCase(engine)) {
            throw new IllegalArgumentApiException("Unsupported script engine '" + engine + "'");
        }
    }

    private static File findFile(String... fileNames) {
        // Names are tried in the given order and the first regular file wins, so a directory of
        // that name is skipped. An empty list goes straight to the exception.
        for (String name : fileNames) {
            // getDataDir ends with a separator, so this is the scripts folder directly under the
            // data dir.
            File file = new File(DataDirHelper.getDataDir() + SCRIPTS_DIR, name);
            if (file.isFile()) {
                return file;
            }
        }
        throw new IllegalArgumentApiException("None of " + Arrays.toString(fileNames) + " found in "
                + DataDirHelper.getDataDir() + SCRIPTS_DIR);
    }
}
