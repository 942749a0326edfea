/*
 * Serves a spreadsheet download of inventory objects. onDownload reads the query, column list,
 * sort and object type from request parameters, sets attachment headers with the configured file
 * name, and hands everything to exportData. exportData takes the inventory, contact, connection
 * and custom-object services from the shared injector and puts them with the request values into a
 * binding map. It then runs the export script against the configured template, writing straight
 * into the response stream. onDownload closes that stream whether or not the export succeeds.
 */
package com.sydeto.itinventory.server;

import com.sydeto.dbmaster.core.Permission;
import com.sydeto.dbmaster.custom.CustomObjectService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.dbmaster.plugin.server.persistence.Security;
import com.sydeto.gwt.files.DownloadCallback;
import com.sydeto.gwt.files.FileUtil;
import com.sydeto.inventory.api.ContactService;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.scripting.api.impl.ScriptFactoryManager;
import com.sydeto.service.connection.api.ConnectionService;
import com.sydeto.util.InjectorUtil;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.Injector;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class InventoryDownloadCallback implements DownloadCallback {

    /**
     * Name sent to the browser as the attachment file name.
     */
    private final String fileName;
    /**
     * Template handed to the export script; its base name also becomes the script's type binding.
     */
    private final String templateName;

    public InventoryDownloadCallback(String fileName, String templateName) {
        this.fileName = fileName;
        this.templateName = templateName;
    }
    

    /**
     * The annotation limits access to the read-only, contributor and full-control roles.
     */
    @Security.CheckedAccessLegacy(roles = {Permission.Role.READONLY, Permission.Role.CONTRIBUTOR,
            Permission.Role.FULL_CONTROL})
    @Override
    public void onDownload(HttpServletRequest req, HttpServletResponse response) throws IOException {
        // Declared outside the try so the finally block can close it; it stays null if
        // getOutputStream is never reached.
        OutputStream outputStream = null;
        try {
            String query = req.getParameter("q");
            // The a parameter must be present, since it is split at once; it holds one column per
            // line, with CRLF or LF endings.
            String[] columns = req.getParameter("a").split("(\r\n|\n)");
            for (int i=0;i<columns.length;i++){
                // Custom columns lose their prefix and keep their case, so custom-Owner becomes
                // Owner; other names are trimmed and get an upper-case first letter, so serverName
                // becomes ServerName.
                if (columns[i].startsWith("custom-")) {
                    columns[i] = columns[i].substring("custom-".length()).trim();
                } else {
                    columns[i] = StringUtils.capitalize(columns[i].trim());
                }
            }
            // sort parameter has the form "<field>/<sort direction ordinal>"
            String order = req.getParameter("s");
            OrderBy orderBy = null;
            // The pattern needs a non-empty field, a slash and one digit from 0 to 2, so a
            // malformed or absent s leaves orderBy null.
            if (order!=null && order.matches("^.+\\/[012]$")) {
                // For Name/2 the last two characters are cut off to give the field Name, and the
                // digit 2 minus '0' indexes SortDir.values(), picking its third constant.
                orderBy = OrderByParser.parseCustomField(new SortInfo(
                        order.substring(0, order.length()-2),
                        Style.SortDir.values()[order.charAt(order.length()-1)-'0']));
            }
            // Passed on unchanged and may be null.
            String customObjectType = req.getParameter("t");
            
            // The content type and file name are set before exportData writes anything, because
            // headers cannot change once the response is committed.
            outputStream = response.getOutputStream();
            FileUtil.setOctetStreamContentType(response);
            FileUtil.setAttachmentFileName(response, fileName);
            exportData(outputStream, templateName, "export-objects.groovy", query, columns, orderBy, customObjectType);
        } finally {
            // Runs on success and failure alike; closeQuietly accepts a null stream and swallows
            // close errors, so an export exception is not hidden.
            IOUtils.closeQuietly(outputStream);
        }
    }
    
    /**
     * Protected so a subclass can change how the export runs; the caller owns outputStream and
     * closes it.
     */
    protected void exportData(OutputStream outputStream, String template, String script, String query, String[] columns,
            OrderBy orderBy, String customObjectType) throws IOException {

        // Services are looked up on every call rather than held in fields.
        Injector injector = InjectorUtil.getInjector();
        
        InventoryService invService = injector.getInstance(InventoryService.class);
        ContactService contactService = injector.getInstance(ContactService.class);
        ConnectionService connectionService = injector.getInstance(ConnectionService.class);
        CustomObjectService objectService = injector.getInstance(CustomObjectService.class);

        Map<String,Object> bindingMap = new HashMap<String, Object>();
        // The keys are the names the script reads; type is the template's base name, so
        // reports/servers.xls gives servers.
        bindingMap.put("type",FilenameUtils.getBaseName(template));

        bindingMap.put("invService", invService);
        bindingMap.put("contactService", contactService);
        bindingMap.put("connectionService", connectionService);
        bindingMap.put("objectService", objectService);
        bindingMap.put("objectType",customObjectType);
        // An empty query is bound as null, the same as a missing one.
        bindingMap.put("query",query==null || query.isEmpty()?null:query);
        bindingMap.put("columns",columns);
        bindingMap.put("orderBy",orderBy);
        
        // The server's default locale is passed, not the requester's.
        new ScriptFactoryManager().exportExcel(template, script, outputStream, Locale.getDefault(), bindingMap);
        // Pushes buffered bytes to the client before onDownload closes the stream.
        outputStream.flush();
    }

}
