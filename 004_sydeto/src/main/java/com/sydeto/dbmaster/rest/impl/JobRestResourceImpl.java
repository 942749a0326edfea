/*
 * Implements listing, reading, creating, updating and deleting jobs through InventoryService. Each
 * result is returned through returnList or returnSingle with a computed Url field. Read, delete
 * and save first load the job by id. They throw IllegalArgumentException when its project differs
 * from the current project in ISecurityContext, so a job of another project is neither returned
 * nor changed. Save applies the JSON body onto the loaded job before persisting it. Create builds
 * a new job from the body and fills in a missing last sync date.
 */
package com.sydeto.dbmaster.rest.impl;

import com.sydeto.dbmaster.rest.api.JsonCreateMap;
import com.sydeto.dbmaster.rest.api.JsonUpdateMap;
import com.sydeto.dbmaster.rest.api.jobs.JobRestResource;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.Job;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.ws.rs.core.Response;

public class JobRestResourceImpl extends ProjectRestResource implements JobRestResource {
    /**
     * This is evaluated once at class initialization, not per request. The project name is passed
     * as a format argument here, so unlike the other resources it needs no % doubling.
     */
    private static final String URL_TEMPLATE = WebSecurityUtil.getProtocolHostPort()
            + "/#inventory/project:%s/jobs/job:%s,server:%s,type:%s";
    
    public JobRestResourceImpl(String projectName) {
        super(projectName);
    }

    @Override
    public Response getJobs(String exclude) {
        Slice<Job> list = getInstance(InventoryService.class).getJobList(new QueryRequest());

        Map<String,Function<Job, ?>> standardFields = Collections.singletonMap(
                "Url", j -> String.format(URL_TEMPLATE, getProjectName(),
                        j.getJobName(), j.getServerName(), j.getJobType()));

        return returnList("jobs", list, exclude, standardFields);
    }

    @Override
    public Response getJob(long jobId, String exclude) {
        Job job = getInstance(InventoryService.class).findJobById(jobId);
        if (job.getProject().getId()!=getInstance(ISecurityContext.class).getCurrentProjectId()){
            throw new IllegalArgumentException();
        }
        return returnSingleJob(exclude, job);
    }

    @Override
    public Response deleteJob(long jobId, String exclude) {
        InventoryService instance = getInstance(InventoryService.class);
        Job job = instance.findJobById(jobId);
        if (job.getProject().getId()!=getInstance(ISecurityContext.class).getCurrentProjectId()){
            throw new IllegalArgumentException();
        }
        // The job was loaded before deletion, so the response can still describe the job that was
        // removed.
        instance.deleteJob(jobId);
        
        return returnSingleJob(exclude, job);
    }

    @Override
    public Response saveJob(long jobId, String exclude, JsonUpdateMap body) {
        InventoryService instance = getInstance(InventoryService.class);
        Job job = instance.findJobById(jobId);
        if (job.getProject().getId()!=getInstance(ISecurityContext.class).getCurrentProjectId()){
            throw new IllegalArgumentException();
        }

        // The empty map registers no field-specific handlers, so the body is applied to the loaded
        // job only as updateCustomObject does by default.
        updateCustomObject(Job.class, Collections.emptyMap(), body, job);
        
        // The instance returned by saveJob replaces the local one, so the response shows what the
        // service returned.
        job = instance.saveJob(job);

        return returnSingleJob(exclude, job);
    }
    

    @Override
    public Response createJob(String exclude, JsonCreateMap body) {
        InventoryService instance = getInstance(InventoryService.class);

        // No per-field setters are registered, so this map adds nothing to how createCustomObject
        // reads the body.
        Map<String, BiConsumer<Job, ? extends Object>> configs = new LinkedHashMap<>();
        
        Job job = createCustomObject(Job.class, configs, body);
        
        // Only a missing last sync date is set, to the current time. A date supplied in the body
        // is kept.
        if (job.getLastSyncDate() == null){
            job.setLastSyncDate(new Date());
        }

        job = instance.createJob(job);
        return returnSingleJob(exclude, job);
    }

    /**
     * Read, delete, save and create all go through this helper, so each of them renders the job
     * the same way under the key job with the same Url field.
     */
    private Response returnSingleJob(String exclude, Job job) {
        Map<String,Function<Job, ?>> standardFields = Collections.singletonMap(
                "Url", j -> String.format(URL_TEMPLATE, getProjectName(),
                        j.getJobName(), j.getServerName(), j.getJobType()));
        return returnSingle("job", job, exclude, standardFields);
    }
}
