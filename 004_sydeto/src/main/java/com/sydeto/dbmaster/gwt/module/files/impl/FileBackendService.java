/*
 * Serves paged file listings and deletions for UIFile. pageLoad maps the client sort column to a
 * storage field name and asks FileReferenceService for one slice of references. onDelete looks the
 * file up by name in FileService and deletes it.
 */
package com.sydeto.dbmaster.gwt.module.files.impl;

import com.sydeto.dbmaster.gwt.module.files.client.model.UIFile;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.files.FileService;
import com.sydeto.files.impl.FileReferenceService;
import com.sydeto.files.model.DbmFileRef;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;

public class FileBackendService extends AbstractBackendService<DbmFileRef, UIFile,Object> {

    @Override
    public Slice<DbmFileRef> pageLoad(int offset, int limit, SortInfo sort,
            ModelData config) throws DispatchException {
        
        OrderBy orderBy=null;
        
        if (OrderByParser.hasSortInfo(sort)) {
            String sortField = null;
            
            // Only four columns are sortable. For example, "author" becomes "user" and
            // "entity-updated" becomes "updated"; any other column leaves sortField null, and the
            // slice loads unsorted.
            if ("name".equals(sort.getSortField())) {
                sortField = "name";
            } else if ("size".equals(sort.getSortField())) {
                sortField = "size";
            } else if ("entity-updated".equals(sort.getSortField())) {
                sortField = "updated";
            } else if ("author".equals(sort.getSortField())) {
                sortField = "user";
            }
            
            if (sortField==null) {
                orderBy = null;
            } else {
                // The order is ascending unless the direction is DESC, so a NONE direction also
                // sorts ascending.
                orderBy = OrderBy.standardBy(sortField, sort.getSortDir()!=Style.SortDir.DESC);
            }
        }
        
        return getInstance(FileReferenceService.class).getSlice(new QueryRequest(offset, limit, orderBy, null));
    }
    
    @Override
    public void onDelete(RpcMap config, UIFile model) throws DispatchException {
        FileService fileService = getInstance(FileService.class);
        // Deletion goes by the model's name rather than its entity id, so the file is first
        // resolved through FileService.
        fileService.deleteFile(fileService.getFile(model.getName()));
    }

}
