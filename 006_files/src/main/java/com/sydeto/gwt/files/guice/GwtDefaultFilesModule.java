/*
 * Convenience module that installs GwtFilesModule with the given upload and download URL prefixes,
 * "/upload" and "/download" unless others are passed. It also keeps a size threshold and a
 * repository directory, which configure does not use.
 */
package com.sydeto.gwt.files.guice;

import com.google.inject.AbstractModule;

import java.io.File;

/**
 * Default files servlet binding.
 * 
 */
public final class GwtDefaultFilesModule extends AbstractModule {

    protected final int sizeThreshold;
    protected final File repository;
    private final String fileUpploadUrlPrefix;
    private final String fileDownloadUrlPrefix;

    @Override
    protected void configure() {
        // Only the two prefixes reach the installed module.
        install(new GwtFilesModule(fileUpploadUrlPrefix, fileDownloadUrlPrefix));
    }

    public GwtDefaultFilesModule() {
        // Defaults to a threshold of 10 * 1024 = 10240 and a null repository, which in turn
        // selects "/upload" and "/download".
        this(10 * 1024, null); // 10kb
    }

    public GwtDefaultFilesModule(int sizeThreshold, String fileUpploadUrlPrefix, String fileDownloadUrlPrefix) {
        this(sizeThreshold, null, fileUpploadUrlPrefix, fileDownloadUrlPrefix);
    }

    public GwtDefaultFilesModule(int sizeThreshold) {
        this(sizeThreshold, null);
    }

    public GwtDefaultFilesModule(int sizeThreshold, File repository) {
        this(sizeThreshold, repository, "/upload", "/download");
    }

    public GwtDefaultFilesModule(int sizeThreshold, File repository, String fileUpploadUrlPrefix, String fileDownloadUrlPrefix) {
        this.sizeThreshold = sizeThreshold;
        this.repository = repository;
        this.fileUpploadUrlPrefix = fileUpploadUrlPrefix;
        this.fileDownloadUrlPrefix = fileDownloadUrlPrefix;
    }

    /**
     * Any two instances compare equal whatever their prefixes, so Guice installs only the first
     * one it meets.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof GwtDefaultFilesModule;
    }

    @Override
    public int hashCode() {
        return GwtDefaultFilesModule.class.hashCode();
    }

}
