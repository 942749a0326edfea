/*
 * Wraps an execution id and a page index as a dispatch action that is answered with a
 * PagableHtmlResult. Both values are fixed by the public constructor and read back through
 * getters.
 */
package com.sydeto.dbmaster.gwt.module.tools.client.command;

import com.sydeto.dbmaster.gwt.activity4gwt.util.PagableHtmlResult;
import com.sydeto.gwt.dispatch.shared.Action;

public class GenerateHtmlToolAction implements Action<PagableHtmlResult> {
    
    private long executionId;
    private int pageIndex;
    
    /**
     * The no-argument constructor leaves executionId and pageIndex at 0.
     */
    GenerateHtmlToolAction(){};
    
    public GenerateHtmlToolAction(long executionId, int pageIndex){
        this.executionId=executionId;
        this.pageIndex=pageIndex;
    }
    
    public long getExecutionId() {
        return executionId;
    }
    
    public int getPageIndex() {
        return pageIndex;
    }
    
}
