/*
 * Serves the server side of an application-link grid. It pages the links owned by one job or one
 * security object, and creates a link against an application found by name and an owner found by
 * id. It also updates or deletes single links, and runs bulk deletes and bulk custom-field
 * updates. Every public entry point runs under @Transactional. The owner kind comes from the
 * integer "type" config entry, used as an index into ApplicationLinkType.values(). Bulk work is
 * handed to BulkServiceUtil, whose HTML-formatted per-row log is returned to the caller.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.AbstractBulkBackendService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.ApplicationLink;
import com.sydeto.inventory.model.Job;
import com.sydeto.inventory.model.SecurityObject;
import com.sydeto.itinventory.client.model.UIApplicationLink;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.List;
import java.util.Map;

public class ApplicationLinkBackendService extends AbstractBulkBackendService<ApplicationLink, UIApplicationLink, Object> {

    @Override
    @Transactional
    public Slice<ApplicationLink> pageLoad(int offset, int limit, SortInfo sort, ModelData config)
            throws DispatchException {
        // Sort info is translated through OrderByParser, and the filter argument is null, so no
        // free-text filter is applied to link pages.
        QueryRequest qr = new QueryRequest(offset, limit, OrderByParser.parseCustomField(sort), null);
        InventoryService service = getInstance(InventoryService.class);
        // "type" must be an Integer ordinal within the enum's range. A missing entry throws
        // NullPointerException on unboxing, and an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        UIApplicationLink.ApplicationLinkType type = UIApplicationLink.ApplicationLinkType.values()[(Integer) config.get("type")];

        if (type == UIApplicationLink.ApplicationLinkType.JOB) {
            String jobName = (String) config.get("job-name");
            String jobType = (String) config.get("job-type");
            String serverName = (String) config.get("server-name");

            // job-name is the only key checked. job-type and server-name pass through as they are,
            // possibly null, to form the composite lookup.
            if (jobName != null) {
                Job job = service.findJobByKey(jobName, jobType, serverName);
                return service.findApplicationLinkListByObject(job, qr);
            }
        } else if (type == UIApplicationLink.ApplicationLinkType.SECURITY_OBJECT) {

            String source = (String) config.get("securityobject-source");
            String serverName = (String) config.get("securityobject-servername");
            String id = (String) config.get("securityobject-id");

            // Likewise, only the source is required before the three-part security object lookup.
            if (source != null) {
                SecurityObject securityObject = service.findSecurityObjectByKey(source, serverName, id);
                return service.findApplicationLinkListByObject(securityObject, qr);
            }
        }
        // Reached when the type matches neither branch or the required key is absent, so callers
        // receive null rather than an empty slice.
        return null;
    }

    @Override
    @Transactional
    public ApplicationLink onCreate(RpcMap config, UIApplicationLink model) throws DispatchException {
        InventoryService instance = getInstance(InventoryService.class);
        ApplicationLink applicationLink = new ApplicationLink();
        // The application is resolved by name before the convertor copies the UI fields onto the
        // new entity.
        applicationLink.setApplication(instance.findApplicationByName(model.getApplicationName()));
        convertor.toServer(model, applicationLink, null);

        UIApplicationLink.ApplicationLinkType type = UIApplicationLink.ApplicationLinkType.values()[(Integer) config.get("type")];
        // "id" is the owner's database id and must arrive boxed as a Long; an Integer here fails
        // the cast.
        long objectId = (Long) config.get("id");

        // The ordinal picks which owner reference is set. Any enum constant other than the two
        // handled ones aborts creation with IllegalStateException before anything is persisted.
        switch (type) {
            case JOB:
                final Job job = getInstance(InventoryService.class).findJobById(objectId);
                applicationLink.setJob(job);
                break;
            case SECURITY_OBJECT:
                final SecurityObject so = getInstance(InventoryService.class).findSecurityObjectById(objectId);
                applicationLink.setSecurityObject(so);
                break;
            default:
                throw new IllegalStateException("Unknown type");
        }

        final ApplicationLink link = instance.createApplicationLink(applicationLink);


        return link;
    }

    @Override
    @Transactional
    public void onDelete(RpcMap config, UIApplicationLink model) throws DispatchException {
        InventoryService instance = getInstance(InventoryService.class);
        instance.deleteApplicationLink(model.getId());
    }

    @Override
    @Transactional
    public ApplicationLink onUpdate(RpcMap config, UIApplicationLink model, Map<String, Object> changes) throws DispatchException {
        final InventoryService service = getInstance(InventoryService.class);
        // Loads the persisted link first, so the convertor writes UI values onto the stored entity
        // rather than a fresh one, and then saves it.
        ApplicationLink applicationLink = service.findApplicationLinkById(model.getId());
        getConvertor().toServer(model, applicationLink, null);

        return service.saveApplicationLink(applicationLink);

    }

    /**
     * Operation ids sent from the client to choose a bulk action; the job and security-object
     * variants map to the same underlying work.
     */
    public static final String JOB_APPLICATIONLINK_BULK_CUSTOM_UPDATE = "job-applicationlink-custom-update";
    public static final String JOB_APPLICATIONLINK_BULK_DELETE = "job-applicationlink-delete";
    public static final String SECURITYOBJECT_APPLICATIONLINK_BULK_CUSTOM_UPDATE = "securityobject-applicationlink-custom-update";
    public static final String SECURITYOBJECT_APPLICATIONLINK_BULK_DELETE = "securityobject-applicationlink-delete";

    @Override
    @Transactional
    public String bulkOperation(String operationId, Map<String, Object> config, List<ApplicationLink> list) {
        // Checked in turn with equals; an unknown or null operationId falls through and yields
        // null.
        if (JOB_APPLICATIONLINK_BULK_CUSTOM_UPDATE.equals(operationId)) {
            return jobApplicationLinkCustomUpdate(config, list);
        }
        if (JOB_APPLICATIONLINK_BULK_DELETE.equals(operationId)) {
            return jobApplicationLinkBulkDelete(list);
        }
        if (SECURITYOBJECT_APPLICATIONLINK_BULK_CUSTOM_UPDATE.equals(operationId)) {
            return securityobjectApplicationLinkCustomUpdate(config, list);
        }
        if (SECURITYOBJECT_APPLICATIONLINK_BULK_DELETE.equals(operationId)) {
            return securityobjectApplicationLinkBulkDelete(list);
        }
        return null;
    }

    /**
     * The job implementation already labels each link by whichever owner it has, so the
     * security-object variant only delegates.
     */
    private String securityobjectApplicationLinkCustomUpdate(Map<String, Object> config, List<ApplicationLink> list) {
        return jobApplicationLinkCustomUpdate(config, list);
    }

    private String securityobjectApplicationLinkBulkDelete(List<ApplicationLink> list) {
        return jobApplicationLinkBulkDelete(list);
    }

    private String jobApplicationLinkBulkDelete(List<ApplicationLink> selected) {
        InventoryService service = getInstance(InventoryService.class);
        return BulkServiceUtil.bulkDelete(
                selected,
                appLink -> {
                    // Builds the log label from the job name if a job is set, else from the
                    // security object's server name. With neither, prefix stays null and
                    // concatenation prints "null". Example: job "Backup" with application "CRM"
                    // gives "Job Backup CRM".
                    String prefix = null;
                    if (appLink.getJob()!=null) {
                        prefix = "Job " + appLink.getJob().getJobName();
                    }
                    else if (appLink.getSecurityObject()!=null) {
                        prefix = "SecurityObject"+appLink.getSecurityObject().getServerName();
                    }
                    return prefix + " " + appLink.getApplication().getApplicationName();
                },
                appLink -> service.deleteApplicationLink(appLink.getId())
            );

    }

    /**
     * Each selected link gets the whole config map merged into its custom fields and is saved via
     * saveApplicationLink, with the same owner-based label as bulk delete.
     */
    private String jobApplicationLinkCustomUpdate(Map<String, Object> config, List<ApplicationLink> selected) {
        InventoryService service = getInstance(InventoryService.class);
        return BulkServiceUtil.bulkCustom(
            config,
            selected,
            appLink -> {
                String prefix = null;
                if (appLink.getJob()!=null) {
                    prefix = "Job " + appLink.getJob().getJobName();
                }
                else if (appLink.getSecurityObject()!=null) {
                    prefix = "SecurityObject" + appLink.getSecurityObject().getServerName();
                }
                return prefix + " " + appLink.getApplication().getApplicationName();
            },
            service::saveApplicationLink
        );
    }
}
