/*
 * Turns each MatchPair into a UIMatchSyncPair row: factoryClient makes an empty row, and toClient
 * fills the row it is given and returns that same object. The config argument is never read, so
 * callers may pass null.
 */
package com.sydeto.dbmaster.gwt.module.merge.convertor;

import com.sydeto.dbmaster.gwt.module.merge.client.model.UIMatchSyncPair;
import com.sydeto.dbmaster.sync.api.MatchPair;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;

/**
 * Copies MatchPair fields one to one into a UIMatchSyncPair, with no conversion.
 */
public class MatchPairEntityConvertor extends
        AbstractListEntityConvertor<UIMatchSyncPair, MatchPair, Object> {
    /**
     * Built on the first get() call and reused after that. The protected constructor leaves
     * subclasses as the only other way to make one.
     */
    private static MatchPairEntityConvertor INSTANCE;

    protected MatchPairEntityConvertor() {
    }

    /**
     * Lazy singleton. Synchronization makes sure concurrent first calls create only one instance.
     */
    public static synchronized MatchPairEntityConvertor get() {
        if (INSTANCE == null) {
            INSTANCE = new MatchPairEntityConvertor();
        }
        return INSTANCE;
    }

    @Override
    public UIMatchSyncPair toClient(UIMatchSyncPair client, MatchPair server, Object config) {
        client.setId(server.getId());
        // The server's object type goes into the client's type field, because the two classes name
        // it differently.
        client.setType(server.getObjectType());
        client.setSelected(server.isSelected());
        client.setSourceName(server.getSourceName());
        client.setTargetName(server.getTargetName());
        // The similarity is copied as is, with no scaling or rounding.
        client.setSimilarity(server.getSimilarity());
        return client;
    }

    @Override
    protected UIMatchSyncPair factoryClient(MatchPair server) {
        return new UIMatchSyncPair();
    }

}
