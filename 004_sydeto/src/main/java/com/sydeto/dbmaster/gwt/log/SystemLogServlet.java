/*
 * Serves system log files over HTTP GET and picks appenders by the path segment after the servlet
 * path. It asks the singleton ReconfigureSystemLogActionHandler for matching file appenders. With
 * none it answers with a plain-text notice, with one it streams that appender's file, and with
 * several it returns an HTML page that links to each by name.
 */
package com.sydeto.dbmaster.gwt.log;

import ch.qos.logback.core.FileAppender;

import com.sydeto.util.InjectorUtil;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

@Singleton
public class SystemLogServlet extends HttpServlet {
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        // The name is the path after the context path, servlet path and "/". For example, URI
        // "/log/FILE" with servlet path "/log" gives "FILE".
        String appenderName = req.getRequestURI().length() > req.getContextPath().length() + req.getServletPath().length() ?
                req.getRequestURI().substring(req.getContextPath().length() + req.getServletPath().length() + 1) : null;
        // The handler is looked up from the injector on each request, so it shares its appender
        // cache and lock with reconfiguration.
        ReconfigureSystemLogActionHandler logActionHandler = InjectorUtil.getInstance(ReconfigureSystemLogActionHandler.class);
        List<FileAppender<?>> fileAppenders = logActionHandler.getAppenderList(appenderName);
        resp.setCharacterEncoding("UTF-8");
        resp.setHeader("Cache-Control", "private");
        if (fileAppenders.isEmpty()) {
            resp.setContentType("text/plain");
            PrintWriter writer = resp.getWriter();
            writer.append("No file appender was found.");
            writer.flush();
            writer.close();
        } else if (fileAppenders.size() == 1) {
            resp.setContentType("text/plain");
            FileAppender<?> appender = fileAppenders.get(0);
            File file = new File(appender.getFile());
            long length = file.length();
            // E.g. appender FILE with a 2048-byte file gives "FILE/2048/" followed by the
            // modification time in milliseconds, so each append changes the tag.
            String etag = appender.getName() + "/" + length + "/" + file.lastModified();
            // A matching If-None-Match gets 304 with no body, so a polling client downloads the
            // log again only after it has changed.
            if (etag.equals(req.getHeader("If-None-Match")))    resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            else {
                resp.setContentLength((int)length);
                resp.setHeader("ETag", etag);
                java.io.FileInputStream is = null;
                try {
                    is = FileUtils.openInputStream(file);
                    IOUtils.copy(is, resp.getOutputStream());
                } finally {
                    // Closes the file even when copying to the response fails.
                    IOUtils.closeQuietly(is);
                }
            }
        } else {
            resp.setContentType("text/html");
            PrintWriter writer = resp.getWriter();
            writer.append("<html>");
            writer.append("<head></head>");
            writer.append("<body><pre>");
            writer.append("Available file appenders:<br/>");
            for (FileAppender<?> fileAppender: fileAppenders) {
                // Each link repeats the request's query string, so the query carries over to the
                // chosen appender's page.
                writer.append("<a href=\"" + req.getContextPath() + req.getServletPath() + "/" + fileAppender.getName() +
                        (req.getQueryString()!=null?"?"+escapeHtml(req.getQueryString()):"")+"\">" +
                        fileAppender.getName() + "</a><br/>");
            }
            writer.append("</pre></body>");
            writer.append("</html>");
            writer.flush();
            writer.close();
        }

    }

    // escapes request text written into an HTML attribute
    private static String escapeHtml(String value) {
        // "&" is replaced first so that the "&" in entities added by later replacements is not
        // escaped again.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
