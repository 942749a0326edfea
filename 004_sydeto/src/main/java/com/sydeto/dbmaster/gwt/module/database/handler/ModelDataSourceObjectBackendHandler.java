/*
 * Serves tables, views, stored procedures and functions through one store by pairing
 * ModelDataSourceObjectBackendService with an anonymous convertor. On the way to the client, the
 * convertor checks the entity's runtime type and delegates to the matching singleton convertor.
 * factoryClient uses the same checks to create the matching client subclass. Updates in the
 * service copy fields with ModelDataSourceObjectConvertor directly.
 */
package com.sydeto.dbmaster.gwt.module.database.handler;

import com.sydeto.dbmaster.gwt.module.database.client.model.UIFunction;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIModelDataSourceObject;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIStoredProcedure;
import com.sydeto.dbmaster.gwt.module.database.client.model.UITable;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIView;
import com.sydeto.dbmaster.gwt.module.database.convertor.FunctionConvertor;
import com.sydeto.dbmaster.gwt.module.database.convertor.StoredProcedureConvertor;
import com.sydeto.dbmaster.gwt.module.database.convertor.TableConvertor;
import com.sydeto.dbmaster.gwt.module.database.convertor.ViewConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;
import com.sydeto.dbmaster.model.Function;
import com.sydeto.dbmaster.model.ModelObject;
import com.sydeto.dbmaster.model.Procedure;
import com.sydeto.dbmaster.model.Table;
import com.sydeto.dbmaster.model.View;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;

public class ModelDataSourceObjectBackendHandler extends BackendHandlerServiceAdapter<ModelObject, UIModelDataSourceObject, Object> {
    public ModelDataSourceObjectBackendHandler() {
        super(new AbstractListEntityConvertor<UIModelDataSourceObject, ModelObject, Object>(){
            @Override
            public UIModelDataSourceObject toClient(UIModelDataSourceObject client, ModelObject server, Object config) {
                // Table, View and Procedure are tested in turn; any other ModelObject falls to the
                // last branch and is cast to Function.
                if (server instanceof Table) {
                    return TableConvertor.INSTANCE.toClient((Table)server, config);
                } else if (server instanceof View) {
                    return ViewConvertor.INSTANCE.toClient((View)server, config);
                } else if (server instanceof Procedure) {
                    return StoredProcedureConvertor.INSTANCE.toClient((Procedure)server, config);
                } else { // (server instanceof Function)
                    return FunctionConvertor.INSTANCE.toClient((Function)server, config);
                }
            }

            @Override
            protected UIModelDataSourceObject factoryClient(ModelObject mo) {
               // Uses the same order of checks as toClient, so a Table gets a UITable, a View a
               // UIView, a Procedure a UIStoredProcedure, and anything else a UIFunction.
               if (mo instanceof Table) {
                    return new UITable();
                } else if (mo instanceof View) {
                    return new UIView();
                } else if (mo instanceof Procedure) {
                    return new UIStoredProcedure();
                } else { // (mo instanceof Function)
                    return new UIFunction();
                } 
            }
        },ModelDataSourceObjectBackendService.class);
    }
}
