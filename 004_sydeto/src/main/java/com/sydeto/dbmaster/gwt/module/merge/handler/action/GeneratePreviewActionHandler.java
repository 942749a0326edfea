/*
 * Renders the merge preview as a full HTML page string. It takes the SyncSession under "merge" and
 * the preview script path the preview step stored under "merge-preview", and asks the injected
 * SyncService to generate HTML. When HTML is produced, it wraps it in a head holding an inlined
 * style sheet. Any failure is logged and rethrown as an ActionException whose message is the stack
 * trace inside a pre block.
 */
package com.sydeto.dbmaster.gwt.module.merge.handler.action;

import com.sydeto.dbmaster.gwt.module.merge.client.action.GeneratePreviewAction;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.dbmaster.sync.api.SyncService;
import com.sydeto.dbmaster.sync.api.SyncSession;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.ActionException;
import com.sydeto.gwt.dispatch.shared.StringResult;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.gwt.service.impl.session.ISession;
import com.sydeto.tools.impl.presenter.DirectHtmlDataPresenter;
import com.sydeto.util.InjectorUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class GeneratePreviewActionHandler extends DbMasterActionHandler<GeneratePreviewAction,StringResult> {

    public GeneratePreviewActionHandler() {
        super(GeneratePreviewAction.class);
    }

    @Override
    public StringResult execute(ExecutionContext context,GeneratePreviewAction action) throws Exception {
        ISession session = WebSecurityUtil.getSession();
        SyncSession syncSession = (SyncSession) session.getAttribute("merge");
        String preview = (String)session.getAttribute("merge-preview");
        
        try {
            SyncService syncService = InjectorUtil.getInstance(SyncService.class);
            String html = syncService.generateSyncSessionPreviewHtml(preview, syncSession, true);
            // A null result passes through as a null StringResult, without the page wrapping.
            if (html != null) {
                // The style sheet is read as UTF-8 from a resource beside DirectHtmlDataPresenter
                // and inlined in the page head.
                html = "<!DOCTYPE html><head><style>"+
                        IOUtils.toString(DirectHtmlDataPresenter.class.getResource("extra.css"),StandardCharsets.UTF_8)
                        +"</style></head><body >"+html+"</body></html>";
            }
            return new StringResult(html);
        } catch (Exception e) {
            logger.error("Cannot generate sync preview",e);
            // The stack trace is printed into an in-memory writer between pre tags so its line
            // breaks survive when the client shows it as HTML.
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            printWriter.print("<pre>");
            e.printStackTrace(printWriter);
            printWriter.print("</pre>");
            throw new ActionException(result.toString());
        }
    }

}
