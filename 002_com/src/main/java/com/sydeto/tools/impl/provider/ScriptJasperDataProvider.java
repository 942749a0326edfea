/*
 * Builds a filled JasperReports print from a bundle layout and a script that supplies the rows.
 * The layout JRXML is loaded, and elements flagged autoX are shifted to follow their left
 * neighbour. The design is then compiled to a temporary .jasper file. Next the script is evaluated
 * while the tool class loader is set as Jasper's thread loader, and its result is used as the data
 * source for the fill. The loader is reset and the temporary file deleted whether the fill
 * succeeds or throws.
 */
package com.sydeto.tools.impl.provider;

import com.sydeto.scripting.DbMaster;
import com.sydeto.scripting.api.ScriptApiException;
import com.sydeto.scripting.api.impl.ScriptFactoryManager;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.tools.api.DataProvider;
import com.sydeto.tools.model.OutputEngine;
import com.sydeto.tools.model.ToolConfig;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRSection;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRResourcesUtil;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class ScriptJasperDataProvider implements DataProvider<JasperPrint> {
    public static final String SCRIPT = "script";
    @Inject Injector injector;
    
    @Override
    public JasperPrint getData(ToolConfig toolConfig,OutputEngine toolOutput, Logger logger, DbMaster dbm, Map<String, Object> parameters) throws Throwable {
        String script = (String) toolOutput.getDataProviderConfig().get(SCRIPT);
        if (script == null) {
            throw new IllegalArgumentApiException("Script parameter isn't specified");
        }
        
        URL url = toolConfig.getBundle().getEntry("/"+script);
        if (url == null) {
            throw new IllegalArgumentApiException("Script "+script+" isn't found");
        }
        
        // The layout comes from the presenter configuration, not the provider one, and is looked
        // up in the bundle with the same leading slash as the script.
        String layout = (String) toolOutput.getDataPresenterConfig().get("layout");
        
        URL layoutUrl = toolConfig.getBundle().getEntry("/"+layout);
        if (layoutUrl == null) {
            throw new IllegalArgumentApiException("Layout "+layout+" isn't found");
        }
        
        // The temporary file is named after the layout's base name, so "layouts/sales.jrxml" gives
        // the prefix "sales"; File.createTempFile rejects prefixes shorter than three characters.
        String fileName = FilenameUtils.removeExtension(FilenameUtils.getName(layout));
        File compiledReport = null;
        try {
            compiledReport = File.createTempFile(fileName, ".jasper");
            JasperDesign toolDesign = null;
            InputStream layoutIs = null;
            try {
                layoutIs = layoutUrl.openStream();
                toolDesign = JRXmlLoader.load(layoutIs);
            } finally {
                // Closing in finally releases the bundle stream even when the XML fails to parse.
                IOUtils.closeQuietly(layoutIs);
            }

            // Alignment must run before compileReportToFile so that the compiled report carries
            // the shifted X positions.
            alignElementsHorizontally(toolDesign.getColumnHeader());
            alignElementsHorizontally(toolDesign.getDetailSection());
            alignElementsHorizontally(toolDesign.getTitle());
            alignElementsHorizontally(toolDesign.getSummary());
            // Group headers and footers get the same treatment as the main bands.
            for (JRGroup group : toolDesign.getGroups()) {
                alignElementsHorizontally(group.getGroupHeaderSection());
                alignElementsHorizontally(group.getGroupFooterSection());
            }
            
            JasperCompileManager.compileReportToFile(toolDesign,compiledReport.getPath());
    
            ClassLoader i18nClassLoader = toolConfig.getToolClassLoader();
            try {
                // Set before both the script and the fill, so resources the report loads resolve
                // through the tool's class loader; the inner finally undoes it.
                JRResourcesUtil.setThreadClassLoader(i18nClassLoader);
                // The evaluated result is asked for a JRDataSource view, which supplies the rows
                // to the fill.
                JRDataSource ds = new ScriptFactoryManager().scriptFromUrl(i18nClassLoader,url)
                        .setErrorWriter(new Writer2ErrorLog(logger))
                        .setWriter(new Writer2InfoLog(logger))
                        .setBinding("logger", logger)
                        .setBinding("dbm", dbm)
                        .setBinding("parameters", parameters)
                        .setBindingMap(parameters)
                        .eval()
                        .getInterface(JRDataSource.class);
                
                // The fill receives a copy, so anything put into the map during filling leaves the
                // caller's parameters untouched.
                Map<String, Object> bindings = new HashMap<>(parameters);
                return JasperFillManager.fillReport(compiledReport.getPath(), bindings, ds);
            } catch (ScriptApiException e) {
                // Rethrows the throwable two cause levels down in place of the scripting wrapper.
                throw e.getCause().getCause();
            } finally {
                // This check runs only with assertions enabled; it confirms that the thread loader
                // is still the tool loader just before the reset.
                assert JRResourcesUtil.getThreadClassLoader() == i18nClassLoader;
                JRResourcesUtil.resetClassLoader();
            }
        } finally {
            // This also covers the case where createTempFile failed and the file is still null; by
            // the time it runs, the fill has already completed.
            FileUtils.deleteQuietly(compiledReport);
        }
    }

    /**
     * Works only for plain bands, where all elements have the same Y coordinate and Height 
     */
    private static void alignElementsHorizontally(JRSection section) {
        // Null sections, such as a report with no summary, are skipped; otherwise each band in the
        // section is aligned separately.
        if (section == null)
            return;
        for (JRBand band: section.getBands()) {
            alignElementsHorizontally(band);
        }
    }

    /**
     * Moves each element whose property autoX is "true" to start where the previous element ends.
     * The pass runs left to right and reads the already-moved neighbour, so chained flags cascade.
     * For example, with element 0 at x=10 and width 50 and element 1 of width 30, flagged elements
     * 1 and 2 land at x=60 and x=90. The first element never moves, and only X changes.
     */
    private static void alignElementsHorizontally(JRBand band) {
        if (band == null)
            return;
        JRElement[] elements = band.getElements();
        // align elements horizontally
        for (int i = 1; i < elements.length; i++) {
            JRPropertiesMap propertiesMap = elements[i].getPropertiesMap();
            if (propertiesMap!=null && "true".equals(propertiesMap.getProperty("autoX"))) {
                elements[i].setX(elements[i-1].getX()+elements[i-1].getWidth());
            }
        }
        
    }
    
}
