/*
 * Guice module that requests static injection of FilesHandlerLinker, so handler maps are linked
 * into the registry when the injector is created.
 */
package com.sydeto.gwt.files.guice;

import com.google.inject.AbstractModule;

final class BaseFilesModule extends AbstractModule {

    @Override
    protected void configure() {
        /* 
         * Injecting the {@link FilesHandlerMap}'s at injector creation time.
         */
        requestStaticInjection(FilesHandlerLinker.class);
    }

    @Override
    public int hashCode() {
        return BaseFilesModule.class.hashCode();
    }

    /**
     * Every instance is equal, so Guice installs it only once even when several modules install
     * it.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof BaseFilesModule;
    }

}
