/*
 * Serves column and parameter rows to the client by wrapping an anonymous convertor around
 * ColumnsBackendService. The convertor checks each entity's runtime type, sends Parameter entities
 * to ParameterConvertor and all others to ColumnConvertor. This lets one handler serve both kinds
 * through the UIColumn type.
 */
package com.sydeto.dbmaster.gwt.module.database.handler;

import com.sydeto.dbmaster.gwt.module.database.client.model.UIColumn;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIParameter;
import com.sydeto.dbmaster.gwt.module.database.convertor.ColumnConvertor;
import com.sydeto.dbmaster.gwt.module.database.convertor.ParameterConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;
import com.sydeto.dbmaster.model.Column;
import com.sydeto.dbmaster.model.Parameter;
import com.sydeto.gwt.convertor.ListEntityConvertor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ColumnsBackendHandler extends BackendHandlerServiceAdapter<Column, UIColumn, Map<String,Object>> {
    protected ColumnsBackendHandler() {
        super(
            new ListEntityConvertor<UIColumn, Column, Map<String,Object>>() {
                @Override
                public UIColumn toClient(UIColumn client, Column server, Map<String,Object> config) {
                    // Parameter is tested first, and the Column branch takes everything else.
                    if (server instanceof Parameter) {
                        return ParameterConvertor.INSTANCE.toClient((Parameter)server, config);
                    } else {
                        return ColumnConvertor.INSTANCE.toClient(server, config);
                    }
                }

                @Override
                public Column toServer(UIColumn client, Column server, Map<String,Object> config) {
                    // The branch is chosen by the client object's type, so a UIParameter has to
                    // arrive paired with a Parameter entity for the cast to succeed.
                    if (client instanceof UIParameter) {
                        return ParameterConvertor.INSTANCE.toServer((UIParameter)client, (Parameter)server, config);
                    } else {
                        return ColumnConvertor.INSTANCE.toServer(client, server, config);
                    }
                }

                @Override
                public ArrayList<UIColumn> toClientList(List<Column> server, Map<String,Object> config) {
                    // A null list gives null and an empty list gives an empty result. Element
                    // order is kept, and the result is presized to the input.
                    if (server == null) return null;
                    ArrayList<UIColumn> result = new ArrayList<UIColumn>(server.size());
                    for (Column s:server){
                        result.add( toClient((s instanceof Parameter)?new UIParameter():new UIColumn(), s, config));
                    }
                    return result;
                }
            },
            ColumnsBackendService.class);
        
    }
}
