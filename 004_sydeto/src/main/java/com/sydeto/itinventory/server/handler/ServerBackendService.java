/*
 * Serves paged loading, single create, update and delete, and six named bulk operations for
 * servers. pageLoad either looks servers up by name or builds a filtered QueryRequest. Create and
 * update copy the UI model onto an entity through the inherited convertor before saving.
 * bulkOperation maps an operation id to a private helper: installation helpers work through
 * InventoryService and contact helpers through ContactLinkService, and each passes label,
 * link-source and action callbacks to BulkServiceUtil.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.AbstractBulkBackendService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.inventory.api.ContactLinkService;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.ContactLink;
import com.sydeto.inventory.model.Installation;
import com.sydeto.inventory.model.Server;
import com.sydeto.itinventory.client.model.UIServer;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ServerBackendService extends AbstractBulkBackendService<Server, UIServer, Object> {

    /**
     * Operation id strings compared in bulkOperation; they must match the string the client sends
     * exactly.
     */
    public static final String SERVER_BULK_CUSTOM_UPDATE       = "server-custom";

    public static final String SERVER_BULK_DELETE            = "server-delete";
        
    public static final String SERVER_BULK_ADD_INSTALLATION  = "server-add-installation";
    public static final String SERVER_BULK_DELETE_INSTALLATION = "server-delete-installation";

    public static final String SERVER_BULK_ADD_CONTACT         = "server-add-contact";
    public static final String SERVER_BULK_DELETE_CONTACT      = "server-delete-contact";

    @Override
    @SuppressWarnings("rawtypes")
    public Slice<Server> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        InventoryService service = getInstance(InventoryService.class);

        // A non-null name switches to the name lookup, which takes only the limit and ignores both
        // the offset and the filter.
        String name = (String) config.get("name");
        if (name!=null) {
            // lookup by server name, sorted ascending by server name
            assert OrderByParser.parseCustomField(sort).getField().equals("ServerName");
            assert OrderByParser.parseCustomField(sort).isAsc();
            return service.getServerList(name, limit);
        } else {
            String filter = (String) config.get("query");

            // The filter comes from the "query" entry and may be null. An extra array holding
            // "contact" is passed as the request's fourth argument.
            QueryRequest request = new QueryRequest(offset, limit, 
                    OrderByParser.parseCustomField(sort), 
                    filter,
                    new String[]{"contact"});
            return service.getServerList(request);
        }
    }

    @Override
    public Server onCreate(RpcMap config, UIServer model) throws DispatchException {
        // A new Server is filled from the UI model and persisted by createServer, and the result
        // of createServer is returned.
        Server server = new Server();
        getConvertor().toServer(model, server, null);
        InventoryService service = getInstance(InventoryService.class);
        return service.createServer(server);
    }

    @Override
    public void onDelete(RpcMap config, UIServer model) throws DispatchException {
        InventoryService service = getInstance(InventoryService.class);
        service.deleteServer(model.getId());
    }

    @Override
    @Transactional
    public Server onUpdate(RpcMap config, UIServer model, Map<String, Object> changes) throws DispatchException {
        InventoryService service = getInstance(InventoryService.class);
        // Loads the stored server so the convertor writes onto it, then saveServer persists it,
        // all within the one @Transactional call.
        Server server = service.findServerById(model.getId());
        getConvertor().toServer(model, server, null);
        return service.saveServer(server);
    }

    @Override
    @Transactional
    public String bulkOperation(String operationId, Map<String, Object> config, List<Server> selected) {
        // Checks the six ids in turn. An unknown id returns null, and the chosen helper runs
        // inside this method's transaction.
        if (SERVER_BULK_DELETE.equals(operationId)) {
            return serverBulkDelete(selected);
        }
        if (SERVER_BULK_CUSTOM_UPDATE.equals(operationId)) {
            return serverBulkCustom(config, selected);
        }
        if (SERVER_BULK_ADD_CONTACT.equals(operationId)) {
            return serverBulkAddContact(config, selected);
        }
        if (SERVER_BULK_DELETE_CONTACT.equals(operationId)) {
            return serverBulkDeleteContact(config, selected);
        }
        if (SERVER_BULK_ADD_INSTALLATION.equals(operationId)) {
            return serverBulkAddInstallation(config, selected);
        }
        if (SERVER_BULK_DELETE_INSTALLATION.equals(operationId)) {
            return serverBulkDeleteInstallation(config, selected);
        }
        return null;
    }

    private String serverBulkDeleteInstallation(Map<String, Object> config, List<Server> selected) {
        InventoryService service = getInstance( InventoryService.class);
        // Here the relations are Installation rows. The supplier yields all installations, the
        // accessors read each installation's server and application, and the callback deletes an
        // installation by its id.
        return BulkServiceUtil.bulkDeleteRelation(config, selected,
            server -> "Server "+server.getServerName(),
            () -> service.getInstallationList(),
            Installation::getServer, Installation::getApplication,
            inst -> service.deleteApplicationInstance(inst.getId()));
    }

    private String serverBulkAddInstallation(Map<String, Object> config, List<Server> selected) {
        InventoryService service = getInstance( InventoryService.class);
        // For a server and an application id, the callback creates an Installation that ties them
        // together and saves it through saveApplicationInstance.
        return BulkServiceUtil.bulkAddRelation(config, selected,
            server -> "Server "+server.getServerName(),
            () -> service.getInstallationList(),
            Installation::getServer, Installation::getApplication,
            (server, applicationId) -> {
                Installation installation = new Installation();
                installation.setServer(server);
                installation.setApplication(service.findApplicationById(applicationId));
                service.saveApplicationInstance(installation);
            });
    }

    private String serverBulkDeleteContact(Map<String, Object> config, List<Server> selected) {
        ContactLinkService service = getInstance( ContactLinkService.class);
        // Contact links are fetched for the Server class with a null second argument, and a link
        // is removed by its id through deleteContactLink.
        return BulkServiceUtil.bulkDeleteRelation(config, selected,
            server -> "Server "+server.getServerName(),
            () -> service.findAllByClass(Server.class, null),
            ContactLink::getServer, ContactLink::getContact,
            contactLink -> service.deleteContactLink(contactLink.getId()));
    }

    private String serverBulkAddContact(Map<String, Object> config, List<Server> selected) {
        ContactLinkService service = getInstance( ContactLinkService.class);
        // The config arrives split into two nested maps. Key "0" holds the settings passed to
        // bulkAddRelation, and key "1" holds custom fields such as ContactRole and may be absent.
        Map<String, Object> mainConfig = (Map<String, Object>) config.get("0");
        Map<String, Object> customConfig = (Map<String, Object>) config.get("1");
        return BulkServiceUtil.bulkAddRelation(mainConfig, selected,
            server -> "Server "+server.getServerName(),
            () -> service.findAllByClass(Server.class, null),
            ContactLink::getServer, ContactLink::getContact,
            cl -> Objects.equals(cl.getCustomData("ContactRole"),
                    customConfig == null ? null : customConfig.get("ContactRole")),
            (server, contactId) -> {
                // Builds the new link from the resolved contact and the server, copies every
                // custom field, ContactRole included, into its custom map, and then merges it.
                ContactLink contactLinkLink = new ContactLink();
                contactLinkLink.setContact(service.findContactById(contactId));
                contactLinkLink.setServer(server);
                if (customConfig!=null) {
                    contactLinkLink.getCustomMap().putAll(customConfig);
                }
                service.mergeContactLink(contactLinkLink);
            });
    }

    private String serverBulkCustom(Map<String, Object> config, List<Server> selected) {
        InventoryService service = getInstance( InventoryService.class);
        // Each server is labelled by its server name and written back through saveServer.
        return BulkServiceUtil.bulkCustom(config,selected,Server::getServerName, service::saveServer);
    }

    private String serverBulkDelete(List<Server> selected) {
        InventoryService service = getInstance( InventoryService.class);
        // Each server is labelled by its name and deleted by its id through deleteServer.
        return BulkServiceUtil.bulkDelete(selected, 
            Server::getServerName, 
            server -> service.deleteServer(server.getId()));
    }

    @Override
    public Server findEntityById(long id) {
        InventoryService service = getInstance( InventoryService.class);
        return service.findServerById(id);
    }

}
