/*
 * Serves a stored tool execution's output as a file download. The "id" and "et" request parameters
 * give the execution id and the ordinal of the ExportType. The file is named
 * toolId-executionId.extension; for example, tool "t1", execution 42 and extension "x" give
 * "t1-42.x". Headers are set before the presentation is written to the response stream, with page
 * index -1. Any failure is rethrown as IllegalStateException carrying the original message.
 */
package com.sydeto.dbmaster.gwt.module.tools.handler;

import com.sydeto.dbmaster.plugin.server.persistence.Security;
import com.sydeto.gwt.files.DownloadCallback;
import com.sydeto.gwt.files.FileUtil;
import com.sydeto.tools.api.ExportType;
import com.sydeto.tools.api.ToolService;
import com.sydeto.tools.impl.api.ToolService2;
import com.sydeto.util.InjectorUtil;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ToolExportDownloadCallback implements DownloadCallback {

    @Override
    public void onDownload(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            long executionId = Long.parseLong(request.getParameter("id"));
            // A non-numeric or out-of-range ordinal throws here and is caught and rethrown below.
            ExportType exportType = ExportType.values()[Integer.parseInt(request.getParameter("et"))];
            Locale locale = Security.instance().getLocaleOrDefault();
            ToolService2 pool = InjectorUtil.getInstance(ToolService2.class);
            ToolService toolService = InjectorUtil.getInstance(ToolService.class);
            String fileName = toolService.findToolHistoryById(executionId, null).getToolId()+"-"+executionId+"."+exportType.getExtension();
            FileUtil.setAttachmentFileName(response, fileName);
            FileUtil.setOctetStreamContentType(response);
            pool.generatePresentation(executionId, exportType, locale, -1, response.getOutputStream());
        } catch(Exception e) {
            throw new IllegalStateException("Cannot complete download: " + e.getMessage(), e);
        }
    }
}
