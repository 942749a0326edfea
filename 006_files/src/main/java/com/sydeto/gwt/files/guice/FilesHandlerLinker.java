/*
 * Runs once at injector creation through static injection: it gathers every FilesHandlerMap
 * binding, resolves each into a callback and registers it with FilesMechanism under the map's id.
 * Class-based entries are instantiated through the injector, so they get their own dependencies
 * injected.
 */
package com.sydeto.gwt.files.guice;

import com.sydeto.gwt.files.DownloadCallback;
import com.sydeto.gwt.files.FilesMechanism;
import com.sydeto.gwt.files.UploadCallback;
import com.google.inject.Binding;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;

import java.util.List;

abstract class FilesHandlerLinker {
    private FilesHandlerLinker() {
    };

    @Inject
    public static void linkHandlers(Injector injector, FilesMechanism registry) {
        List<Binding<FilesHandlerMap>> bindings = injector
                .findBindingsByType(TypeLiteral.get(FilesHandlerMap.class));

        for (Binding<FilesHandlerMap> binding : bindings) {
            FilesHandlerMap map = binding.getProvider().get();

            String id = map.getId();
            Class<? extends DownloadCallback> downloadCallbackClass = map.getDownloadCallbackClass();
            Class<? extends UploadCallback> uploadCallbackClass = map.getUploadCallbackClass();
            DownloadCallback downloadCallback = map.getDownloadCallback();
            UploadCallback uploadCallback = map.getUploadCallback();
            
            // Checks run in a fixed order: download class, upload class, download instance, then
            // upload instance. Each map from FilesHandlerModule sets exactly one of the four, so
            // only one branch matches; if all four were null, addUploadCallback would receive
            // null.
            if (downloadCallbackClass != null) {
                registry.addDownloadCallback(id,
                        injector.getInstance(downloadCallbackClass));
            } else if (uploadCallbackClass != null) {
                registry.addUploadCallback(id, injector.getInstance(uploadCallbackClass));
            } else if (downloadCallback != null) {
                registry.addDownloadCallback(id, downloadCallback);
            } else {
                registry.addUploadCallback(id, uploadCallback);
            }
        }
    }

}
