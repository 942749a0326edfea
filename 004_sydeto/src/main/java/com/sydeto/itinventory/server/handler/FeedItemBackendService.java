/*
 * Loads a page of feed items from FeedService.getMyFeed, which is the only backend operation
 * overridden here.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.feeds.api.FeedService;
import com.sydeto.dbmaster.feeds.model.FeedItem;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.itinventory.client.model.UIFeedItem;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.SortInfo;

public class FeedItemBackendService extends AbstractBackendService<FeedItem, UIFeedItem, Object> {
    
    @Override
    public Slice<FeedItem> pageLoad(int offset, int limit, SortInfo sort,
            ModelData config) throws DispatchException {
        // The optional "query" value becomes the filter text of the QueryRequest, built together
        // with the offset, the limit and the sort parsed as a custom field.
        String filter = (String) config.get("query");
        FeedService feedService = getInstance(FeedService.class);
        QueryRequest request = new QueryRequest(offset,
                            limit,
                            OrderByParser.parseCustomField(sort),filter);
        Slice<FeedItem> servers = feedService.getMyFeed(request);
        return servers;
    }
}
