/*
 * Converts tool run history records for the client. Each record first gets the base entity fields
 * and the tool definition, then the run's own caption, status, start, starter, parameters and
 * target export type. ConfigEntry carries state shared across a whole list: an iterator of
 * per-user execute permissions, read once per record, and the current time, used as the end of
 * runs still in progress.
 */
package com.sydeto.dbmaster.gwt.module.tools.convertor;

import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolHistory;
import com.sydeto.files.FileReference;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseEntityConvertor;
import com.sydeto.persistence.shared.entity.util.PrimitiveMap;
import com.sydeto.tools.model.ToolHistory;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ToolHistoryConvertor extends AbstractListEntityConvertor<UIToolHistory, ToolHistory, ToolHistoryConvertor.ConfigEntry> {

    public static final ToolHistoryConvertor INSTANCE    = new ToolHistoryConvertor();

    private ToolHistoryConvertor() {
    };

    public static final class ConfigEntry {
        /**
         * Consumed one element per converted record, so it must yield flags in record order and at
         * least as many as there are records; running out makes next() throw
         * NoSuchElementException.
         */
        private final Iterator<Boolean> executePermissionIterator;
        private final Date currentDate;

        public ConfigEntry(Iterator<Boolean> executePermissionIterator, Date currentDate) {
            this.executePermissionIterator = executePermissionIterator;
            this.currentDate = currentDate;
        }

        public Iterator<Boolean> getExecutePermissionIterator() {
            return executePermissionIterator;
        }

        public Date getCurrentDate() {
            return currentDate;
        }
    }
    
    @Override
    public UIToolHistory toClient(UIToolHistory client, ToolHistory server, ConfigEntry config) {
        Locale locale = Locale.getDefault();
        
        BaseEntityConvertor.INSTANCE.toClient(client, server, null);
        ToolConfigConvertor.INSTANCE.toClient(client, server.getTool(), locale);
        // Replaces the caption set from the tool definition with the name stored on the history
        // record.
        client.setToolCaption(server.getToolName());
        client.setStatus(enumCast(UIToolHistory.ToolStatus.class, server.getStatus()));
        client.setStart(server.getStart());
        client.setStartedBy(server.getCreateAuthor());
        
        // file references are sent to the client by name only
        PrimitiveMap clientMap = new PrimitiveMap();
        for (Map.Entry<String,Object> e : (Set<Map.Entry<String,Object>>) (Set) server.getParameters().entrySet()){
            Object value = e.getValue();
            // Example: a FileReference named report.csv and the number 5 reach the client as the
            // string report.csv and 5.
            clientMap.put(e.getKey(), value instanceof FileReference ? ((FileReference)value).getName() : value);
        }
        
        client.setContextParameters(clientMap);
        // Picks the tool's engine for the run's export type and reduces it to the same bitmask
        // that ToolConfigConvertor uses.
        client.setTargetExportType(ToolConfigConvertor.toClientExportType(server.getTool()
                    .getEngine(server.getExportType())));
        //User-specific permission
        client.setExecutePermission(config.getExecutePermissionIterator().next());

        // A running record shows the current date from ConfigEntry as its end; any other status
        // shows the stored finish time.
        if (server.getStatus()==ToolHistory.Status.RUNNING){
            client.setStreaming(false);
            client.setStopOrCurrentRunning(config.getCurrentDate());
        } else {
            client.setStreaming(false);
            client.setStopOrCurrentRunning(server.getFinish());
        }
        return client;
    }

    
    @Override
    protected UIToolHistory factoryClient(ToolHistory server) {
        return new UIToolHistory();
    }
}
