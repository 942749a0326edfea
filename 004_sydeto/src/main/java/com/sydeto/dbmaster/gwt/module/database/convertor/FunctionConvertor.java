/*
 * Converts a stored function for the client. The shared object convertor copies the base fields
 * and the name, and then AggregateTextGenerator renders the source as HTML.
 */
package com.sydeto.dbmaster.gwt.module.database.convertor;

import com.sydeto.dbmaster.gwt.module.database.client.model.UIFunction;
import com.sydeto.dbmaster.model.Function;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;

public class FunctionConvertor extends AbstractListEntityConvertor<UIFunction, Function,Object> {
    public static final FunctionConvertor INSTANCE = new FunctionConvertor();
    
    private FunctionConvertor(){}
    
    @Override
    public UIFunction toClient(UIFunction client, Function server,Object bean) {
        ModelDataSourceObjectConvertor.INSTANCE.toClient(client, server, bean);
        // The client receives the already-encoded pre block, or empty text when the function has
        // no source.
        client.setSource(AggregateTextGenerator.asHtml(server));
        return client;
    }
    
    @Override
    public Function toServer(UIFunction client, Function server,Object bean) {
        ModelDataSourceObjectConvertor.INSTANCE.toServer(client, server, bean);
        // Only base fields pass through the shared convertor; the source is never written back.
        return server; // readonly
    }
    
    @Override
    protected UIFunction factoryClient(Function server) { 
        return new  UIFunction();
    }
}
