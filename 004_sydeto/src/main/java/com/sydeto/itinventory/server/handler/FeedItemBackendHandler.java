/*
 * Wires a new FeedItemConvertor and the FeedItemBackendService class into the adapter for FeedItem
 * entities shown as UIFeedItem on the client.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.feeds.model.FeedItem;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;
import com.sydeto.itinventory.client.model.UIFeedItem;
import com.sydeto.itinventory.server.converter.FeedItemConvertor;

public class FeedItemBackendHandler extends BackendHandlerServiceAdapter<FeedItem, UIFeedItem, Object> {
    public FeedItemBackendHandler() {
        super(new FeedItemConvertor(), FeedItemBackendService.class);
    }
}
