/*
 * Bundles what a start request needs: tool id, uid, a parameter map, a page index and a version.
 * It is sent as a dispatch action that is answered with a VoidResult. Every value is set once by
 * the public constructor.
 */
package com.sydeto.dbmaster.gwt.module.tools.client.command;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.VoidResult;
import com.sydeto.persistence.shared.entity.util.PrimitiveMap;

import java.util.Map;

public class StartHtmlToolAction implements Action<VoidResult> {
    private String toolId;
    private String uid;
    private PrimitiveMap parameters;
    private int pageIndex;
    private String version;

    StartHtmlToolAction(){};
    
    public StartHtmlToolAction(String toolId, String uid, PrimitiveMap parameters, int pageIndex,  String version) {
        this.toolId=toolId;
        this.uid=uid;
        this.parameters=parameters;
        this.pageIndex=pageIndex;
        this.version=version;
    }
    
    /**
     * Returns the stored PrimitiveMap itself, typed as a plain Map<String, Object>, so changes
     * made by the caller reach this action's parameters.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }
    public String getToolId() {
        return toolId;
    }
    
    public int getPageIndex() {
        return pageIndex;
    }
    
    public String getUid() {
        return uid;
    }
    
    public String getVersion() {
        return version;
    }
}
