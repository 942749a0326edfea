/*
 * Client model of a news feed item; it reports RPC_ID as its rpc id.
 */
package com.sydeto.itinventory.client.model;

import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;

public class UIFeedItem extends UIBaseCustomEntity {
    public static final String RPC_ID = "feeditem";
    /**
     * Store name under which the client loads feed items.
     */
    public static final String STORE = "dbm_feed_item_store";

    @Override
    public String getRpcId() {
        return RPC_ID;
    }
}
