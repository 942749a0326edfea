/*
 * Installs BaseFilesModule and exposes the upload and download URL prefixes as @Named String
 * bindings for other components to inject.
 */
package com.sydeto.gwt.files.guice;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

/**
 * Default files servlet binding.
 * 
 */
public final class GwtFilesModule extends AbstractModule {
    private final String fileUpploadUrlPrefix;
    private final String fileDownloadUrlPrefix;

    public GwtFilesModule(String fileUpploadUrlPrefix, String fileDownloadUrlPrefix) {
        this.fileUpploadUrlPrefix = fileUpploadUrlPrefix;
        this.fileDownloadUrlPrefix = fileDownloadUrlPrefix;
    }

    @Override
    protected void configure() {

        install(new BaseFilesModule());

        // Binding names keep the spelling "fileUploadUrlPrefix"; the field spelling differs. A
        // null prefix would make toInstance fail.
        bind(String.class).annotatedWith(Names.named("fileUploadUrlPrefix")).toInstance(fileUpploadUrlPrefix);
        bind(String.class).annotatedWith(Names.named("fileDownloadUrlPrefix")).toInstance(fileDownloadUrlPrefix);
    }

    /**
     * The class is final, so any two instances compare equal and a second install with other
     * prefixes is skipped.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else {
            return obj.getClass() == this.getClass();
        }
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

}
