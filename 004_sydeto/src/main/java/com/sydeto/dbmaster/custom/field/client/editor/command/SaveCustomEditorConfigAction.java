/*
 * Request carrying a panel id, a class name, a save-as-default flag and a list of display field
 * configurations. Its VoidResult means the caller gets no data back. Every field can also be
 * changed through its setter after construction.
 */
package com.sydeto.dbmaster.custom.field.client.editor.command;

import com.sydeto.dbmaster.custom.field.client.editor.model.UIDisplayCustomFieldConfig;
import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.VoidResult;

import java.util.List;

public class SaveCustomEditorConfigAction implements Action<VoidResult> {

    private String panelId;
    private String clazz;
    private boolean saveAsDefault;
    private List<UIDisplayCustomFieldConfig> config;

    /**
     * Leaves every field at its default: null references, and saveAsDefault false.
     */
    SaveCustomEditorConfigAction() {
    }
    
    /**
     * Keeps the given list itself, not a copy, so later changes to the caller's list show up in
     * getConfig.
     */
    public SaveCustomEditorConfigAction(String panelId, String clazz,
            boolean saveAsDefault, List<UIDisplayCustomFieldConfig> config) {
        this.panelId = panelId;
        this.clazz = clazz;
        this.saveAsDefault = saveAsDefault;
        this.config = config;
    }

    public String getPanelId() {
        return panelId;
    }

    public void setPanelId(String panelId) {
        this.panelId = panelId;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public boolean isSaveAsDefault() {
        return saveAsDefault;
    }

    public void setSaveAsDefault(boolean saveAsDefault) {
        this.saveAsDefault = saveAsDefault;
    }

    public List<UIDisplayCustomFieldConfig> getConfig() {
        return config;
    }

    public void setConfig(List<UIDisplayCustomFieldConfig> config) {
        this.config = config;
    }

}
