/*
 * Serves file uploads and downloads, first making each request's project current in
 * WebSecurityUtil before the inherited callbacks run. GET is handled as POST. Downloads then
 * resolve the project by name for GET and by numeric id otherwise. An authentication failure
 * during the name lookup sends a redirect instead of running the download callback. Uploads take
 * the project id from a leading form field.
 */
package com.sydeto.dbmaster.gwt.wire.files;

import com.sydeto.gwt.files.DownloadCallback;
import com.sydeto.gwt.files.UploadCallback;
import com.sydeto.gwt.files.UploadResult;
import com.sydeto.gwt.files.impl.FilesServlet;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.service.core.exception.AuthenticationApiException;
import com.sydeto.service.core.exception.IllegalStateApiException;
import com.google.inject.Inject;
import com.google.inject.ProvisionException;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class DbMasterFilesServlet extends FilesServlet {
    public static final String FILES_PROJECT_ID_PARAMETER_NAME = "filesProjectIdParameterName";
    public static final String REPLACE_SID = "replaceSid";

    private final String projectIdParamName;
    private final String replaceSidValue;
    private final String parameterSid;

    @Inject
    public DbMasterFilesServlet(@Named("fileUploadUrlPrefix") String fileUploadPrefix,
            @Named("fileDownloadUrlPrefix") String fileDownloadUrlPrefix,
            @Named(REPLACE_SID) String replaceSidValue,
            @Named(FILES_PROJECT_ID_PARAMETER_NAME) String filesProjectIdParameterName,
            @Named("parameterSid") String sid) {
        super(fileUploadPrefix, fileDownloadUrlPrefix);
        this.replaceSidValue = replaceSidValue;
        projectIdParamName = filesProjectIdParameterName;
        parameterSid = sid;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // callDownloadCallback still sees the method as "GET" and chooses the name lookup from
        // that.
        doPost(req, resp);
    }

    @Override
    protected void callDownloadCallback(DownloadCallback callback, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String projectId = request.getParameter(projectIdParamName);
        // Only the GET branch can end in a redirect, and then the callback is skipped.
        if ("GET".equals(request.getMethod())){
            if (setupProjectName(projectId, request, response)){
                super.callDownloadCallback(callback, request, response);
            }
        } else {
            setupProjectId(projectId);
            super.callDownloadCallback(callback, request, response);
        }
    }

    @Override
    protected UploadResult callUploadCallback(UploadCallback callback,
            UploadCallback.UploadItemIterator iterator, HttpServletRequest request, HttpServletResponse response)
                    throws Exception {
        // Only a form whose first field matches the project parameter name, ignoring case (for
        // example "Project" against "project"), is consumed here; otherwise the iterator reaches
        // the inherited handler untouched.
        if (projectIdParamName.equalsIgnoreCase(iterator.peekFormName())) {
            UploadCallback.UploadStreamItem firstItem = (UploadCallback.UploadStreamItem) iterator.nextElement();
            setupProjectId(firstItem.getStringOrNull(20));
        }

        return super.callUploadCallback(callback, iterator, request, response);
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as for text like "abc", so a
     * missing or non-numeric id clears the current project to null instead of failing.
     */
    private void setupProjectId(String id) {
        Long currentProjectId;
        try {
            currentProjectId = Long.parseLong(id);
        } catch (NumberFormatException e) {
            currentProjectId = null;
        }
        WebSecurityUtil.setCurrentProjectId(currentProjectId);
    }

    /**
     * Returns true once the project is set by name; false means a redirect was already sent and
     * nothing else may be written.
     */
    private boolean setupProjectName(String id, HttpServletRequest req, HttpServletResponse resp) {
        try {
            WebSecurityUtil.setCurrentProjectByName(id);
            return true;
        } catch (ProvisionException e) {
            // Only an authentication cause leads to a redirect; any other cause is rethrown
            // unchanged.
            if (e.getCause() instanceof AuthenticationApiException) {
                try {
                    StringBuffer buffer = req.getRequestURL();
                    Map<String, String[]> map = req.getParameterMap();
                    // Rebuilds the request URL as replaceSidValue after "?", then every parameter
                    // except the sid one as &key=value with an encoded value, so project=a b
                    // becomes &project=a+b.
                    buffer.append("?").append(replaceSidValue);
                    if (!map.isEmpty()) {
                        for (Map.Entry<String, String[]> entry : map.entrySet()) {
                            if (parameterSid.equals(entry.getKey())){
                                continue;
                            }
                            for (String value : entry.getValue()) {
                                buffer.append("&").append(entry.getKey()).append("=")
                                        .append(URLEncoder.encode(value, "UTF-8"));
                            }
                        }
                    }

                    // The rebuilt URL is encoded again as one redirect value on the site root, so
                    // its own ? and & stay inside it.
                    resp.sendRedirect(WebSecurityUtil.getProtocolHostPort() + "/"
                            + "?" + "redirect" + "="
                            + URLEncoder.encode(buffer.toString(), "UTF-8"));
                } catch (IOException re) {
                    throw new IllegalStateApiException(re);
                }
            } else {
                throw e;
            }
        } 
        return false;
    }

}
