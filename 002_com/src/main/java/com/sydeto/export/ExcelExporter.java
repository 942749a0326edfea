package com.sydeto.export;

import com.sydeto.scripting.api.impl.ScriptFactoryManager;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fills an Excel template by running a Groovy export script; the variables set beforehand are the
 * script's bindings.
 */
public class ExcelExporter {

    private final Map<String, Object> variables = new LinkedHashMap<>();

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public void exportExcel(String templateName, String scriptName, OutputStream out, Locale locale) throws Exception {
        new ScriptFactoryManager().exportExcel(templateName, scriptName, out, locale, variables);
    }
}
