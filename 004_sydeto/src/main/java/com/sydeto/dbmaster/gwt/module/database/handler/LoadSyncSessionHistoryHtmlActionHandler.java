/*
 * Handles the action that fetches an HTML preview of one sync session. It finds the session by id
 * through SyncService and renders the preview with a Groovy script. It then wraps the result in a
 * full HTML page whose style block holds the contents of extra.css. The whole call runs in a
 * transaction.
 */
package com.sydeto.dbmaster.gwt.module.database.handler;

import com.sydeto.dbmaster.gwt.module.database.client.history.action.LoadSyncSessionHistoryHtmlAction;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.dbmaster.sync.api.SyncService;
import com.sydeto.dbmaster.sync.api.SyncSession;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.ActionException;
import com.sydeto.gwt.dispatch.shared.StringResult;
import com.sydeto.tools.impl.presenter.DirectHtmlDataPresenter;
import com.sydeto.util.InjectorUtil;
import com.google.inject.persist.Transactional;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class LoadSyncSessionHistoryHtmlActionHandler
        extends DbMasterActionHandler<LoadSyncSessionHistoryHtmlAction, StringResult> {

    public LoadSyncSessionHistoryHtmlActionHandler() {
        super(LoadSyncSessionHistoryHtmlAction.class);
    }

    @Override
    @Transactional
    public StringResult execute(ExecutionContext context, LoadSyncSessionHistoryHtmlAction action)
            throws Exception {
        try {
            SyncService syncService = InjectorUtil.getInstance(SyncService.class);
            SyncSession syncSession = syncService.findSessionById(action.getSyncSessionId(),true);

            // The preview comes from the named Groovy script. The extra.css resource next to
            // DirectHtmlDataPresenter is inlined, so the page needs no external stylesheet.
            String html = syncService.generateSyncSessionPreviewHtml("/preview-model-generator.groovy",
                    syncSession, true);

            html = "<!DOCTYPE html>" 
                    +"<head><style>"
                    + IOUtils.toString(DirectHtmlDataPresenter.class.getResource("extra.css"), StandardCharsets.UTF_8)
                    + "</style></head><body >"
                    + html + "</body></html>";
            return new StringResult(html);
        } 
        catch (NullPointerException e){
            return new StringResult("Can't display history");
        }
        catch (Exception e){
            // Any other failure is rethrown as an ActionException that carries the cause when one
            // exists, so the outer exception itself is dropped.
            throw new ActionException(e.getCause() != null ? e.getCause() : e);
        }
    }

}
