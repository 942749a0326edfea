/*
 * Starts a merge session and returns its log. One of three branches builds the SyncSession and
 * picks a preview script path: a snapshot diff over the database connections selected in the bulk
 * view, a model synchronization for the action's model id when the sync id is "modeling", or an
 * inventory database diff when it is "inv-db". Both values are stored in the web session under
 * "merge" and "merge-preview", where the preview, selection, mapping and completion handlers read
 * them. The session log is returned with line breaks turned into HTML breaks, or null when it is
 * empty.
 */
package com.sydeto.dbmaster.gwt.module.merge.handler.action;

import com.sydeto.dbmaster.database.api.ModelService;
import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkBackendHandlerServiceAdapter;
import com.sydeto.dbmaster.gwt.module.merge.client.preview.action.PreviewAction;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.dbmaster.sync.api.SyncSession;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.ActionException;
import com.sydeto.gwt.dispatch.shared.StringResult;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.gwt.service.impl.session.ISession;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.service.connection.model.DatabaseConnection;
import com.sydeto.service.core.exception.AuthenticationApiException;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.util.InjectorUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

public class PreviewActionHandler extends DbMasterActionHandler<PreviewAction,StringResult> {

    public PreviewActionHandler() {
        super(PreviewAction.class);
    }

    @Override
    public StringResult execute(ExecutionContext context,PreviewAction action) throws ActionException {
        try {
            ISession webSession = WebSecurityUtil.getSession();
            SyncSession syncSession;
            String preview = null;
            
            // The snapshot flag is checked first, so it takes precedence over any sync id.
            if (action.isSnapshot()) {
                List<DatabaseConnection> selectedItems = BulkBackendHandlerServiceAdapter.getSelectedItemsAndCleanup(DatabaseConnection.class);
                InventoryService invService = InjectorUtil.getInstance(InventoryService.class);
                syncSession = invService.getDatabaseListDiff(logger, selectedItems);
                preview = "/db-sync-summary.groovy";
            } else
            if ("modeling".equals(action.getSyncId())) {
                ModelService modelService = InjectorUtil.getInstance(ModelService.class);
                long modelId = action.getModelId();
                syncSession = modelService.synchronizeModel(modelId);
                preview = "/preview-model-generator.groovy";
            } else
            if ("inv-db".equals(action.getSyncId())) {
                InventoryService invService = InjectorUtil.getInstance(InventoryService.class);
                syncSession = invService.getDatabaseListDiff(logger);
                preview = "/db-sync-summary.groovy";
            } else {
                // An unknown sync id throws here and is reported through the generic catch below
                // as an ActionException.
                throw new IllegalStateException();
            }
            webSession.setAttribute("merge", syncSession);
            webSession.setAttribute("merge-preview", preview);
            // Windows and Unix line endings both become <br/>; for example "a\r\nb" gives
            // "a<br/>b".
            String log = syncSession.getLogger().toString().replaceAll("\r\n|\n", "<br/>");
            // An empty log is returned as null rather than as an empty string.
            if (log.length()==0){
                log = null;
            }
            return new StringResult(log);
        } catch (AuthorizationApiException|AuthenticationApiException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Cannot sync databases",e);
            // Other failures use the same stack-trace-in-pre reporting as the preview page
            // generation.
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            printWriter.print("<pre>");
            e.printStackTrace(printWriter);
            printWriter.print("</pre>");
            throw new ActionException(result.toString());
        }
    }
}
