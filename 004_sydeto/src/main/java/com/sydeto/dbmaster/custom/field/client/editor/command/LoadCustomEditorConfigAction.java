/*
 * Request that sends an editor id and a list of class names. Its result wraps a HashMap from
 * string keys to lists of display field configurations.
 */
package com.sydeto.dbmaster.custom.field.client.editor.command;

import com.sydeto.dbmaster.custom.field.client.editor.model.UIDisplayCustomFieldConfig;
import com.sydeto.gwt.dispatch.shared.AbstractResult;
import com.sydeto.gwt.dispatch.shared.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoadCustomEditorConfigAction implements
        Action<LoadCustomEditorConfigAction.CustomEditorConfigResult> {

    public static class CustomEditorConfigResult extends
            AbstractResult<HashMap<String, List<UIDisplayCustomFieldConfig>>> {

        public CustomEditorConfigResult(HashMap<String, List<UIDisplayCustomFieldConfig>> result) {
            super(result);
        }

        /**
         * Creates a result with no map; only code in this package can call it.
         */
        CustomEditorConfigResult() {
        }
    }

    private String editorId;
    
    private ArrayList<String> classes;
    
    public LoadCustomEditorConfigAction(String editorId, ArrayList<String> classes) {
        this.editorId = editorId;
        this.classes = classes;
    }

    /**
     * Leaves both fields null. The class has no setters, so an object made this way keeps
     * returning null from its getters.
     */
    LoadCustomEditorConfigAction() {
    }
    
    public String getEditorId() {
        return editorId;
    }

    public ArrayList<String> getClasses() {
        return classes;
    }
}
