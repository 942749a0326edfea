/*
 * Guice module that binds the file service interfaces to their implementations and provides the
 * storage directory path. The download id and name strings must be bound by another module, or
 * creating the injector fails.
 */
package com.sydeto.files.guice;

import com.sydeto.cfg.IPropertySupplier;
import com.sydeto.files.FileService;
import com.sydeto.files.impl.FileReferenceService;
import com.sydeto.files.impl.FileReferenceServiceImpl;
import com.sydeto.files.impl.FileServiceImpl;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.util.DataDirHelper;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

public class FileServiceModule extends AbstractSingletonModule {
    public static final String FILE_SERVICE_DIR     = "file.service.dir";
    public static final String FILE_DOWNLONAD_ID    = "file.download.id";
    public static final String FILE_DOWNLOAD_NAME = "file.download.name";
    
    @Override
    protected void configure() {
        bind(FileService.class).to(FileServiceImpl.class);
        bind(FileReferenceService.class).to(FileReferenceServiceImpl.class);
        
        // check if bindings exists
        requireBinding(Key.get(String.class, Names.named(FILE_DOWNLONAD_ID)));
        // FileServiceDownloadCallback looks up this binding to learn which request parameter holds
        // the file name.
        requireBinding(Key.get(String.class, Names.named(FILE_DOWNLOAD_NAME)));
    }

    @Provides
    @Named(FILE_SERVICE_DIR)
    String provider(IPropertySupplier config) {
        // This is plain concatenation: a data dir of "/data/" gives "/data/files", while one
        // without a trailing separator gives a name such as "/datafiles".
        return config.getProperty(FILE_SERVICE_DIR, DataDirHelper.getDataDir() + "files");
    }
}
