/*
 * Exposes AdhocReportConfig shortcut entities to the client as UIToolAdhocConfig by giving the
 * generic adapter the shared ToolAdhocConvertor instance and the ToolsAdhocBackendService class;
 * it adds no logic of its own.
 */
package com.sydeto.dbmaster.gwt.module.tools.handler;

import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolAdhocConfig;
import com.sydeto.dbmaster.gwt.module.tools.convertor.ToolAdhocConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;
import com.sydeto.tools.model.AdhocReportConfig;

public class ToolsAdhocBackendHandler extends BackendHandlerServiceAdapter<AdhocReportConfig,UIToolAdhocConfig,Object> {
    public ToolsAdhocBackendHandler() {
        super(ToolAdhocConvertor.INSTANCE,ToolsAdhocBackendService.class);
    }
}
