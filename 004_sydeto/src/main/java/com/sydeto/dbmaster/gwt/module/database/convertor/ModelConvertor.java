/*
 * Converts a model between its server entity and client form, copying the name and read-only flag
 * in both directions. Data sources are converted and attached to the client model only when the
 * bean argument equals COPY_CHILDREN, so other calls send the model without its children.
 */
package com.sydeto.dbmaster.gwt.module.database.convertor;

import com.sydeto.dbmaster.gwt.module.database.client.model.UIModel;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIModelDataSource;
import com.sydeto.dbmaster.model.Model;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;

import java.util.List;

public class ModelConvertor extends AbstractListEntityConvertor<UIModel, Model,String> {

    public static final ModelConvertor INSTANCE = new ModelConvertor();
    public static final String COPY_CHILDREN = "copyChildren";
   
    private ModelConvertor(){}


    @Override
    public UIModel toClient(UIModel client, Model server,String bean) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server,bean);
        client.setName(server.getName());
        client.setReadonly(server.isReadonly());
        // Calling equals on the constant makes a null bean simply fall through to the no-children
        // path.
        if (COPY_CHILDREN.equals(bean)) {
            // The data sources are converted with a null option argument.
            List<UIModelDataSource> datasources=ModelDataSourceConvertor.INSTANCE.toClientList(server.getDataSources(),null);
            client.setDataSources(datasources);
        }
        return client;
    }
    
    @Override
    public Model toServer(UIModel client, Model server,String bean) {
        // toServer does not touch the data sources, even when the client model carries them.
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server,bean);
        server.setName(client.getName());
        server.setReadonly(client.isReadonly());
        return server;
    }
    @Override
    protected UIModel factoryClient(Model server) { 
        return new  UIModel();
    }
}
