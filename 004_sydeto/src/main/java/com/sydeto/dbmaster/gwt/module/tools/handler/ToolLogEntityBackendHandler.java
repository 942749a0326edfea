/*
 * Pages through the log of one tool execution, filtered by a severity bit mask and a message
 * substring. Each call reads the whole log from the start, counts entries of every severity, and
 * returns the requested page together with those per-severity counts.
 */
package com.sydeto.dbmaster.gwt.module.tools.handler;

import static com.sydeto.gwt.convertor.AbstractListEntityConvertor.enumCastById;

import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolLogRecord;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.server.handler.BackendHandler;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.tools.api.ToolLogEntry;
import com.sydeto.tools.api.ToolLogEntry.Severity;
import com.sydeto.tools.api.ToolLogReader;
import com.sydeto.tools.impl.api.ToolService2;
import com.sydeto.util.InjectorUtil;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.IOUtils;

public class ToolLogEntityBackendHandler extends BackendHandler<UIToolLogRecord> {
    
    /**
     * Config keys: "e" is the execution id, "b" the severity bits, "q" an optional substring, and
     * "l" asks for the last page. A missing "l" becomes the string "null", which parses as false.
     * The returned offset may differ from the one asked for, and the total is the number of
     * entries that pass the filter.
     */
    public ExPagingLoadResult<UIToolLogRecord> pageLoad(int offset, int limit,
            SortInfo sort, ModelData config) throws DispatchException {
        
        long executionId = (Long)config.get("e");
        int bits = (Integer)config.get("b");
        String query = (String)config.get("q");
        boolean lastPage = Boolean.parseBoolean(""+(Boolean)config.get("l"));
        
        ToolLogReader reader = null;
        // One slot per Severity ordinal. It counts every entry read, not just those that pass the
        // filter, and every path reads the log to the end.
        int[] counter = new int[Severity.values().length];
        try {
            reader = InjectorUtil.getInstance(ToolService2.class).getToolLog(executionId);
            int count = 0;
            List<ToolLogEntry> result = new ArrayList<ToolLogEntry>(limit);
            if (lastPage) {
                while (reader.hasMoreElements()) {
                    ToolLogEntry log = reader.nextElement();
                    counter[log.getSeverity().ordinal()]++;
                    if (accept(log, bits, query)) {
                        // Newer entries are inserted at count%limit, so the newest partial page
                        // ends up at the front. With limit 3 and five accepted entries a to e, the
                        // list becomes [d,e,a,b,c], and the subList below keeps [d,e].
                        result.add(count%limit, log);
                        count++;
                    }
                }
                // ((count-1)%limit)+1 is the size of the last page: 2 for count 5 and limit 3, 3
                // for count 6. For count 0 it is 0, giving an empty page at offset 0.
                result = result.subList(0,((count-1)%limit)+1);
                offset = count-result.size();
            } else {
                // Offsets must fall on page boundaries, because the page arithmetic below assumes
                // it.
                if (offset%limit!=0) {
                    throw new IllegalArgumentException("Invalid offset: "+offset+"%"+limit+"!=0");
                }
                // SKIP
                while (count<offset && reader.hasMoreElements()) {
                    ToolLogEntry log = reader.nextElement();
                    counter[log.getSeverity().ordinal()]++;
                    if (accept(log, bits, query)) {
                        result.add(count%limit, log);
                        count++;
                    }
                }
                result = result.subList(0,((count-1)%limit)+1);
                // The log ran out before the requested offset, so the last page actually reached
                // is returned with its real offset.
                if (!reader.hasMoreElements()) {
                    offset = count-result.size();
                } else {
                    // TO NEXT PAGE
                    List<ToolLogEntry> newResult = new ArrayList<ToolLogEntry>(limit);
                    while (reader.hasMoreElements()) {
                        ToolLogEntry log = reader.nextElement();
                        counter[log.getSeverity().ordinal()]++;
                        if (accept(log, bits, query)) {
                            // Only entries from offset up to offset+limit make the page, but count
                            // keeps rising so it ends as the full filtered total. With offset 6
                            // and limit 3, accepted entries 6 to 8 are kept.
                            if (count<offset+limit) {
                                newResult.add(log);
                            }
                            count++;
                        }
                    }
                    if (!newResult.isEmpty()) {
                        result = newResult;
                    } else {
                        // Nothing passed the filter beyond offset, so the preceding page is
                        // returned instead of an empty one, with its offset adjusted to match.
                        offset = count-result.size();
                    }
                }
            }
            ArrayList<UIToolLogRecord> clientResult = convertToClient(executionId, result);
            RpcMap extraMap = new RpcMap();
            // Counts travel in the extra map under the severity ordinal as a string key, "0"
            // upward.
            for (int i = 0; i<counter.length; i++) {
                extraMap.put(""+i, counter[i]);
            }
            return new ExPagingLoadResult<UIToolLogRecord>(clientResult, offset, count, extraMap);
        } finally {
            // Closed in finally so the log is released on every exit, including the
            // IllegalArgumentException above.
            IOUtils.closeQuietly(reader);
        }
    }

    private ArrayList<UIToolLogRecord> convertToClient(long executionId, List<ToolLogEntry> result) {
        ArrayList<UIToolLogRecord> clientResult = new ArrayList<UIToolLogRecord>(result.size());
        for (ToolLogEntry log:result) {
            // The server severity is mapped to the client enum by id. The execution id and the
            // entry index are carried into each record.
            clientResult.add(new UIToolLogRecord(log.getDate(), enumCastById(UIToolLogRecord.Severity.class, log.getSeverity()),
                                                 log.getMessage(), executionId, log.getIndex()));
        }
        return clientResult;
    }
    
    private boolean accept(ToolLogEntry log, int bits, String query) {
        // A null query accepts any message. Otherwise the match is a case-sensitive substring
        // test.
        return ToolLogEntry.Severity.checkBit(log.getSeverity(),bits) 
                && (query==null || log.getMessage().contains(query)); 
    }
}
