/*
 * Converts a model data source between server and client. toClient copies identity, name,
 * connection name, database, raw config, last sync time and the read-only flag, reading the
 * database and config from the options object. toServer writes back only the base fields, the name
 * and the read-only flag. The bean argument is not read in either direction.
 */
package com.sydeto.dbmaster.gwt.module.database.convertor;

import com.sydeto.dbmaster.gwt.module.database.client.model.UIModelDataSource;
import com.sydeto.dbmaster.model.ModelDataSource;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;

public class ModelDataSourceConvertor extends AbstractListEntityConvertor<UIModelDataSource, ModelDataSource,String> {

    public static final ModelDataSourceConvertor INSTANCE = new ModelDataSourceConvertor();

   
    private ModelDataSourceConvertor(){}

    @Override
    public UIModelDataSource toClient(UIModelDataSource client, ModelDataSource server,String bean) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server,bean);
        client.setName(server.getName());
        client.setConnectionName(server.getConnectionName());
        // getOptions() must return a non-null object, or this line throws.
        client.setDatabase(server.getOptions().getDatabase());
        client.setConfig(server.getOptions().getRawConfig());
        client.setLastSynch(server.getLastSynch());
        client.setReadonly(server.isReadonly());
        client.setConfig(server.getOptions().getRawConfig());
        return client;
    }
    
    @Override
    public ModelDataSource toServer(UIModelDataSource client, ModelDataSource server,String bean) {
        // The connection name, database and config are not copied back to the server entity.
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server,bean);
        server.setName(client.getName());
        server.setReadonly(client.isReadonly());
        
        return server;
    }
    @Override
    protected UIModelDataSource factoryClient(ModelDataSource server) { 
        return new  UIModelDataSource();
    }
    
}
