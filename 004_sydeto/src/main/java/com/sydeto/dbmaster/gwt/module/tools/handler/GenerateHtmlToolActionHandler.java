/*
 * Renders one page of a stored tool execution's result as HTML for the client. The presentation
 * service writes the page into an in-memory buffer, the bytes are decoded as UTF-8, and they are
 * returned with the requested page index and the page count the service reports. Known service
 * failures become client-side ToolHistoryException types, and an IllegalStateApiException is
 * unwrapped so that its cause is rethrown instead.
 */
package com.sydeto.dbmaster.gwt.module.tools.handler;

import com.sydeto.dbmaster.gwt.activity4gwt.util.PagableHtmlResult;
import com.sydeto.dbmaster.gwt.module.tools.client.command.GenerateHtmlToolAction;
import com.sydeto.dbmaster.gwt.module.tools.client.model.ToolHistoryException;
import com.sydeto.dbmaster.gwt.module.tools.client.model.ToolHistoryException.ExceptionType;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.dbmaster.plugin.server.persistence.Security;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.service.core.exception.IllegalStateApiException;
import com.sydeto.tools.api.ExportType;
import com.sydeto.tools.api.ToolExecutionStatusException;
import com.sydeto.tools.api.ToolHistoryClassDeserializationException;
import com.sydeto.tools.api.ToolIllegalOutputFormatException;
import com.sydeto.tools.impl.api.ToolService2;
import com.sydeto.util.InjectorUtil;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class GenerateHtmlToolActionHandler extends
        DbMasterActionHandler<GenerateHtmlToolAction, PagableHtmlResult> {

    public GenerateHtmlToolActionHandler() {
        super(GenerateHtmlToolAction.class);
    }

    @Override
    public PagableHtmlResult execute(ExecutionContext context, GenerateHtmlToolAction action)
            throws Exception {
        // Initial capacity only; the buffer grows if a page is larger than 10K.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10*1024); // 10K
        ToolService2 tools2 = InjectorUtil.getInstance(ToolService2.class);
        try {
            // The returned count becomes the total page count in the result, while the page index
            // is passed through from the action unchanged.
            int count = tools2.generatePresentation(action.getExecutionId(), 
                    ExportType.HTML, Security.instance().getLocaleOrDefault(), 
                    action.getPageIndex(),baos);
            
           
            return new PagableHtmlResult(new String(baos.toByteArray(), StandardCharsets.UTF_8),
                        action.getPageIndex(),count);
        } catch (ToolHistoryClassDeserializationException e) {
            logger.warn("Generate result for "+action.getExecutionId(),e);
            // If the bundle is installed, the stored history needs a different class version;
            // otherwise the plugin itself is absent. In both cases the required version string is
            // passed to the client.
            throw new ToolHistoryException( e.isBundleInstalled() ? 
                    ExceptionType.INVALID_CLASS_VERSION : ExceptionType.PLUGIN_NOT_FOUND,
                    e.getRequiredVersion().toString());
        } catch (ToolExecutionStatusException e){
            throw new ToolHistoryException( ExceptionType.NO_RESULT );
        } catch (ToolIllegalOutputFormatException e){
            throw new ToolHistoryException( ExceptionType.NO_HTML_SUPPORT );
        } catch (IllegalStateApiException e) {
            // Rethrows the wrapped cause so that the caller sees the underlying failure rather
            // than the API wrapper.
            throw (Exception)e.getCause();
        }
    }
}
