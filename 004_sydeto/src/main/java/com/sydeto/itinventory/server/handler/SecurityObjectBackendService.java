/*
 * Serves paged loading, single create, update and delete, and named bulk operations for security
 * objects, using the inherited convertor to move data between the UI model and the stored entity.
 * pageLoad chooses between a direct key lookup and a filtered query. onCreate and onUpdate both
 * run the convertor's toServer before they persist. bulkOperation maps an operation id string to
 * one private helper, and each helper gets InventoryService and passes per-item callbacks to
 * BulkServiceUtil.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.AbstractBulkBackendService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.ApplicationLink;
import com.sydeto.inventory.model.SecurityObject;
import com.sydeto.itinventory.client.model.UISecurityObject;
import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.List;
import java.util.Map;

public class SecurityObjectBackendService extends AbstractBulkBackendService<SecurityObject, UISecurityObject, Object> {

    /**
     * Operation ids that bulkOperation compares with equals; the client must send one of these
     * strings exactly, or bulkOperation returns null.
     */
    public static final String SECURITYOBJECT_BULK_CUSTOM_UPDATE       = "securityobject-custom";

    public static final String SECURITYOBJECT_BULK_DELETE            = "securityobject-delete";

    public static final String SECURITYOBJECT_BULK_ADD_APPLINK         = "securityobject-add-applink";
    public static final String SECURITYOBJECT_BULK_DELETE_APPLINK      = "securityobject-delete-applink";

    @Override
    @SuppressWarnings("rawtypes")
    public Slice<SecurityObject> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        InventoryService service = getInstance(InventoryService.class);

        // The three key parts are read from the config map. The direct lookup runs only when all
        // three are non-null; a partial key is ignored and the generic query path is used instead.
        String source = (String) config.get("securityobject-source");
        String serverName = (String) config.get("securityobject-servername");
        String id = (String) config.get("securityobject-id");

        if (source!=null && serverName!=null && id!=null) {
            // lookup by source, server name and id, sorted ascending by source
            assert OrderByParser.parseCustomField(sort).getField().equals("Source");
            assert OrderByParser.parseCustomField(sort).isAsc();
            return service.getSecurityObjectList(source,serverName,id,limit);
        } else {
            String filter = (String) config.get("query");

            QueryRequest request = new QueryRequest(offset, limit, 
                    OrderByParser.parseCustomField(sort), 
                    filter);
            // When the primary sort is the custom Source column, ServerName and then Id are added
            // ascending as tie-breakers. For example, two rows with the same source are ordered by
            // server name, and then by id.
            if ("custom-Source".equals(sort.getSortField())) {
                request.addOrderBy(OrderBy.customByAsc("ServerName"));
                request.addOrderBy(OrderBy.customByAsc("Id"));
            }
            return service.getSecurityObjectList(request);
            }
    }

    @Override
    public SecurityObject onCreate(RpcMap config, UISecurityObject model) throws DispatchException {
        // A new entity is filled from the UI model by the convertor, and the entity returned by
        // createSecurityObject is the result.
        SecurityObject so = new SecurityObject();
        getConvertor().toServer(model, so, null);
        InventoryService service = getInstance( InventoryService.class);
        return service.createSecurityObject(so);
    }

    @Override
    public void onDelete(RpcMap config, UISecurityObject model) throws DispatchException {
        InventoryService service = getInstance( InventoryService.class);
        service.deleteSecurityObject(model.getId());
    }

    @Override
    @Transactional
    public SecurityObject onUpdate(RpcMap config, UISecurityObject model, Map<String, Object> changes) throws DispatchException {
        InventoryService service = getInstance( InventoryService.class);
        // The stored entity is loaded first so the convertor writes onto it rather than onto a new
        // instance. The load and the save share the one transaction from @Transactional.
        SecurityObject so = service.findSecurityObjectById(model.getId());
        getConvertor().toServer(model, so, null);
        return service.saveSecurityObject(so);
    }

    @Override
    @Transactional
    public String bulkOperation(String operationId, Map<String, Object> config, List<SecurityObject> selected) {
        // Ids are checked one after another. An id that matches none of the four constants falls
        // through to null, and the chosen helper runs inside this method's transaction.
        if (SECURITYOBJECT_BULK_DELETE.equals(operationId)) {
            return securityObjectBulkDelete(selected);
        }
        if (SECURITYOBJECT_BULK_CUSTOM_UPDATE.equals(operationId)) {
            return securityObjectBulkCustomUpdate (config, selected);
        }
        if (SECURITYOBJECT_BULK_ADD_APPLINK.equals(operationId)) {
            return securityObjectBulkAddAppLink(config, selected);
        }
        if (SECURITYOBJECT_BULK_DELETE_APPLINK.equals(operationId)) {
            return securityObjectBulkDeleteAppLink(config, selected);
        }
        return null;
    }

    private String securityObjectBulkDeleteAppLink(Map<String, Object> config, List<SecurityObject> selected) {
        InventoryService service = getInstance( InventoryService.class);
        // Passes a label built from the server name, a supplier of the ApplicationLink list for
        // the SecurityObject class, accessors for each link's security object and application, and
        // a callback that deletes a link by its id.
        return BulkServiceUtil.bulkDeleteRelation(config, selected,
            securityObject -> "SecurityObject "+securityObject.getServerName(),
            () -> service.findApplicationLinkListByObjectClass(SecurityObject.class),
            ApplicationLink::getSecurityObject, ApplicationLink::getApplication,
            appLink -> service.deleteApplicationLink(appLink.getId()));
    }

    private String securityObjectBulkAddAppLink(Map<String, Object> config, List<SecurityObject> selected) {
        InventoryService service = getInstance( InventoryService.class);
        return BulkServiceUtil.bulkAddRelation(config, selected,
            securityObject -> "SecurityObject "+securityObject.getServerName(),
            () -> service.findApplicationLinkListByObjectClass(SecurityObject.class),
            ApplicationLink::getSecurityObject, ApplicationLink::getApplication,
            (securityObject, applicationId) -> {
                // Runs for a security object and an application id: it builds a new
                // ApplicationLink, resolves the application by id and saves the link.
                ApplicationLink appLink = new ApplicationLink();
                appLink.setSecurityObject(securityObject);
                appLink.setApplication(service.findApplicationById(applicationId));
                service.saveApplicationLink(appLink);
            });
    }

    private String securityObjectBulkCustomUpdate(Map<String, Object> config, List<SecurityObject> selected) {
        InventoryService service = getInstance( InventoryService.class);
        // Each item is labelled by its server name and written back through saveSecurityObject.
        return BulkServiceUtil.bulkCustom(config, selected,
            SecurityObject::getServerName, service::saveSecurityObject);
    }

    private String securityObjectBulkDelete(List<SecurityObject> selected) {
        InventoryService service = getInstance( InventoryService.class);
        // Each item is labelled by its server name and removed by its id through
        // deleteSecurityObject.
        return BulkServiceUtil.bulkDelete(selected, 
            SecurityObject::getServerName, 
            so -> service.deleteSecurityObject(so.getId()));
    }


    @Override
    public SecurityObject findEntityById(long id) {
        InventoryService service = getInstance( InventoryService.class);
        return service.findSecurityObjectById(id);
    }
}
