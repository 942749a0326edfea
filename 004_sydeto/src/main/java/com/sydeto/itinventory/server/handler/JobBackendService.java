/*
 * Backs jobs with paged and filtered lists, single create, update and delete, id lookup, and six
 * bulk operations chosen by operation id. The bulk operations either act on the jobs themselves
 * (delete, custom field update) or add and remove links from jobs to applications
 * (ApplicationLink) and contacts (ContactLink), built from lambdas passed to BulkServiceUtil. Page
 * loading has two modes: an exact lookup when job name, job type and server name are all given,
 * and a general query in any other case. Services are fetched through getInstance on each call.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.AbstractBulkBackendService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.inventory.api.ContactLinkService;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.ApplicationLink;
import com.sydeto.inventory.model.ContactLink;
import com.sydeto.inventory.model.Job;
import com.sydeto.itinventory.client.model.UIJob;
import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JobBackendService extends AbstractBulkBackendService<Job, UIJob, Object>{
    
    /**
     * Bulk operation ids matched with equals in bulkOperation; each maps to one private helper.
     */
    public static final String JOB_BULK_DELETE = "job-delete";
    
    public static final String JOB_BULK_ADD_APPLICATION = "job-add-application";
    
    public static final String JOB_BULK_DELETE_APPLICATION = "job-delete-application";
    
    public static final String JOB_BULK_CUSTOM_UPDATE = "job-custom";
    
    public static final String JOB_BULK_ADD_CONTACT = "job-add-contact";
    
    public static final String JOB_BULK_DELETE_CONTACT = "job-delete-contact";
    
    @Override
    public Slice<Job> pageLoad(int offset, int limit, SortInfo sort, 
            ModelData config) throws DispatchException {
        InventoryService service = getInstance(InventoryService.class);
        String jobName = (String) config.get("job-name");
        String jobType = (String) config.get("job-type");
        String serverName = (String) config.get("server-name");
        // The exact path runs only when all three keys are non-null. It passes only the limit,
        // ignoring the offset, and the asserts require an ascending ServerName sort, but they are
        // checked only when JVM assertions are enabled.
        if (jobName != null && jobType != null && serverName != null) {
            assert (OrderByParser.parseCustomField(sort).getField().equals("ServerName"));
            assert (OrderByParser.parseCustomField(sort).isAsc());
            return service.getJobList(jobName, jobType, serverName, limit);
        }
        else {
            // The general path forwards the optional "query" text as the filter.
            String filter = (String) config.get("query");
            
            QueryRequest request = new QueryRequest(offset,limit,OrderByParser.parseCustomField(sort),
                    filter, new String[]{"contact"});
            // When the grid sorts by the custom ServerName field, JobType and then JobName are
            // added as ascending tiebreakers. Example: two jobs of type "batch" on the same server
            // then come out ordered by job name.
            if ("custom-ServerName".equals(sort.getSortField())) {
                request.addOrderBy(OrderBy.customByAsc("JobType"));
                request.addOrderBy(OrderBy.customByAsc("JobName"));
            } 
            return service.getJobList(request);
        }
    }

    @Override
    public Job onCreate(RpcMap config, UIJob model) throws DispatchException {
        Job job = new Job();
        getConvertor().toServer(model, job, null);
        InventoryService service = getInstance(InventoryService.class);
        return service.createJob(job);
    }

    @Override
    public void onDelete(RpcMap config, UIJob model) throws DispatchException {
        InventoryService service = getInstance(InventoryService.class);
        service.deleteJob(model.getId());
    }

    @Override
    @Transactional
    public Job onUpdate(RpcMap config, UIJob model,
            Map<String, Object> changes) throws DispatchException {
        InventoryService service = getInstance(InventoryService.class);
        // As with installations, the stored job is loaded first and the client fields are copied
        // onto it before saving.
        Job job = service.findJobById(model.getId());
        getConvertor().toServer(model, job, null);
        return service.saveJob(job);
    }

    @Override
    @Transactional
    public String bulkOperation(String operationId, Map<String, Object> config,
            List<Job> selection) {
        if (JOB_BULK_DELETE.equals(operationId)) {
            return jobBulkDelete(selection);
        }
        else if (JOB_BULK_ADD_APPLICATION.equals(operationId)) {
            return jobBulkAddApplication(config, selection);
        } else if (JOB_BULK_DELETE_APPLICATION.equals(operationId)) {
            return jobBulkDeleteApplication(config, selection);
        } else if (JOB_BULK_CUSTOM_UPDATE.equals(operationId)) {
            return jobBulkCustom(config, selection);
        } else if (JOB_BULK_ADD_CONTACT.equals(operationId)) {
            return jobBulkAddContact(config, selection);
        } else if (JOB_BULK_DELETE_CONTACT.equals(operationId)) {
            return jobBulkDeleteContact(config, selection);
        }
        // Any unrecognised operation id returns null.
        return null;
    }

    private String jobBulkDeleteContact(Map<String, Object> config, List<Job> selection) {
        ContactLinkService service = getInstance(ContactLinkService.class);
        // The helper gets every ContactLink whose class filter is Job, getters that map a link to
        // its job and its contact, and a callback that deletes a link by id.
        return BulkServiceUtil.bulkDeleteRelation(config, selection,
                job -> "Job " + job.getJobName(), 
                () -> service.findAllByClass(Job.class, null), 
                ContactLink::getJob, ContactLink::getContact,
                contactLink  -> service.deleteContactLink(contactLink.getId()));
    }

    private String jobBulkAddContact(Map<String, Object> config, List<Job> selection) {
        ContactLinkService service = getInstance(ContactLinkService.class);
        // The add-contact config is nested: key "0" holds the main relation config passed to
        // BulkServiceUtil, and key "1" holds optional custom data, such as ContactRole, for the
        // new links.
        Map<String, Object> mainConfig = (Map<String, Object>) config.get("0");
        Map<String, Object> customConfig = (Map<String, Object>) config.get("1");
        return BulkServiceUtil.bulkAddRelation(mainConfig, selection,
                job -> "Job " + job.getJobName(), 
                () -> service.findAllByClass(Job.class, null), 
                ContactLink::getJob, ContactLink::getContact, 
                cl -> Objects.equals(cl.getCustomData("ContactRole"),
                        customConfig == null ? null : customConfig.get("ContactRole")), 
                (job, contactId) -> {
            // Each new link joins the looked-up contact to the job, takes every entry of the
            // custom config into its custom map, and is saved with mergeContactLink.
            ContactLink contactLinkLink = new ContactLink();
            contactLinkLink.setContact(service.findContactById(contactId));
            contactLinkLink.setJob(job);
            if (customConfig != null) {
                contactLinkLink.getCustomMap().putAll(customConfig);
            }
            service.mergeContactLink(contactLinkLink);
        });
    }

    private String jobBulkCustom(Map<String, Object> config, List<Job> selection) {
        InventoryService service = getInstance(InventoryService.class);

        // Jobs are described by their name alone and saved through saveJob.
        return BulkServiceUtil.bulkCustom(config, selection, 
                Job::getJobName, service::saveJob);
    }

    private String jobBulkDeleteApplication(Map<String, Object> config, List<Job> selection) {
        InventoryService service = getInstance(InventoryService.class);
        // The last lambda receives an ApplicationLink despite its parameter name and deletes that
        // link by id.
        return BulkServiceUtil.bulkDeleteRelation(config, selection,
                job -> "Applications for " + job.getJobName(), 
                () -> service.findApplicationLinkListByObjectClass(Job.class),
                ApplicationLink::getJob, ApplicationLink::getApplication,
                job -> service.deleteApplicationLink(job.getId())); 
    }

    private String jobBulkAddApplication(Map<String, Object> config, List<Job> selection) {
        InventoryService service = getInstance(InventoryService.class);
        // For each relation to add, the callback gets the job and an application id, looks up the
        // application, and creates an ApplicationLink joining the two.
        return BulkServiceUtil.bulkAddRelation(config, selection,
                job -> "Applications for " + job.getJobName(),
                () -> service.findApplicationLinkListByObjectClass(Job.class), 
                ApplicationLink::getJob, ApplicationLink::getApplication, 
                (job, applicationId) -> {
                    ApplicationLink appLink = new ApplicationLink();
                    appLink.setApplication(service.findApplicationById(applicationId));
                    appLink.setJob(job);
                    service.createApplicationLink(appLink);
                }); 
    }

    private String jobBulkDelete(List<Job> selection) {
        InventoryService service = getInstance(InventoryService.class);
        // Each job is described by its name and deleted by id.
        return BulkServiceUtil.bulkDelete(selection, 
                                          Job::getJobName, 
                                          job -> service.deleteJob(job.getId()));
    }
    
    @Override
    public Job findEntityById(long id) {
        InventoryService service = getInstance(InventoryService.class);
        return service.findJobById(id);
    }
}
