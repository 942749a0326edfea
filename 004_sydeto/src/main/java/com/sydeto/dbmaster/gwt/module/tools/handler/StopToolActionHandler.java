/*
 * Cancels a tool execution by id and returns a StringResult that is null when the service reports
 * the stop as done and an empty string otherwise. With the delay flag set, it calls the waiting
 * variant of the service and then pauses before replying.
 */
package com.sydeto.dbmaster.gwt.module.tools.handler;

import com.sydeto.dbmaster.gwt.module.tools.client.command.StopToolAction;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.StringResult;
import com.sydeto.tools.impl.api.ToolService2;
import com.sydeto.util.InjectorUtil;

public class StopToolActionHandler extends DbMasterActionHandler<StopToolAction,StringResult>{

    public StopToolActionHandler() {
        super(StopToolAction.class);
    }

    @Override
    public StringResult execute(ExecutionContext context, StopToolAction action)
            throws Exception {
        long executionId = action.getExecutionId();
        logger.info("Cancel execution: {}",executionId);
        ToolService2 service = InjectorUtil.getInstance(ToolService2.class); 
        boolean done;
        if (action.isDelay()){
            // The 250 passed here is in the service's own unit; the sleep that follows is always
            // 250 milliseconds, whatever the result.
            done = service.stopExecutionAndWait(executionId, 250);
            Thread.sleep(250);
        } else {
            done = service.stopExecution(executionId);
        }
        return new StringResult(done?null:"");
    }
}
