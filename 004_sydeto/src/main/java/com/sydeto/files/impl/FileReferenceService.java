/*
 * Persistence operations for DbmFileRef records: lookup by id or by name, create, update, delete,
 * and a paged listing driven by a QueryRequest.
 */
package com.sydeto.files.impl;

import com.sydeto.files.model.DbmFileRef;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;

public interface FileReferenceService {
    DbmFileRef findById(long id);
    
    DbmFileRef findByName(String name);
    
    public void create(DbmFileRef fileRef);
    
    public void update(DbmFileRef fileRef);
    
    public void delete(long id);

    public Slice<DbmFileRef> getSlice(QueryRequest request);
}
