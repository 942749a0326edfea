/*
 * Wires the server side of the database explorer into Guice by installing three sub-modules from
 * configure. The first registers custom-field keys for the model entity classes. The second binds
 * dispatch actions to their handlers. The third binds client model classes, each under a store
 * name, to backend handlers. Handlers such as ModelDataSourceObjectBackendHandler and
 * ColumnsBackendHandler then delegate loading, updating and deleting to their backend service
 * classes.
 */
package com.sydeto.dbmaster.gwt.module.database.guice;

import com.sydeto.dbmaster.custom.field.server.binding.CustomFieldMapModule;
import com.sydeto.dbmaster.gwt.module.database.client.history.action.LoadSyncSessionHistoryHtmlAction;
import com.sydeto.dbmaster.gwt.module.database.client.history.model.UIDataSourceSyncHistory;
import com.sydeto.dbmaster.gwt.module.database.client.legacy.SuggestColumnAction;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIColumn;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIModelDataSourceObject;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIModelObject;
import com.sydeto.dbmaster.gwt.module.database.handler.ColumnsBackendHandler;
import com.sydeto.dbmaster.gwt.module.database.handler.DataSourceSyncHistoryBackendHandler;
import com.sydeto.dbmaster.gwt.module.database.handler.LoadSyncSessionHistoryHtmlActionHandler;
import com.sydeto.dbmaster.gwt.module.database.handler.ModelDataSourceObjectBackendHandler;
import com.sydeto.dbmaster.gwt.module.database.handler.ModelObjectBackendHandler;
import com.sydeto.dbmaster.gwt.module.database.handler.SuggestColumnActionHandler;
import com.sydeto.dbmaster.model.Column;
import com.sydeto.dbmaster.model.Function;
import com.sydeto.dbmaster.model.Model;
import com.sydeto.dbmaster.model.ModelDataSource;
import com.sydeto.dbmaster.model.Parameter;
import com.sydeto.dbmaster.model.Procedure;
import com.sydeto.dbmaster.model.Table;
import com.sydeto.dbmaster.model.View;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.gwt.dispatch.server.guice.ActionHandlerModule;
import com.sydeto.persistence.server.guice.PersistenceHandlerModule;

public final class DatabaseExplorerGwtModule extends AbstractSingletonModule {
    
    /**
     * Each install call registers an anonymous subclass whose configureHandlers supplies the
     * bindings, and configure does nothing besides these three installs.
     */
    protected void configure() {
        install(new CustomFieldMapModule() {
            
            @Override
            protected void configureHandlers() {
                // Maps a lower-case key to each model entity class so custom fields can be
                // attached by that key; the eight keys here are all distinct.
                map("model",Model.class);
                map("modeldatasource",ModelDataSource.class);
                map("table", Table.class);
                map("view", View.class);
                map("procedure", Procedure.class);
                map("function", Function.class);
                map("column", Column.class);
                map("parameter", Parameter.class);
            }
        });
        
        install(new ActionHandlerModule() {
            protected void configureHandlers() {
                // Routes each dispatched action of the given class to the handler class named
                // beside it.
                bindHandler(SuggestColumnAction.class,      SuggestColumnActionHandler.class);
                bindHandler(LoadSyncSessionHistoryHtmlAction.class,LoadSyncSessionHistoryHtmlActionHandler.class);
            }
        });
        
        install(new PersistenceHandlerModule() {
            protected void configureHandlers() {
                // Binds a client model class and a string name to its backend handler. All four
                // kinds of data-source object share the "objects" binding, and that handler picks
                // a convertor for each type.
                bindHandler(UIModelObject.class, "models", ModelObjectBackendHandler.class);
                bindHandler(UIModelDataSourceObject.class, "objects", ModelDataSourceObjectBackendHandler.class);
                
                bindHandler(UIDataSourceSyncHistory.class, "ds-sync-history", DataSourceSyncHistoryBackendHandler.class);
                
                bindHandler(UIColumn.class, "columns", ColumnsBackendHandler.class);
            }
        });
    }
}
