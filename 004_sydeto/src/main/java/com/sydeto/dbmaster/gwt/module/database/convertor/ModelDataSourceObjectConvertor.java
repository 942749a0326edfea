/*
 * Base conversion step that the function and stored-procedure convertors call first: it copies the
 * base entity fields and the name to the client. It implements the plain convertor interface, with
 * no client factory, so it only fills objects created elsewhere. toServer copies only the base
 * fields.
 */
package com.sydeto.dbmaster.gwt.module.database.convertor;

import com.sydeto.dbmaster.gwt.module.database.client.model.UIModelDataSourceObject;
import com.sydeto.dbmaster.model.ModelObject;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;
import com.sydeto.gwt.convertor.EntityConvertor;

public class ModelDataSourceObjectConvertor implements EntityConvertor<UIModelDataSourceObject, ModelObject,Object> {
    public static final ModelDataSourceObjectConvertor INSTANCE = new ModelDataSourceObjectConvertor();
    
    private ModelDataSourceObjectConvertor() {}
    
    @Override
    public UIModelDataSourceObject toClient(UIModelDataSourceObject client, ModelObject server,Object bean) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server, bean);
        client.setName(server.getName());
        return client;
    }
    
    @Override
    public ModelObject toServer(UIModelDataSourceObject client, ModelObject server,Object bean) {
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server, bean);
        return server; // readonly
    }
}
