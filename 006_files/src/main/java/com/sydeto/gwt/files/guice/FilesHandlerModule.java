/*
 * Base module for declaring file handlers: subclasses implement configureHandlers and call the
 * bind methods, each of which binds a FilesHandlerMap under a fresh unique annotation. configure
 * always installs BaseFilesModule first, so FilesHandlerLinker later finds all these bindings by
 * type and registers the callbacks with FilesMechanism. Many such modules can coexist, since
 * BaseFilesModule is installed only once.
 */
package com.sydeto.gwt.files.guice;

import com.sydeto.gwt.files.DownloadCallback;
import com.sydeto.gwt.files.UploadCallback;
import com.google.inject.AbstractModule;
import com.google.inject.internal.UniqueAnnotations;

public abstract class FilesHandlerModule extends AbstractModule {

    /**
     * Value object that carries one handler registration from module setup to FilesHandlerLinker;
     * each factory fills exactly one of the four callback fields and leaves the rest null.
     */
    private static class FilesHandlerMapImpl implements FilesHandlerMap {
        private final String id;
        private final Class<? extends DownloadCallback> downloadCallbackClass;
        private final Class<? extends UploadCallback> uploadCallbackClass;
        private final DownloadCallback downloadCallback;
        private final UploadCallback uploadCallback;
        
        /**
         * Fills only downloadCallbackClass, the fourth constructor argument.
         */
        public static FilesHandlerMapImpl buildDownloadMap(String id,
                Class<? extends DownloadCallback> downloadCallback) {
            return new FilesHandlerMapImpl(id, null, null, downloadCallback, null);
        }

        /**
         * Fills only uploadCallbackClass, the fifth constructor argument.
         */
        public static FilesHandlerMapImpl buildUploadMap(String id,
                Class<? extends UploadCallback> uploadCallback) {
            return new FilesHandlerMapImpl(id, null, null, null, uploadCallback);
        }

        /**
         * Fills only the download instance, the second constructor argument.
         */
        public static FilesHandlerMapImpl buildDownloadMap(String id,
                DownloadCallback downloadCallback) {
            return new FilesHandlerMapImpl(id, downloadCallback, null, null, null);
        }

        /**
         * Fills only the upload instance, the third constructor argument.
         */
        public static FilesHandlerMapImpl buildUploadMap(String id,
                UploadCallback uploadCallback) {
            return new FilesHandlerMapImpl(id, null, uploadCallback, null, null);
        }
        
        /**
         * Instances come before classes in this parameter list, which is the reverse of the field
         * order, so factories must place nulls by position.
         */
        private FilesHandlerMapImpl(String id, DownloadCallback downloadCallback,
                UploadCallback uploadCallback,
                Class<? extends DownloadCallback> downloadCallbackClass,
                Class<? extends UploadCallback> uploadCallbackClass) {
            this.id = id;
            this.downloadCallback = downloadCallback;
            this.uploadCallback = uploadCallback;
            this.downloadCallbackClass = downloadCallbackClass;
            this.uploadCallbackClass = uploadCallbackClass;
        }

        @Override
        public String getId() {
            return id;
        }
        
        @Override
        public Class<? extends DownloadCallback> getDownloadCallbackClass() {
            return downloadCallbackClass;
        }
        
        @Override
        public Class<? extends UploadCallback> getUploadCallbackClass() {
            return uploadCallbackClass;
        }
        
        @Override
        public DownloadCallback getDownloadCallback() {
            return downloadCallback;
        }
        
        @Override
        public UploadCallback getUploadCallback() {
            return uploadCallback;
        }
    }

    /**
     * Don't override. Override {@link FilesHandlerModule#configureHandlers} instead
     */
    @Override
    protected final void configure() {
        // BaseFilesModule is installed before the handlers are bound so that static injection of
        // the linker is always requested; being final, configure cannot skip this step.
        install(new BaseFilesModule());
        configureHandlers();
    }

    /**
     * This is overridden by subclasses to specify the various handlers that
     * are part of this module.
     */
    protected abstract void configureHandlers();

    /**
     * Registers the given type as a handler
     * 
     * This method is equivalent to the following:
     * <br>
     * <pre>
     * bind(FilesHandlerMap.class).annotatedWith(UniqueAnnotations.create()).toInstance(
     *    FilesHandlerMapImpl.buildDownloadMap(path, handlerClass));
     * </pre>
      */
    protected void bindDownloadHandler(String path,
            Class<? extends DownloadCallback> handlerClass) {
        // The fresh annotation gives each call its own binding key, so repeated FilesHandlerMap
        // bindings do not clash and all are returned by findBindingsByType.
        bind(FilesHandlerMap.class).annotatedWith(UniqueAnnotations.create())
                .toInstance(
                        FilesHandlerMapImpl.buildDownloadMap(path,
                                handlerClass));
    }

    /**
     * Registers the given type as a handler
     * 
     * This method is equivalent to the following:
     * <br>
     * <pre>
     * bind(FilesHandlerMap.class).annotatedWith(UniqueAnnotations.create()).toInstance(
     *    FilesHandlerMapImpl.buildUploadMap(path, handlerClass));
     * </pre>
      */
    protected void bindUploadHandler(String path,
            Class<? extends UploadCallback> handlerClass) {
        // The class is not instantiated here; the injector builds it later when the linker runs.
        bind(FilesHandlerMap.class).annotatedWith(UniqueAnnotations.create())
                .toInstance(
                        FilesHandlerMapImpl.buildUploadMap(path, handlerClass));
    }

    /**
     * Registers the given callback as a handler
     * 
     * This method is equivalent to the following:
     * <br>
     * <pre>
     * bind(FilesHandlerMap.class).annotatedWith(UniqueAnnotations.create()).toInstance(
     *    FilesHandlerMapImpl.buildDownloadMap(path, callback));
     * </pre>
      */
    protected void bindDownloadHandler(String path, DownloadCallback callback) {
        // The given instance itself is registered, so it is shared across every request it serves.
        bind(FilesHandlerMap.class).annotatedWith(UniqueAnnotations.create())
                .toInstance(
                        FilesHandlerMapImpl.buildDownloadMap(
                                path, callback));
    }

    /**
     * Registers the given callback as a handler
     * 
     * This method is equivalent to the following:
     * <br>
     * <pre>
     * bind(FilesHandlerMap.class).annotatedWith(UniqueAnnotations.create()).toInstance(
     *    FilesHandlerMapImpl.buildUploadMap(path, callback));
     * </pre>
      */
    protected void bindUploadHandler(String path, UploadCallback callback) {
        bind(FilesHandlerMap.class).annotatedWith(UniqueAnnotations.create())
                .toInstance(
                        FilesHandlerMapImpl.buildUploadMap(
                                path, callback));
    }

    /**
     * Equality is by exact runtime class, so installing the same subclass twice is deduplicated by
     * Guice while different subclasses all get installed.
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
