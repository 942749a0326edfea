/*
 * Serves the application grid and carries out application edits for the bulk adapter configured in
 * ApplicationBackendHandler. pageLoad returns a page of Application entities, the onCreate,
 * onUpdate and onDelete callbacks write single records, and bulkOperation routes a named operation
 * over the selected applications to a private helper. Each helper hands BulkServiceUtil a label
 * builder, a supplier of the existing links, getters for the application side and the other side
 * of a link, and the create or delete action to run. The class keeps no fields of its own: it
 * fetches InventoryService or ContactLinkService through getInstance on every call.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.AbstractBulkBackendService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.inventory.api.ContactLinkService;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.Application;
import com.sydeto.inventory.model.ContactLink;
import com.sydeto.inventory.model.DatabaseUsage;
import com.sydeto.inventory.model.Installation;
import com.sydeto.itinventory.client.model.UIApplication;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ApplicationBackendService extends AbstractBulkBackendService<Application, UIApplication, Object> {
    
    /**
     * These are the operation ids sent by the client. bulkOperation compares against exactly these
     * strings, so the values must match the caller exactly, prefixes included.
     */
    public static final String APPLICATION_BULK_CUSTOM_UPDATE        = "app-custom";
    public static final String APPLICATION_BULK_DELETE               = "app-delete";
    public static final String APPLICATION_BULK_ADD_DBUSAGE          = "app-add-dbusage";
    public static final String APPLICATION_BULK_DELETE_DBUSAGE       = "db-delete-dbusage";
    public static final String APPLICATION_BULK_ADD_CONTACT          = "app-add-contact";
    public static final String APPLICATION_BULK_DELETE_CONTACT       = "db-delete-contact";
    public static final String APPLICATION_BULK_ADD_INSTALLATION     = "app-add-installation";
    public static final String APPLICATION_BULK_DELETE_INSTALLATION  = "db-delete-installation";
    
    /**
     * Works in two modes. With a name in config, it returns up to limit applications for that name
     * and ignores offset; for example, name mail with limit 20 gives getApplicationList(mail, 20).
     * Otherwise it builds a QueryRequest from the offset, limit, parsed sort, free-text query and
     * the single extra entry contact.
     */
    @Override
    @Transactional
    public Slice<Application> pageLoad(int offset, int limit, SortInfo sortInfo, ModelData config) {
        InventoryService service = getInstance(InventoryService.class);
        String name = (String) config.get("name");
        if (name != null) {
            // These checks run only when assertions are enabled. They require the sort to be
            // ApplicationName ascending, since the name lookup takes no sort argument of its own.
            assert (OrderByParser.parseCustomField(sortInfo).getField().equals("ApplicationName"));
            assert (OrderByParser.parseCustomField(sortInfo).isAsc());
            return service.getApplicationList(name,limit);
        } else {
            // A missing query key passes null into the QueryRequest.
            String query = config.get("query");
            QueryRequest queryRequest = new QueryRequest(offset, limit, OrderByParser.parseCustomField(sortInfo),
                    query, new String[] { "contact" });
            return service.getApplicationList(queryRequest);
        }
    }

    /**
     * Only the custom map is copied onto the new entity before createApplication; unlike onUpdate,
     * the convertor is not used here.
     */
    @Override
    public Application onCreate(RpcMap config, UIApplication model) {
        Application application = new Application();
        application.setCustomMap(model.getCustomMap());
        InventoryService service = getInstance(InventoryService.class);
        return service.createApplication(application);
    }

    /**
     * Deletes by the model's id alone; the rest of the model is not read.
     */
    @Override
    @Transactional
    public void onDelete(RpcMap config, UIApplication model) {
        InventoryService service = getInstance(InventoryService.class);
        service.deleteApplication(model.getId());
    }

    /**
     * Loads the stored entity first and lets the convertor overwrite it from the model, so fields
     * the convertor leaves untouched keep their stored values. The changes map is not consulted.
     */
    @Override
    @Transactional
    public Application onUpdate(RpcMap config, UIApplication model, Map<String, Object> changes) {
        InventoryService service = getInstance(InventoryService.class);
        Application application = service.findApplicationById(model.getId());
        convertor.toServer(model, application, null);
        return service.updateApplication(application);
    }

    /**
     * Routes by exact id. Each constant is the receiver of equals, so a null or unknown
     * operationId matches nothing and the method returns null. The Guice transaction opened here
     * covers whichever helper runs, so all writes of one bulk operation share it.
     */
    @Override
    @Transactional
    public String bulkOperation(String operationId, Map<String, Object> config, List<Application> selected) {

        if (APPLICATION_BULK_DELETE.equals(operationId)) {
            return applicationBulkDelete(selected);
        }
        
        if (APPLICATION_BULK_ADD_DBUSAGE.equals(operationId)) {
            return applicationBulkAddDbUsage(config, selected);
        }
        
        if (APPLICATION_BULK_DELETE_DBUSAGE.equals(operationId)) {
            return applicationBulkDeleteDbUsage(config, selected);
        }
        
        if (APPLICATION_BULK_CUSTOM_UPDATE.equals(operationId)) {
            return applicationBulkCustom(config, selected);
        }
        
        if (APPLICATION_BULK_ADD_CONTACT.equals(operationId)) {
            return applicationBulkAddContact(config, selected);
        }

        if (APPLICATION_BULK_DELETE_CONTACT.equals(operationId)) {
            return applicationBulkDeleteContact(config, selected);
        }

        if (APPLICATION_BULK_ADD_INSTALLATION.equals(operationId)) {
            return applicationBulkAddInstallation(config, selected);
        }

        if (APPLICATION_BULK_DELETE_INSTALLATION.equals(operationId)) {
            return applicationBulkDeleteInstallation(config, selected);
        }
        
        return null;
    }

    /**
     * The supplier returns Installation records, whose application is the owning side and whose
     * server is the other side. Each one deleted is removed by id through
     * deleteApplicationInstance.
     */
    private String applicationBulkDeleteInstallation(Map<String, Object> config, List<Application> selected) {
        InventoryService service = getInstance(InventoryService.class);
        return BulkServiceUtil.bulkDeleteRelation(
                config,
                selected,
                appl -> "Applications for " + appl.getApplicationName(),
                service::getInstallationList,
                Installation::getApplication,
                Installation::getServer,
                installation -> service.deleteApplicationInstance(installation.getId())
        );
    }

    /**
     * The create action gets an application and a server id, looks up the server, links the two in
     * a new Installation and saves it.
     */
    private String applicationBulkAddInstallation(Map<String, Object> config, List<Application> selected) {
        InventoryService service = getInstance(InventoryService.class);
        return BulkServiceUtil.bulkAddRelation(
                config,
                selected,
                appl -> "Applications for " + appl.getApplicationName(),
                service::getInstallationList,
                Installation::getApplication,
                Installation::getServer,
                (application, serverId) -> {
                    Installation installation = new Installation();
                    installation.setServer(service.findServerById(serverId));
                    installation.setApplication(application);
                    service.saveApplicationInstance(installation);
                }
        );
    }

    /**
     * Contact links are read with findAllByClass for the Application class. Each link's contact is
     * the other side, and deletion goes through deleteContactLink by id.
     */
    private String applicationBulkDeleteContact(Map<String, Object> config, List<Application> selected) {
        ContactLinkService service = getInstance(ContactLinkService.class);
        return BulkServiceUtil.bulkDeleteRelation(
                config,
                selected,
                appl -> "Applications for " + appl.getApplicationName(),
                () -> service.findAllByClass(Application.class, null),
                ContactLink::getApplication,
                ContactLink::getContact,
                cl -> service.deleteContactLink(cl.getId())
        );
    }
    
    private String applicationBulkAddContact(Map<String, Object> config, List<Application> selected) {
        ContactLinkService service = getInstance(ContactLinkService.class);
        // The config holds two nested maps, and the casts are unchecked. Key 0 goes to the shared
        // routine as its config, and key 1 holds custom values such as ContactRole. Key 1 may be
        // absent, which the code treats as no custom values.
        Map<String, Object> mainConfig = (Map<String, Object>) config.get("0");
        Map<String, Object> customConfig = (Map<String, Object>) config.get("1");
        return BulkServiceUtil.bulkAddRelation(
                mainConfig,
                selected,
                appl -> "Applications for " + appl.getApplicationName(),
                () -> service.findAllByClass(Application.class, null),
                ContactLink::getApplication,
                ContactLink::getContact,
                // an existing link counts as the same only if its contact role matches
                cl -> Objects.equals(cl.getCustomData("ContactRole"),
                        customConfig == null ? null : customConfig.get("ContactRole")),
                (appl, contactId) -> {
                    // With customConfig {ContactRole: Owner}, the new link gets ContactRole Owner,
                    // plus any other entries from that map, before mergeContactLink stores it.
                    ContactLink contactLinkLink = new ContactLink();
                    contactLinkLink.setContact(service.findContactById(contactId));
                    contactLinkLink.setApplication(appl);
                    if (customConfig != null) {
                        contactLinkLink.getCustomMap().putAll(customConfig);
                    }
                    service.mergeContactLink(contactLinkLink);
                }
        );
    }

    /**
     * Reads every database usage, with the application and the database as its two sides, and
     * deletes through deleteDbUsage by id.
     */
    private String applicationBulkDeleteDbUsage(Map<String, Object> config, List<Application> selected) {
        InventoryService service = getInstance(InventoryService.class);
        return BulkServiceUtil.bulkDeleteRelation(
                config,
                selected,
                appl -> "Applications for " + appl.getApplicationName(),
                service::getDBUsageList,
                DatabaseUsage::getApplication,
                DatabaseUsage::getDatabase,
                dbUsage -> service.deleteDbUsage(dbUsage.getId())
        );
    }
    
    private String applicationBulkAddDbUsage(Map<String, Object> config, List<Application> selected) {
        InventoryService service = getInstance(InventoryService.class);
        return BulkServiceUtil.bulkAddRelation(
                config,
                selected,
                appl -> "Applications for " + appl.getApplicationName(),
                service::getDBUsageList,
                DatabaseUsage::getApplication,
                DatabaseUsage::getDatabase,
                (appl, applicationId) -> {
                    // The id handed to this action is looked up with findDatabaseById, so each new
                    // DatabaseUsage joins the application to that database.
                    DatabaseUsage appLink = new DatabaseUsage();
                    appLink.setDatabase(service.findDatabaseById(applicationId));
                    appLink.setApplication(appl);
                    service.createDbUsage(appLink);
                }
        );
    }

    /**
     * Hands the config and the selection to bulkCustom, with getApplicationName to name each
     * application and updateApplication to save it.
     */
    private String applicationBulkCustom(Map<String, Object> config, List<Application> selected) {
        InventoryService service = getInstance(InventoryService.class);
        return BulkServiceUtil.bulkCustom(config, selected, Application::getApplicationName, service::updateApplication);
    }

    /**
     * Passes deleteApplication by id as the per-application action and getApplicationName as its
     * label.
     */
    private String applicationBulkDelete(List<Application> selected) {
        InventoryService service = getInstance(InventoryService.class);
        return BulkServiceUtil.bulkDelete(selected,
                Application::getApplicationName,
                application -> service.deleteApplication(application.getId()));
    }

    /**
     * Plain lookup by id through InventoryService; what it returns for an unknown id depends on
     * findApplicationById.
     */
    @Override 
    public Application findEntityById(long id) {
        InventoryService service = getInstance(InventoryService.class);
        return service.findApplicationById(id);
    }
}
