/*
 * Answers a client request for an editor's custom-field display settings. It fetches the
 * custom-field service, asks it for the display configs of the action's editor id and class list,
 * and returns the resulting map keyed by class, wrapped in a result object.
 */
package com.sydeto.dbmaster.custom.field.server.handler;

import com.sydeto.dbmaster.custom.field.client.editor.command.LoadCustomEditorConfigAction;
import com.sydeto.dbmaster.custom.field.client.editor.command.LoadCustomEditorConfigAction.CustomEditorConfigResult;
import com.sydeto.dbmaster.custom.field.client.editor.model.UIDisplayCustomFieldConfig;
import com.sydeto.dbmaster.custom.field.server.api.IGwtCustomFieldService;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;

import java.util.HashMap;
import java.util.List;

public class LoadCustomEditorConfigActionHandler extends DbMasterActionHandler<LoadCustomEditorConfigAction,
        CustomEditorConfigResult> {

    public LoadCustomEditorConfigActionHandler() {
        super(LoadCustomEditorConfigAction.class);
    }

    @Override
    public CustomEditorConfigResult execute(ExecutionContext context, LoadCustomEditorConfigAction action) throws Exception {
        IGwtCustomFieldService fieldService = getInstance(IGwtCustomFieldService.class);
        // The map keys and the contents of each list come straight from the service; this handler
        // passes them through unchanged.
        HashMap<String, List<UIDisplayCustomFieldConfig>> displayConfig = fieldService.getCustomDisplayConfig(action.getEditorId(), action.getClasses());
        return new CustomEditorConfigResult(displayConfig);
    }
}
