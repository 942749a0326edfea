/*
 * Wires a new JobConvertor, the JobBackendService class and the Job entity class into the
 * bulk-capable adapter serving UIJob models.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkBackendHandlerServiceAdapter;
import com.sydeto.inventory.model.Job;
import com.sydeto.itinventory.client.model.UIJob;
import com.sydeto.itinventory.server.converter.JobConvertor;

public class JobBackendHandler extends BulkBackendHandlerServiceAdapter<Job, UIJob, Object> {

    public JobBackendHandler() {
        super(new JobConvertor(), JobBackendService.class, Job.class);
    }
    
}
