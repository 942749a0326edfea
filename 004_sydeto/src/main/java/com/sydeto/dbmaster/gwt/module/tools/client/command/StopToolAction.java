/*
 * Asks for a stop of the run with the given execution id, as a dispatch action answered with a
 * StringResult. The delay flag is passed along unchanged for the handler to read.
 */
package com.sydeto.dbmaster.gwt.module.tools.client.command;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.StringResult;

public class StopToolAction implements Action<StringResult>
{
    private long executionId;
    private boolean delay;
    
    /**
     * Leaves executionId at 0 and delay false.
     */
    StopToolAction(){};
    
    public StopToolAction(long executionId,boolean delay){
        this.executionId=executionId;
        this.delay=delay;
    }
    
    public long getExecutionId() {
        return executionId;
    }
    
    public boolean isDelay() {
        return delay;
    }

}
