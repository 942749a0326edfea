/*
 * Serves grid paging, single-row create, update and delete, and named bulk operations for links
 * between contacts and inventory objects: applications, databases, servers and jobs. Services are
 * fetched through getInstance on each call, and every overridden method runs under @Transactional.
 * pageLoad picks a finder from whichever name key the request config carries, while onCreate
 * attaches the new link to one parent chosen by a type ordinal and an id from the config.
 * bulkOperation maps six operation ids onto two shared routines, one deleting and one merging the
 * selected links, and both hand BulkServiceUtil a label function and a per-item action.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.AbstractBulkBackendService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.inventory.api.ContactLinkService;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.ContactLink;
import com.sydeto.itinventory.client.model.UIContactLink;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.List;
import java.util.Map;

public class ContactLinkBackendService extends
        AbstractBulkBackendService<ContactLink, UIContactLink, Object> {
    
    /**
     * Operation ids matched by equals in bulkOperation; the job, application and server pairs
     * reach the same two routines, so the prefix does not change what is done.
     */
    public static final String JOB_CONTACTLINK_BULK_CUSTOM_UPDATE = "job-contactlink-custom-update";
    public static final String JOB_CONTACTLINK_BULK_DELETE        = "job-contactlink-delete";
    public static final String APPLICATION_CONTACTLINK_BULK_CUSTOM_UPDATE = "app-contactlink-custom-update";
    public static final String APPLICATION_CONTACTLINK_BULK_DELETE        = "app-contactlink-delete";
    public static final String SERVER_CONTACTLINK_BULK_CUSTOM_UPDATE = "server-contactlink-custom-update";
    public static final String SERVER_CONTACTLINK_BULK_DELETE        = "server-contactlink-delete";
    
    @Override
    @Transactional
    public Slice<ContactLink> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        // Sort info is converted by OrderByParser and the filter is null, so each finder gets
        // offset, limit and order with no text query.
        QueryRequest qr = new QueryRequest(offset, limit,OrderByParser.parseCustomField(sort), null);
        ContactLinkService service = getInstance(ContactLinkService.class);
        String appName = (String) config.get("app-name");
        String serverName = (String) config.get("server-name");
        String jobName = (String) config.get("job-name");

        // Keys are tried in a fixed priority: app-name first, then job-name, then server-name. A
        // config holding both app-name and server-name therefore lists the application's links,
        // and with none of the three present the method returns null.
        if (appName != null) {
            return service.findContactLinksByApplicationName(appName, qr);
        } else if (jobName != null) {
            String jobType = (String) config.get("job-type");
            // server-name is read again and passed with job-type to the job finder; either may be
            // null when the config lacks that key.
            serverName = (String) config.get("server-name");
            return service.findContactLinksByJobName(jobName, jobType, serverName, qr);
        } else if (serverName != null) {
            return service.findContactLinksByServerName(serverName, qr);
        }
        return null;
    }

    @Override
    @Transactional
    public ContactLink onCreate(RpcMap config, UIContactLink model) throws DispatchException {
        ContactLinkService instance = getInstance(ContactLinkService.class);
        ContactLink contactLink = new ContactLink();
        // The contact is looked up by the model's contact name and set first, then the convertor
        // copies the UI fields into the new entity.
        contactLink.setContact(instance.findContactByName(model.getContactName()));
        convertor.toServer(model, contactLink, null);
        
        // The type key is an ordinal into ContactLinkType.values(), so an ordinal of 2 picks the
        // third constant and reordering the enum changes which parent is attached. An out-of-range
        // value throws ArrayIndexOutOfBoundsException, and a missing key throws
        // NullPointerException on unboxing.
        UIContactLink.ContactLinkType type = UIContactLink.ContactLinkType.values()[(Integer) config.get("type")];
        long objectId = (Long)config.get("id");
        
        
        // One parent field is set to match the type; any constant without a case reaches the
        // default branch and throws.
        switch(type){
            case  APPLICATION: 
                contactLink.setApplication(getInstance(InventoryService.class)
                           .findApplicationById(objectId));
                break;
            case DATABSE:
                contactLink.setDatabase(getInstance(InventoryService.class)
                       .findDatabaseById(objectId));
                break;
            case SERVER:
                contactLink.setServer(getInstance(InventoryService.class)
                        .findServerById(objectId));
                break;
            case JOB:
                contactLink.setJob(getInstance(InventoryService.class)
                        .findJobById(objectId));
                break;
            default:
                throw new IllegalStateException("Unknown type");
        }
        ContactLink link = instance.persistContactLink(contactLink);
        return link;
    }

    @Override
    @Transactional
    public void onDelete(RpcMap config, UIContactLink model) throws DispatchException {
        ContactLinkService instance = getInstance(ContactLinkService.class);
        // Removal goes by the model id alone.
        instance.deleteContactLink(model.getId());
    }

    @Override
    @Transactional
    public ContactLink onUpdate(RpcMap config, UIContactLink model, Map<String, Object> changes) throws DispatchException {
        ContactLinkService service = getInstance(ContactLinkService.class);
        // The stored link is loaded by id and the UI values are copied onto it; mergeContactLink
        // then writes it back and supplies the entity returned.
        ContactLink contactLink = service.findContactLinkById(model.getId());
        getConvertor().toServer(model, contactLink, null) ;
        return service.mergeContactLink(contactLink);
    }

    @Override
    @Transactional
    public String bulkOperation(String operationId, Map<String, Object> config, List<ContactLink> selected) {
        // Ids are compared in turn, and an id matching none of the six constants returns null.
        if (JOB_CONTACTLINK_BULK_CUSTOM_UPDATE.equals(operationId)){
            return jobContactLinkCustomUpdate(config, selected);
        }
        if (JOB_CONTACTLINK_BULK_DELETE.equals(operationId)){
            return jobContactLinkBulkDelete(selected);
        }
        if (APPLICATION_CONTACTLINK_BULK_CUSTOM_UPDATE.equals(operationId)){
            return applicationContactLinkCustomUpdate(config, selected);
        }
        if (APPLICATION_CONTACTLINK_BULK_DELETE.equals(operationId)){
            return applicationContactLinkBulkDelete(selected);
        }
        if (SERVER_CONTACTLINK_BULK_CUSTOM_UPDATE.equals(operationId)){
            return serverContactLinkCustomUpdate(config, selected);
        }
        if (SERVER_CONTACTLINK_BULK_DELETE.equals(operationId)){
            return serverContactLinkBulkDelete(selected);
        }
        return null;
    }

    /**
     * The server and application variants below delegate to the job routines.
     */
    private String serverContactLinkBulkDelete(List<ContactLink> selected) {
        return jobContactLinkBulkDelete(selected);
    }

    private String serverContactLinkCustomUpdate(Map<String, Object> config, List<ContactLink> selected) {
        return jobContactLinkCustomUpdate(config, selected);
    }

    private String applicationContactLinkBulkDelete(List<ContactLink> selected) {
        return jobContactLinkBulkDelete(selected);
    }

    private String applicationContactLinkCustomUpdate(Map<String, Object> config, List<ContactLink> selected) {
        return jobContactLinkCustomUpdate(config, selected);
    }

    /**
     * Deletes each selected link by id through BulkServiceUtil. The label names the parent by
     * checking job, application, database and server in that order, then appends the contact name;
     * for example, a link with job name J1 and contact name C1 gives "Job J1 C1".
     */
    private String jobContactLinkBulkDelete(List<ContactLink> selected) {

        ContactLinkService service = getInstance(ContactLinkService.class);
        return BulkServiceUtil.bulkDelete(selected,
                contactLink -> {
                    String prefix = null;
                    if (contactLink.getJob()!=null) {
                        prefix = "Job "+contactLink.getJob().getJobName();
                    } else if (contactLink.getApplication()!=null) {
                        prefix = "Application "+contactLink.getApplication().getApplicationName();
                    } else if (contactLink.getDatabase()!=null) {
                        prefix = "Database "+contactLink.getDatabase().getDatabaseName();
                    } else if (contactLink.getServer()!=null) {
                        prefix = "Server "+contactLink.getServer().getServerName();
                    }
                    return prefix + " " + contactLink.getContact().getContactName();

                }, contactLink -> {
                    service.deleteContactLink(contactLink.getId());                        
        });
    }

    /**
     * Applies the bulk custom update from config to each selected link and saves each one with
     * mergeContactLink; labels are built in the same order as in the delete routine.
     */
    private String jobContactLinkCustomUpdate(Map<String, Object> config, List<ContactLink> selected) {
        ContactLinkService service = getInstance(ContactLinkService.class);
        return BulkServiceUtil.bulkCustom(config, selected,
                contactLink -> {
                    String prefix = null;
                    if (contactLink.getJob()!=null) {
                        prefix = "Job "+contactLink.getJob().getJobName();
                    } else if (contactLink.getApplication()!=null) {
                        prefix = "Application "+contactLink.getApplication().getApplicationName();
                    } else if (contactLink.getDatabase()!=null) {
                        prefix = "Database "+contactLink.getDatabase().getDatabaseName();
                    } else if (contactLink.getServer()!=null) {
                        prefix = "Server "+contactLink.getServer().getServerName();
                    }
                    return prefix + " " + contactLink.getContact().getContactName();
                    
                }, service::mergeContactLink);
    }
}
