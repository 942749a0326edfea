/*
 * Contract for feed items: creating one in the current project and reading the current project's
 * items a page at a time. Guice binds it to FeedServiceImpl by default.
 */
package com.sydeto.dbmaster.feeds.api;

import com.sydeto.dbmaster.feeds.impl.FeedServiceImpl;
import com.sydeto.dbmaster.feeds.model.FeedItem;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.google.inject.ImplementedBy;

@ImplementedBy(FeedServiceImpl.class)
public interface FeedService {

    FeedItem createFeedItem(FeedItem feedItem);

    Slice<FeedItem> getMyFeed(QueryRequest request);

}
