/*
 * Client-side model of a tool configuration: ids, caption, description, help, version, visibility,
 * visible and hidden search parameters, and export types stored as int values. refreshTo copies
 * every field from another instance, cloneConfig builds a copy through it, and subclasses extend
 * both. get, getProperties and getPropertyNames expose the caption under the "name" key on top of
 * what UIBaseEntity provides. isHtmlExportSupported tests the HTML bit across the export type
 * array.
 */
package com.sydeto.dbmaster.gwt.module.tools.client.model;

import com.sydeto.dbmaster.gwt.activity4gwt.util.EnumUtil;
import com.sydeto.gwt.search.client.model.SearchParameter;
import com.sydeto.persistence.shared.entity.UIBaseEntity;

import java.util.Collection;
import java.util.Map;

public class UIToolConfig extends UIBaseEntity {

    /**
     * Export targets with display captions. isHtmlExportSupported checks HTML against the int
     * values in exportType through EnumUtil.isBit.
     */
    public enum ExportType {
        XSLX("Export to Excel"), PDF("Export to PDF"), HTML("Export to HTML");
        private final String caption;
        private ExportType(String caption) {
            this.caption = caption;
        }
        public String getCaption() {
            return caption;
        }
    }

    /**
     * Property keys handled by get. REPORT_CAPTION is also added by getProperties and
     * getPropertyNames.
     */
    public static final String REPORT_CAPTION="name";
    public static final String REPORT_DESCRIPTION="description";

    /**
     * All these package-private fields are copied one by one in refreshTo, so a new field has to
     * be added there too or clones will lose it.
     */
    String toolId;
    String parentToolId;
    boolean visible;
    String caption;
    String description;
    String help;
    String invalidParameters;
    String version;
    /**
     * refreshTo copies these array references, not their contents, so a clone and its source share
     * the same parameter arrays.
     */
    SearchParameter parameters[];
    SearchParameter hiddenParameters[];
    /**
     * Export types as int values that isHtmlExportSupported tests bit by bit; null means no export
     * types.
     */
    int[] exportType;
    
    @Override
    public <X> X get(String property) {
        // The casts are unchecked: for these two keys the caller's X must accept a String, or a
        // ClassCastException appears where the result is used.
        if (REPORT_CAPTION.equals(property)) return (X) caption;
        else if (REPORT_DESCRIPTION.equals(property)) return (X) description;
        return super.get(property);
    }
    
    @Override
    public void refreshTo(UIBaseEntity model) {
        super.refreshTo(model);
        // Throws ClassCastException if model is not a UIToolConfig. The UIBaseEntity part is
        // copied before this cast.
        UIToolConfig config = (UIToolConfig) model;
        caption = config.caption;
        description = config.description;
        invalidParameters = config.invalidParameters;
        parameters = config.parameters;
        hiddenParameters = config.hiddenParameters;
        exportType = config.exportType;
        help = config.help;
        visible = config.visible;
        toolId = config.toolId;
        parentToolId = config.parentToolId;
        version = config.version;
    }
    
    public String getToolDescription() {
        return description;
    }

    public void setToolDescription(String reportDescription) {
        this.description = reportDescription;
    }

    /**
     * Subclasses override this to return their own type. A subclass that does not override it gets
     * a plain UIToolConfig holding only the base fields.
     */
    public UIToolConfig cloneConfig() {
        UIToolConfig clone = new UIToolConfig();
        clone.refreshTo(this);
        return clone;
    }

    public String getReportCaption() {
        return caption;
    }

    public SearchParameter[] getParameters() {
        return parameters;
    }

    public void setParameters(SearchParameter[] parameters) {
        this.parameters = parameters;
    }

    public String getInvalidParameters() {
        return invalidParameters;
    }

    public void setInvalidParameters(String invalidStringParameters) {
        this.invalidParameters = invalidStringParameters;
    }

    public int[] getExportType() {
        return exportType;
    }

    /**
     * After this call isHtmlExportSupported returns false. The int[] overload below is the one
     * that stores values.
     */
    @Deprecated
    public void setExportType(ExportType[] exportType) {
        // the given values are ignored; export types are cleared
        this.exportType=null;
    }

    public void setExportType(int[] exportType) {
        this.exportType = exportType;
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public SearchParameter[] getHiddenParameters() {
        return hiddenParameters;
    }

    public void setHiddenParameters(SearchParameter hiddenParameters[]) {
        this.hiddenParameters = hiddenParameters;
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public boolean isVisible() {
        return visible;
    }
    
    public void setToolId(String toolId) {
        this.toolId = toolId;
    }

    public void setToolCaption(String toolCaption) {
        caption = toolCaption;
    }

    public  String getToolId() {
        return toolId;
    }
    
    /**
     * Base configurations have no shortcut; UIToolAdhocConfig returns its caption instead.
     */
    public String getShortcut()
    {
        return null;
    }

    /**
     * Always false here; only UIToolAdhocConfig stores this flag.
     */
    public boolean isBaseToolInvalid()
    {
        return false;
    }
    
    /**
     * Final, so subclasses keep this rule. It returns true as soon as any entry has the HTML bit
     * according to EnumUtil.isBit. A null array returns false straight away, and an empty array
     * falls through the loop to false.
     */
    public final boolean isHtmlExportSupported() {
        if (this.exportType == null) {
            return false;
        }
        for (int t : this.exportType) {
            if (EnumUtil.isBit(ExportType.HTML, t)) {
                return true;
            }
        }
        return false;
    }
    
    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
        this.version=version;
    }
    
    public String getParentToolId() {
        return parentToolId;
    }
    
    public void setParentToolId(String parentToolId) {
        this.parentToolId = parentToolId;
    }
    
    @Override
    public Map<String, Object> getProperties(){
        // Writes the caption into whatever map UIBaseEntity returns, under the same "name" key
        // that get answers.
        Map<String, Object> properties=super.getProperties();
        properties.put(UIToolConfig.REPORT_CAPTION,getReportCaption());
        return properties;
    }
    
    @Override
    public Collection<String> getPropertyNames(){
        // Keeps the name list in step with getProperties by adding the same key.
        Collection<String> propertyNames=super.getPropertyNames();
        propertyNames.add(UIToolConfig.REPORT_CAPTION);
        return propertyNames;
    }
}
