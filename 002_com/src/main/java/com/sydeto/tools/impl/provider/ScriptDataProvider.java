/*
 * Runs a script named in the output's data-provider configuration and returns the text it prints,
 * plus an optional header. The script is read from the tool's bundle and evaluated with the tool
 * class loader. It is bound to the logger, the database handle, the call parameters and a
 * subreport linker. Everything it writes goes into a string buffer, and any value it leaves under
 * the result binding becomes the header.
 */
package com.sydeto.tools.impl.provider;

import com.sydeto.scripting.DbMaster;
import com.sydeto.scripting.api.ScriptApiException;
import com.sydeto.scripting.api.ScriptResult;
import com.sydeto.scripting.api.impl.ScriptFactoryManager;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.tools.api.DataProvider;
import com.sydeto.tools.api.ResultWithHeader;
import com.sydeto.tools.api.SubreportHelper;
import com.sydeto.tools.model.OutputEngine;
import com.sydeto.tools.model.ToolConfig;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.io.StringWriter;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class ScriptDataProvider implements DataProvider<ResultWithHeader<String>>{
    public static final String SCRIPT       = "script";
    public static final String BINDING_NAME = "result";
    @Inject Injector injector;
    
    @Override
    public ResultWithHeader<String> getData(ToolConfig toolConfig, OutputEngine toolOutput, Logger logger, DbMaster dbm, Map<String, Object> parameters) throws Throwable {
        
        String script = (String) toolOutput.getDataProviderConfig().get(SCRIPT);
        if (script == null) {
            throw new IllegalArgumentApiException("Script parameter isn't specified");
        }
        
        // A leading slash is added, so a configured "reports/x" is looked up as the bundle entry
        // "/reports/x".
        URL url = toolConfig.getBundle().getEntry("/"+script);
        if (url == null) {
            throw new IllegalArgumentApiException("Script "+script+" isn't found");
        }
        
        // Collects the script's standard output; its contents become the body of the returned
        // result once eval finishes.
        StringWriter writer = new StringWriter();
        try {
            ScriptResult result = new ScriptFactoryManager()
                    .scriptFromUrl(toolConfig.getToolClassLoader(),url)
                    .setErrorWriter(new Writer2ErrorLog(logger))
                    .setWriter(writer)
                    .setBinding("logger", logger)
                    .setBinding("dbm", dbm)
                    .setBinding("parameters", parameters)
                    .setBinding("tool_linker", new SubreportHelper(new HashMap<>(parameters)))
                    .setBindingMap(parameters)
                    .eval();
    
            Object object = result.getBinding(BINDING_NAME);
            // The header stays null when the script never set a result value; otherwise it is a
            // one-entry map keyed by the same binding name.
            Map<String, Object> header = null;
            if (object != null){
                header = Collections.singletonMap(BINDING_NAME,object);
            }
            return new ResultWithHeader<String>(header, writer.toString());
        } catch (ScriptApiException e) {
            // Unwraps two cause levels and rethrows that throwable in place of the scripting
            // wrapper.
            throw e.getCause().getCause();
        }
    }
}
