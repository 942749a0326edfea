/*
 * Converts between the server Table entity and the client UITable through one shared instance. The
 * shared object fields are copied in both directions by ModelDataSourceObjectConvertor. Only the
 * client side also gets an HTML aggregate text built from the table.
 */
package com.sydeto.dbmaster.gwt.module.database.convertor;

import com.sydeto.dbmaster.gwt.module.database.client.model.UITable;
import com.sydeto.dbmaster.model.Table;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;

public class TableConvertor extends AbstractListEntityConvertor<UITable, Table, Object> {
    public static final TableConvertor INSTANCE = new TableConvertor();
    
    private TableConvertor() {
    }
    
    @Override
    public UITable toClient(UITable client, Table server, Object config) {
        ModelDataSourceObjectConvertor.INSTANCE.toClient(client, server, config);
        
        // The text is recomputed from the server table on each conversion, and toServer never
        // reads it back.
        client.setAggregateText(AggregateTextGenerator.asHtml(server));
        
        return client;
    }

    @Override
    public Table toServer(UITable client, Table server, Object config) {
        ModelDataSourceObjectConvertor.INSTANCE.toServer(client, server, config);
            
        return server;
    }

    @Override
    protected UITable factoryClient(Table server) {
        return new UITable();
    }
}
