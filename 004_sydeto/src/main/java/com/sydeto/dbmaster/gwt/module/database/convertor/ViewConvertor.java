/*
 * Converts between the server View entity and the client UIView through one shared instance. The
 * common object fields go both ways through ModelDataSourceObjectConvertor, while the HTML text
 * built from the view is filled in only on the way to the client.
 */
package com.sydeto.dbmaster.gwt.module.database.convertor;

import com.sydeto.dbmaster.gwt.module.database.client.model.UIView;
import com.sydeto.dbmaster.model.View;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;

public class ViewConvertor extends AbstractListEntityConvertor<UIView, View, Object> {
    public static final ViewConvertor INSTANCE = new ViewConvertor();
    
    private ViewConvertor() {
    }

    @Override
    public UIView toClient(UIView client, View server, Object config) {
        ModelDataSourceObjectConvertor.INSTANCE.toClient(client, server, config);
        // The generated HTML is stored as the view's source and is not copied back by toServer.
        client.setSource(AggregateTextGenerator.asHtml(server));
        return client;
    }
    
    @Override
    public View toServer(UIView client, View server, Object config) {
        ModelDataSourceObjectConvertor.INSTANCE.toServer(client, server, config);
        return server;
    }

    @Override
    protected UIView factoryClient(View server) {
        return new UIView();
    }
   
}
