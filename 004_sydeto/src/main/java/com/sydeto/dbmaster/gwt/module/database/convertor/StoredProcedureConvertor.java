/*
 * Converts a stored procedure for the client. The shared object convertor copies the base fields
 * and the name, and then AggregateTextGenerator renders the source as an encoded HTML block.
 * toServer writes back only the base fields.
 */
package com.sydeto.dbmaster.gwt.module.database.convertor;

import com.sydeto.dbmaster.gwt.module.database.client.model.UIStoredProcedure;
import com.sydeto.dbmaster.model.Procedure;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;

public class StoredProcedureConvertor extends AbstractListEntityConvertor<UIStoredProcedure, Procedure,Object> {
    
    public static final StoredProcedureConvertor INSTANCE = new StoredProcedureConvertor();
    
    private StoredProcedureConvertor(){}
    
    @Override
    public UIStoredProcedure toClient(UIStoredProcedure client, Procedure server,Object bean) {
        ModelDataSourceObjectConvertor.INSTANCE.toClient(client, server, bean);
        // The client receives an empty string when the procedure has no source.
        client.setSource(AggregateTextGenerator.asHtml(server));
        return client;
    }
    
    @Override
    public Procedure toServer(UIStoredProcedure client, Procedure server,Object bean) {
        ModelDataSourceObjectConvertor.INSTANCE.toServer(client, server,bean);
        // The source and any other procedure fields edited on the client are not copied back.
        return server; // readonly
    }
    
    @Override
    protected UIStoredProcedure factoryClient(Procedure server) { 
        return new UIStoredProcedure();
    }
}
