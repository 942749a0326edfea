/*
 * Copies a server attribute pair into a client attribute, turning values into strings and mapping
 * the change type by position through a fixed table.
 */
package com.sydeto.dbmaster.gwt.module.merge.convertor;

import com.sydeto.dbmaster.gwt.module.merge.client.model.UISyncPairAttribute;
import com.sydeto.dbmaster.gwt.module.merge.client.model.UISyncPairAttribute.UIAttributeChangeType;
import com.sydeto.dbmaster.sync.api.SyncAttributePair;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;

public class SyncAttributePairEntityConvertor extends
        AbstractListEntityConvertor<UISyncPairAttribute, SyncAttributePair, Object> {
    private static SyncAttributePairEntityConvertor INSTANCE;
    /**
     * Indexed by the ordinal of the server change type, so entry i must be the UI value for the
     * server constant declared i-th; ordinal 1 gives CHANGED, and an ordinal above 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    final UISyncPairAttribute.UIAttributeChangeType[] server2ui = new UISyncPairAttribute.UIAttributeChangeType[] { 
            UIAttributeChangeType.NEW, UIAttributeChangeType.CHANGED, UIAttributeChangeType.DELETED, UIAttributeChangeType.EQUALS };

    /**
     * Lazily creates the shared instance under the class lock.
     */
    public static synchronized SyncAttributePairEntityConvertor get() {
        if (INSTANCE == null) {
            INSTANCE = new SyncAttributePairEntityConvertor();
        }
        return INSTANCE;
    }
    
    protected SyncAttributePairEntityConvertor() {
    }

    @Override
    public UISyncPairAttribute toClient(UISyncPairAttribute client, SyncAttributePair server, Object config) {
        client.setId(server.getId());
        client.setPropertyName(server.getAttributeName());
        // A null value becomes an empty string; otherwise string concatenation calls toString, so
        // the client cannot tell null from an empty value.
        client.setSourceValue(server.getSourceValue() == null ? "" : ""+ server.getSourceValue());
        client.setTargetValue(server.getTargetValue() == null ? "" : ""+ server.getTargetValue());
        client.setSelected(server.isSelected());
       
        // A null server change type throws NullPointerException here when ordinal is called.
        client.setChangeType(server2ui[server.getChangeType().ordinal()]);
        return client;
    }

    @Override
    protected UISyncPairAttribute factoryClient(SyncAttributePair server) {
        return new UISyncPairAttribute();
    }

}
