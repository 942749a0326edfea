/*
 * Converts feed items between entity and UI model by handing both directions to the shared base
 * convertor, filling and returning the object given.
 */
package com.sydeto.itinventory.server.converter;

import com.sydeto.dbmaster.feeds.model.FeedItem;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;
import com.sydeto.itinventory.client.model.UIFeedItem;

public class FeedItemConvertor extends
        AbstractListEntityConvertor<UIFeedItem, FeedItem, Object> {

    @Override
    public UIFeedItem toClient(UIFeedItem client, FeedItem server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server, config);
        return client;
    }

    @Override
    public FeedItem toServer(UIFeedItem client, FeedItem server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server, config);
        return server;
    }

    @Override
    protected UIFeedItem factoryClient(FeedItem server) {
        // Gives a blank UIFeedItem; the feed item itself is not read.
        return new UIFeedItem();
    }
}
