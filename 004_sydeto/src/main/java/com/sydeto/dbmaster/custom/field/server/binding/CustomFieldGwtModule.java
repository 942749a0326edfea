/*
 * Guice module that wires the custom field server side together. It asks Guice to fill the static
 * members of the mapper linker and the config convertor. It registers dispatch handlers for
 * loading and saving the custom editor config, and persistence handlers under four string keys. It
 * also adds a spreadsheet download handler and binds the custom field service implementation.
 * CustomFieldMapModule installs a new instance of this module from each of its subclasses.
 */
package com.sydeto.dbmaster.custom.field.server.binding;

import com.sydeto.dbmaster.custom.field.client.editor.command.LoadCustomEditorConfigAction;
import com.sydeto.dbmaster.custom.field.client.editor.command.SaveCustomEditorConfigAction;
import com.sydeto.dbmaster.custom.field.client.model.UICustomFieldConfig;
import com.sydeto.dbmaster.custom.field.client.model.UICustomObjectType;
import com.sydeto.dbmaster.custom.field.server.api.ICustomFieldService;
import com.sydeto.dbmaster.custom.field.server.convertor.CustomFieldConfigConvertor;
import com.sydeto.dbmaster.custom.field.server.handler.CustomFieldBackendHandler;
import com.sydeto.dbmaster.custom.field.server.handler.CustomObjectBackendHandler;
import com.sydeto.dbmaster.custom.field.server.handler.CustomTemplateBackendHandler;
import com.sydeto.dbmaster.custom.field.server.handler.CustomTypeBackendHandler;
import com.sydeto.dbmaster.custom.field.server.handler.LoadCustomEditorConfigActionHandler;
import com.sydeto.dbmaster.custom.field.server.handler.SaveCustomEditorConfigActionHandler;
import com.sydeto.dbmaster.custom.field.server.service.CustomFieldServiceImpl;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.gwt.dispatch.server.guice.ActionHandlerModule;
import com.sydeto.gwt.files.guice.FilesHandlerModule;
import com.sydeto.itinventory.server.InventoryDownloadCallback;
import com.sydeto.persistence.server.guice.PersistenceHandlerModule;
import com.sydeto.persistence.shared.entity.UICustomObjectEntity;

public final class CustomFieldGwtModule extends AbstractSingletonModule {

    @Override
    protected void configure() {
        // Static injection runs while the injector is being created, so linkMaps copies every
        // CustomFieldMap bound by CustomFieldMapModule subclasses into the shared
        // ServerCustomFieldMapper.
        requestStaticInjection(CustomFieldMapperLinker.class);
        // The convertor's INSTANCE is built with new, not by Guice, so this is how its static
        // mapper field gets filled before toClient or toServer can run.
        requestStaticInjection(CustomFieldConfigConvertor.class);

        install(new ActionHandlerModule() {
            @Override
            protected void configureHandlers() {
                bindHandler(   SaveCustomEditorConfigAction.class,
                        SaveCustomEditorConfigActionHandler.class);

                bindHandler(   LoadCustomEditorConfigAction.class,
                        LoadCustomEditorConfigActionHandler.class);
            }
        });
        install(new PersistenceHandlerModule() {
            @Override
            protected void configureHandlers() {
                // UICustomFieldConfig is bound twice, under custom-field and again under
                // template-field, so the string key and not the client class decides which handler
                // class serves a request.
                bindHandler(UICustomFieldConfig.class, "custom-field",
                      CustomFieldBackendHandler.class);
                
                bindHandler(UICustomObjectType.class, "custom-type",
                    CustomTypeBackendHandler.class);
                
                bindHandler(UICustomObjectEntity.class, "custom-object",
                    CustomObjectBackendHandler.class);
                
                bindHandler(UICustomFieldConfig.class, "template-field",
                      CustomTemplateBackendHandler.class);
            }
        });
        install(new FilesHandlerModule() {
            @Override
            protected void configureHandlers() {
                // The key export_custom_object selects this download callback, and both
                // constructor arguments are the same string, custom-objects.xls.
                bindDownloadHandler("export_custom_object", new InventoryDownloadCallback("custom-objects.xls", "custom-objects.xls"));
            }
        });
        
        bind(ICustomFieldService.class).to(CustomFieldServiceImpl.class);
    }
}
