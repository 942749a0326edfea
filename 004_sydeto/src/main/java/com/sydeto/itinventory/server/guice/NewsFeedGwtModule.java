/*
 * Registers the news-feed item with Guice the same way the inventory module registers its
 * entities. The feeditem key maps to FeedItem for custom fields, and UIFeedItem is served from the
 * dbm_feed_item_store store by FeedItemBackendHandler.
 */
package com.sydeto.itinventory.server.guice;

import com.sydeto.dbmaster.custom.field.server.binding.CustomFieldMapModule;
import com.sydeto.dbmaster.feeds.model.FeedItem;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.itinventory.client.model.UIFeedItem;
import com.sydeto.itinventory.server.handler.FeedItemBackendHandler;
import com.sydeto.persistence.server.guice.PersistenceHandlerModule;

public final class NewsFeedGwtModule extends AbstractSingletonModule {

    @Override
    protected void configure() {
        install(new CustomFieldMapModule() {
            @Override
            protected void configureHandlers() {
                  map("feeditem", FeedItem.class);
            }
        });
        
        install(new PersistenceHandlerModule(){
            @Override
            protected void configureHandlers() {
                // This store id carries a dbm prefix rather than the inv prefix used by the
                // inventory stores.
                bindHandler(UIFeedItem.class, "dbm_feed_item_store", FeedItemBackendHandler.class);
            }
        });
    }
}
