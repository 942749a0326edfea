/*
 * Guice module that wires up the file feature. It registers FileBackendHandler for UIFile entities
 * under the key "files", binds the download and upload callbacks under the key "file", and
 * publishes the download id and file name parameter names as named string constants.
 */
package com.sydeto.dbmaster.gwt.module.files.guice;

import com.sydeto.dbmaster.gwt.module.files.client.model.UIFile;
import com.sydeto.dbmaster.gwt.module.files.impl.FileBackendHandler;
import com.sydeto.files.impl.FileServiceDownloadCallback;
import com.sydeto.files.impl.FileServiceUploadCallback;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.gwt.files.guice.FilesHandlerModule;
import com.sydeto.persistence.server.guice.PersistenceHandlerModule;
import com.google.inject.name.Names;

public class FileServiceGwtModule extends AbstractSingletonModule {
    
    protected void configure() {
        
        install(new PersistenceHandlerModule() {
            protected void configureHandlers() {
                bindHandler(UIFile.class, "files", FileBackendHandler.class);
            }
        });
        
        install(new FilesHandlerModule() {
            
            protected void configureHandlers() {
                bindDownloadHandler("file", FileServiceDownloadCallback.class);
                bindUploadHandler("file", FileServiceUploadCallback.class);
            }
        });

        
        // Code that injects @Named("file.download.id") or @Named("file.download.name") receives
        // "file" and "name" respectively.
        bindConstant().annotatedWith(Names.named("file.download.id")).to(FILE_DOWNLOAD_ID);
        bindConstant().annotatedWith(Names.named("file.download.name")).to(FILE_NAME);
    }
    
    public static final String FILE_DOWNLOAD_ID = "file";
    /**
     * Equal to FILE_DOWNLOAD_ID, matching the single "file" key that both the download and the
     * upload callback are bound under.
     */
    public static final String FILE_UPLOAD_ID   = FILE_DOWNLOAD_ID;
    public static final String FILE_NAME        = "name";
}
