/*
 * Connects ToolHistory entities to the client's UIToolHistory model through the generic backend
 * adapter, using ToolHistoryConvertor.INSTANCE for conversion and ToolHistoryBackendService as the
 * service.
 */
package com.sydeto.dbmaster.gwt.module.tools.handler;

import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolHistory;
import com.sydeto.dbmaster.gwt.module.tools.convertor.ToolHistoryConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;
import com.sydeto.tools.model.ToolHistory;

public class ToolHistoryBackendHandler extends 
            BackendHandlerServiceAdapter<ToolHistory, UIToolHistory, ToolHistoryConvertor.ConfigEntry> {
  protected ToolHistoryBackendHandler() {
    super(ToolHistoryConvertor.INSTANCE, ToolHistoryBackendService.class);
  }
}
