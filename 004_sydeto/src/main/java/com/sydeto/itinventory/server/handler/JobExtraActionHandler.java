/*
 * Answers a JobExtraAction with text: the job is found by its name, type and server name through
 * InventoryService, and the extra-info string the service builds for that job is wrapped in a
 * StringResult. InventoryService is fetched through InjectorUtil on each call.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.StringResult;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.Job;
import com.sydeto.itinventory.client.command.JobExtraAction;
import com.sydeto.util.InjectorUtil;

public class JobExtraActionHandler extends DbMasterActionHandler<JobExtraAction, StringResult> {

    public JobExtraActionHandler() {
        super(JobExtraAction.class);
    }

    @Override
    public StringResult execute(ExecutionContext context, JobExtraAction action) {
        InventoryService inventoryService = 
                InjectorUtil.getInstance(InventoryService.class);
        
        // All three action fields form the key; the job found is passed on to getJobExtraInfo
        // unchecked.
        Job job = inventoryService.findJobByKey(action.getJobName(), 
                                                action.getJobType(), 
                                                action.getServerName());
        String info = inventoryService.getJobExtraInfo(job);
        return new StringResult(info);
    }

}
