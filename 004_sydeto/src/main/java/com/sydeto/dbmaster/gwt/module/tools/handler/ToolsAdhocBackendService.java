/*
 * Serves the paged store of ad hoc report configurations (quick links) for one tool, and creates,
 * overwrites and deletes them by calling ToolService obtained through getInstance. pageLoad takes
 * the tool id from "name" and an optional shortcut from "shortcut". onCreate looks up the stored
 * link by tool id and shortcut. A found link is updated only when the overwrite flag is set, and a
 * missing one is built fresh. Owner, parameters and project then come from the request and the
 * current security context before saving.
 */
package com.sydeto.dbmaster.gwt.module.tools.handler;

import com.sydeto.dbmaster.core.Permission;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolAdhocConfig;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.util.SliceList;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.CheckedAccessClass;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.service.core.exception.EntityVersionMismatchApiException;
import com.sydeto.tools.api.ToolService;
import com.sydeto.tools.model.AdhocReportConfig;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.Collections;
import java.util.List;

@CheckedAccessClass
public class ToolsAdhocBackendService extends
        AbstractBackendService<AdhocReportConfig, UIToolAdhocConfig,Object> {
    
    @Override
    public Slice<AdhocReportConfig> pageLoad(int firstResult, int maxResults,
            SortInfo sortInfo, ModelData loadConfig) throws DispatchException {
        
        String toolId = loadConfig.get("name");
        String reportName = loadConfig.get("shortcut");
        
        // With a shortcut, paging and sort arguments are ignored and the slice holds zero or one
        // entry; a missing link gives an empty slice instead of an error.
        if (reportName!=null) {
            List<AdhocReportConfig> list;
            try{
                list = Collections.singletonList(getInstance(ToolService.class).findQuickLink(toolId,reportName));
            } catch (EntityNotFoundApiException ex) {
                list = Collections.emptyList();
            }
            List<AdhocReportConfig> result = new SliceList<AdhocReportConfig>(list);
            // The raw cast compiles only because the generics are erased; at run time SliceList
            // must also be a Slice or this throws ClassCastException.
            return (Slice)result;
        }
        return getInstance(ToolService.class).getQuickLinkSlice(toolId, new QueryRequest(firstResult, maxResults,
                OrderByParser.parseCustomField(sortInfo), null));
    }

    @Transactional
    @Override
    @CheckedAccess(roles={Permission.Role.READONLY,Permission.Role.CONTRIBUTOR,Permission.Role.FULL_CONTROL})
    public AdhocReportConfig onCreate(RpcMap config,
            UIToolAdhocConfig adhoc) throws DispatchException {

        // An absent or null "entity-updated" value counts as false, so nothing is overwritten by
        // default.
        boolean overwrite = Boolean.TRUE.equals(config.get("entity-updated"));
		// Unboxing means a missing "shared" entry throws NullPointerException.
		boolean shared = (Boolean) config.get("shared");
        String adhocParams = (String) config.get("entity-id");

		AdhocReportConfig config2 = null;
		ToolService toolService = getInstance(ToolService.class);

		try {
			config2 = toolService.findQuickLink(adhoc.getToolId(),
					adhoc.getShortcut());

            // This exception is not caught by the catch below, so an existing link without the
            // overwrite flag leaves the method with the stored config wrapped in the error.
            if (config2!=null && !overwrite) {
                throw new EntityVersionMismatchApiException(config2);
            }
		} catch (EntityNotFoundApiException enf) {
			// Base report id and name are set only for a new link; an overwritten link keeps its
			// stored name.
			config2 = new AdhocReportConfig();
			config2.setBaseReportId(adhoc.getToolId());

			config2.setReportName(adhoc.getReportCaption());
		}
		
		ISecurityContext securityContext = getInstance(ISecurityContext.class);
		
		config2.setReportDescription(adhoc.getToolDescription());
		// A shared link is stored with no user, and a private one is owned by the current user.
		config2.setUser(shared ? null : securityContext.getCurrentUser());
		config2.setParameters(adhocParams);
		config2.setProject(securityContext.getCurrentProject());
		
		config2 = toolService.saveQuickLink(config2);
		return config2;
	}

    @Transactional
    @Override
    public void onDelete(RpcMap config, UIToolAdhocConfig adhoc) throws DispatchException {
        ToolService toolService = getInstance(ToolService.class);
        // A not-found exception from the lookup is not caught here and ends the delete.
        AdhocReportConfig config2 = toolService.findQuickLink(adhoc.getToolId(), adhoc.getShortcut());

        toolService.deleteQuickLink(config2);
    }
}
