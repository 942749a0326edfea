/*
 * Serves paged loading, single create, update and delete, bulk operations and id lookup for
 * external links attached to applications, converting between the client UIExternalLink model and
 * the server ExternalLink entity. Each method looks up ExternalLinkService through getInstance on
 * every call, and InventoryService too where an application is needed; no service is kept in a
 * field. Paging finds the application by the "app-name" config key, while creation finds it by the
 * numeric "appId" key, so callers must send the key that fits each path. Bulk requests are routed
 * by operation id string to private helpers that hand the work to BulkServiceUtil.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.AbstractBulkBackendService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.inventory.api.ExternalLinkService;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.Application;
import com.sydeto.inventory.model.ExternalLink;
import com.sydeto.itinventory.client.model.UIExternalLink;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.List;
import java.util.Map;

public class ExternalLinkBackendService
        extends AbstractBulkBackendService<ExternalLink, UIExternalLink, Object> {
    /**
     * Config key read as a Long in onCreate to find the owning application by its id.
     */
    public static final String PARAM_APP_ID = "appId";

    /**
     * Operation ids compared with equals in bulkOperation, so the client must send exactly these
     * strings.
     */
    public static final String EXTERNALLINK_BULK_CUSTOM_UPDATE = "external-link-custom";

    public static final String EXTERNALLINK_BULK_DELETE = "external-link-delete";

    @Transactional
    @Override
    public Slice<ExternalLink> pageLoad(int offset, int limit, SortInfo sort,
                                              ModelData config)
            throws DispatchException {
        // The application is found by name here, whereas onCreate finds it by id.
        String appName = (String) config.get("app-name");
        InventoryService inventoryService = getInstance(InventoryService.class);
        Application app = inventoryService.findApplicationByName(appName);
        // The sort is parsed as a custom field, and the null fourth argument gives no filter text,
        // unlike the other page loads, which pass on "query".
        QueryRequest request = new QueryRequest(offset, limit,
                OrderByParser.parseCustomField(sort), null);
        ExternalLinkService service = getInstance(ExternalLinkService.class);
        return service.findExternalLinksByObject(app, request);
    }

    @Transactional
    @Override
    public ExternalLink onCreate(RpcMap config, UIExternalLink model) throws DispatchException {
        ExternalLink externalLink = new ExternalLink();
        // The model's fields are copied onto a new entity, and the application is set separately
        // below because it comes from config rather than from the model.
        getConvertor().toServer(model, externalLink, null);

        Long appId = (Long) config.get(PARAM_APP_ID);
        InventoryService inventoryService = getInstance(InventoryService.class);
        Application app = inventoryService.findApplicationById(appId);
        externalLink.setApplication(app);

        ExternalLinkService service = getInstance(ExternalLinkService.class);
        service.createExternalLink(externalLink);
        return externalLink;
    }

    @Transactional
    @Override
    public void onDelete(RpcMap config, UIExternalLink model) throws DispatchException {
        ExternalLinkService service = getInstance(ExternalLinkService.class);
        service.deleteExternalLink(model.getId());
    }

    @Transactional
    @Override
    public ExternalLink onUpdate(RpcMap config, UIExternalLink client,
            Map<String, Object> changes) throws DispatchException {
        // A new entity is filled from the client model instead of loading the stored one, so the
        // update depends on the id and fields carried in the model; the changes map is not read.
        ExternalLink externalLink = new ExternalLink();
        getConvertor().toServer(client, externalLink, null);
        ExternalLinkService service = getInstance(ExternalLinkService.class);
        return service.updateExternalLink(externalLink);
    }

    @Transactional
    @Override
    public String bulkOperation(String operationId, Map<String, Object> config,
            List<ExternalLink> selected) {
        if (EXTERNALLINK_BULK_DELETE.equals(operationId)) {
            return externalLinkBulkDelete(selected);
        } else if (EXTERNALLINK_BULK_CUSTOM_UPDATE.equals(operationId)) {
            return externalLinkBulkCustom(config, selected);
        }
        // Any unrecognised operation id falls through to a null result.
        return null;
    }

    private String externalLinkBulkDelete(List<ExternalLink> selected) {
        ExternalLinkService service = getInstance(ExternalLinkService.class);
        // The first lambda describes each link by its application's name, and the second deletes
        // the link by id.
        return BulkServiceUtil.bulkDelete(selected,
                el -> el.getApplication().getApplicationName(),
                el -> service.deleteExternalLink(el.getId()));
    }

    private String externalLinkBulkCustom(Map<String, Object> config, List<ExternalLink> selected) {
        ExternalLinkService service = getInstance(ExternalLinkService.class);
        return BulkServiceUtil.bulkCustom(config, selected,
                el -> el.getApplication().getApplicationName(),
                service::updateExternalLink);
    }

    @Override
    public ExternalLink findEntityById(long id) {
       ExternalLinkService service = getInstance(ExternalLinkService.class);
       return service.findExternalLinkById(id);
    }
}
