/*
 * Starts an HTML-output tool run for the current session and reports its progress to the client
 * asynchronously. execute checks that the tool exists and that the client's version matches, then
 * creates a Handler that registers on the EventBus obtained from the injector. It asks
 * ToolService2 for an executor that writes into a LazyProxyOutputStream. Handler ignores events
 * for other execution ids: a non-streaming status event attaches an in-memory buffer to the proxy
 * stream, log events go to the client logger, and a stop event closes the stream. On success the
 * buffered HTML is sent as the completed result; on failure an error page or a cancel notice is
 * sent, and the handler unregisters in both cases.
 */
package com.sydeto.dbmaster.gwt.module.tools.handler;

import com.sydeto.dbmaster.gwt.module.tools.client.command.StartHtmlToolAction;
import com.sydeto.dbmaster.gwt.module.tools.client.model.ToolNotFoundException;
import com.sydeto.dbmaster.gwt.module.tools.client.model.ToolUpdatedException;
import com.sydeto.dbmaster.gwt.module.tools.logger.ToolEventLogger;
import com.sydeto.dbmaster.gwt.module.tools.logger.ToolLogEventImpl;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.dbmaster.plugin.server.persistence.Security;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.VoidResult;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.tools.api.ExportType;
import com.sydeto.tools.api.ToolService;
import com.sydeto.tools.api.ToolViolationException;
import com.sydeto.tools.impl.api.ToolService2;
import com.sydeto.tools.impl.api.ToolService2.ToolCallback;
import com.sydeto.tools.impl.api.ToolService2.ToolExecutor;
import com.sydeto.tools.impl.event.LogToolEvent;
import com.sydeto.tools.impl.event.StopToolEvent;
import com.sydeto.tools.impl.event.StreamingPageReadyEvent;
import com.sydeto.tools.impl.event.StreamingStatusEvent;
import com.sydeto.tools.impl.io.LazyProxyOutputStream;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.util.InjectorUtil;
import com.google.common.base.Charsets;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.persist.Transactional;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.osgi.framework.Version;
import org.slf4j.LoggerFactory;

public class StartHtmlToolActionHandler extends
        DbMasterActionHandler<StartHtmlToolAction,VoidResult> {
    public StartHtmlToolActionHandler() {
        super(StartHtmlToolAction.class);
    }

    @Override
    @Transactional
    public VoidResult execute(ExecutionContext context, StartHtmlToolAction action)
            throws Exception {
        Handler handler = null;
        try {
            Locale locale = Security.instance().getLocaleOrDefault();
            ToolService pool = InjectorUtil.getInstance(ToolService.class);
            
            String sid = WebSecurityUtil.getSession().getId();
            ToolConfig tool = pool.findToolConfig(action.getToolId());
            if (tool == null) {
                throw new ToolNotFoundException();
            }
            // Any difference, newer or older, raises ToolUpdatedException, so a client holding a
            // different definition of the tool is rejected.
            if (Version.parseVersion(action.getVersion()).compareTo(tool.getVersion()) != 0){
                throw new ToolUpdatedException();
            }
            ToolEventLogger clientLogger = new ToolLogEventImpl(sid);
            // The proxy has no target yet; onStreamingStatus supplies the buffer later, so the
            // executor can be created before the buffer exists.
            LazyProxyOutputStream lazyProxyOutputStream = new LazyProxyOutputStream();
            // The constructor registers on the bus at once, while the handler's execution id is
            // still 0.
            handler = new Handler(lazyProxyOutputStream,clientLogger,tool.getTitle());
            ToolService2 tools2 = InjectorUtil.getInstance(ToolService2.class);
            ToolExecutor exec = tools2.generateDataAndPresentation(tool, action.getParameters(), locale, ExportType.HTML,lazyProxyOutputStream,0,handler);
            // Logger and handler both receive the id before execute(), so events emitted during
            // the run match their filters.
            clientLogger.setExecutionId(exec.getExecutionId(),action.getUid());
            handler.setExecutionId(exec.getExecutionId());
            exec.execute();
            // Clearing the reference keeps finally from unregistering a handler whose run has
            // started; from then on it unregisters itself in onSuccess or onFailure. If anything
            // before this point throws, finally unregisters it.
            handler = null;
        } catch (ToolViolationException e){
            // The violations map is copied into a HashMap for the client-side exception of the
            // same simple name.
            throw new com.sydeto.dbmaster.gwt.module.tools.client.model.ToolViolationException(new HashMap<>(e.getViolations()));
        } finally {
            if (handler!=null){
                handler.unregister();
            }
            
        }
        return VoidResult.SUCCESS;
    }
    
    
    static class Handler implements ToolCallback{
        final LazyProxyOutputStream lazyProxyOutputStream;
        final ToolEventLogger reportLogger;
        /**
         * Stays 0 until setExecutionId; every event and callback whose id differs from this is
         * ignored.
         */
        long executionId;
        /**
         * Created only by onStreamingStatus and read in onSuccess.
         */
        ByteArrayOutputStream baos;
        final String title;
        
        public Handler(LazyProxyOutputStream lpos, ToolEventLogger reportLogger, String title) {
            this.lazyProxyOutputStream = lpos;
            this.reportLogger = reportLogger;
            this.title = title;
            register();
        }
        
        @Subscribe @AllowConcurrentEvents
        public void onStreamingStatus(StreamingStatusEvent e){
            if (e.getExecutionId()!=executionId){
                return;
            }
            if (e.isStreaming()){
                // This handler supports only buffered output; a streaming status is refused.
                throw new UnsupportedOperationException();
            }
            baos = new ByteArrayOutputStream(10*1024); // 10K
            lazyProxyOutputStream.setOutputStream(baos);
        }
        
        @Subscribe @AllowConcurrentEvents
        public void onLogEntry(LogToolEvent e){
            if (e.getExecutionId()!=executionId){
                return;
            }
            reportLogger.onLog(e);
        }
        

        @Subscribe @AllowConcurrentEvents
        public void onStreamingPageReady(StreamingPageReadyEvent e){
            if (e.getExecutionId()!=executionId){
                return;
            }
            // streamed pages are not sent to the client
        }
        
        @Subscribe @AllowConcurrentEvents
        public void onStop(StopToolEvent e){
            if (e.getExecutionId()!=executionId){
                return;
            }

            // Closing the proxy ends the run's output; closeQuietly suppresses any IOException.
            IOUtils.closeQuietly(lazyProxyOutputStream);
        }
        
        @Override
        public void onFailure(long executionId, Throwable e) {
            if (this.executionId!=executionId){
                return;
            }
            // Unregisters before reporting, so no later bus events reach this handler.
            unregister();
            if (e instanceof CancellationException){
                reportLogger.onCancel();
            } else {
                StringWriter writer = new StringWriter(); // charset is not needed
                // Builds a standalone HTML page; the tool title and exception text are written
                // into it as they are.
                writer.write("<!DOCTYPE html><html><head><style>body{padding:0px;margin:0px;background-color:white;} body > div{padding:10px;}</style></head><body><div>Tool ");
                writer.write(title);
                writer.write(" completed with error(s): ");
                // With debug logging enabled, the full stack trace is placed in a pre block;
                // otherwise only the exception's toString() is shown.
                if (LoggerFactory.getLogger(StartHtmlToolActionHandler.class).isDebugEnabled()){
                    writer.write("<pre>");
                    e.printStackTrace(new PrintWriter(writer,true));
                    writer.write("</pre>");
                } else {
                    writer.write(e.toString());
                }
                writer.write("</div></body></html>");
                reportLogger.onFailure(writer.toString());
            }
        }

        @Override
        public void onSuccess(long executionId, int pageCount) {
            if (this.executionId!=executionId){
                return;
            }
            unregister();
            // Reports page index 0 with the total page count and the whole buffer decoded as
            // UTF-8.
            reportLogger.onComplete(0,pageCount,new String(baos.toByteArray(), Charsets.UTF_8));
        }

        public void setExecutionId(long executionId) {
            this.executionId = executionId;
        }

        public void register() {
            InjectorUtil.getInstance(EventBus.class).register(this);
        }

        public void unregister() {
            InjectorUtil.getInstance(EventBus.class).unregister(this);
        }
    }
}
