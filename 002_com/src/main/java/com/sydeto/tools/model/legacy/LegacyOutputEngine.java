/*
 * Holds an old-format output definition: export types, script, layout, parameters, and a
 * deprecated type string separated by commas or spaces. After Java deserialization, readResolve
 * converts that string into the export type set when no set was stored.
 */
package com.sydeto.tools.model.legacy;

import com.sydeto.tools.api.ExportType;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyOutputEngine {
    protected static final Logger logger = LoggerFactory.getLogger(LegacyOutputEngine.class);
    
    private Set<ExportType> exportType;
    private String                  script;
    private String                  layout;
    private Map<String, Object>     parameters;
    // ------------------ deprecated -----------------------------------
    private String                  type;
    
    public Set<ExportType> getExportType() {
        return exportType;
    }

    public void setExportType(Set<ExportType> type) {
        this.exportType = type;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
    
    /**
     * Java serialization calls this on the deserialized instance; returning this keeps that same
     * object. A stored exportType always wins over type.
     */
    private Object readResolve() {
        if (exportType == null && type != null) {
            Set<ExportType> typeSet = EnumSet.noneOf(ExportType.class);
            // Splitting on a comma or a space leaves empty pieces; for example, "pdf, xls" gives
            // "pdf", "" and "xls". The empty pieces are skipped, and the rest are looked up as PDF
            // and XLS. Any name without a matching ExportType makes valueOf throw.
            for (String singleType : type.split("[, ]")) {
                if (singleType.trim().length() > 0) {
                    typeSet.add(ExportType.valueOf(singleType.trim().toUpperCase()));
                }
            }   
            setExportType(typeSet);
        }
        logger.debug("Output script=" + script +
                "  ContentType=" + type + " exportType="+exportType);
        return this;
    }
    
}
