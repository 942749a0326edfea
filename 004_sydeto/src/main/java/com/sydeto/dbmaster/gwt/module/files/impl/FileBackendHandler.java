/*
 * Backend handler for UIFile that gives its base adapter the shared FileReferenceConvertor and the
 * FileBackendService class, so conversion and loading go through those two.
 */
package com.sydeto.dbmaster.gwt.module.files.impl;

import com.sydeto.dbmaster.gwt.module.files.client.model.UIFile;
import com.sydeto.dbmaster.gwt.module.files.convertor.FileReferenceConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;
import com.sydeto.files.model.DbmFileRef;

public class FileBackendHandler extends BackendHandlerServiceAdapter<DbmFileRef, UIFile,Object> {

    protected FileBackendHandler() {
        super(FileReferenceConvertor.INSTANCE, FileBackendService.class);
    }

}
