/*
 * Copies a server sync pair into a client UISyncPair, mapping the change type by position,
 * shifting both indexes up by one and, when the config is a map, taking the query text keyed by
 * the pair id.
 */
package com.sydeto.dbmaster.gwt.module.merge.convertor;

import com.sydeto.dbmaster.gwt.module.merge.client.model.UISyncPair;
import com.sydeto.dbmaster.gwt.module.merge.client.model.UISyncPair.UIChangeType;
import com.sydeto.dbmaster.sync.api.SyncPair;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;

import java.util.Map;

public class SyncPairEntityConvertor extends
        AbstractListEntityConvertor<UISyncPair, SyncPair, Object> {
    private static SyncPairEntityConvertor INSTANCE;

    /**
     * Indexed by server change type ordinal, so entry order must follow the server enum's
     * declaration order; ordinal 2 gives COPIED, and an ordinal above 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    final UISyncPair.UIChangeType[] server2ui = new UISyncPair.UIChangeType[] { 
            UIChangeType.NEW, UIChangeType.CHANGED, UIChangeType.COPIED, 
            UIChangeType.DELETED, UIChangeType.NONE };

    protected SyncPairEntityConvertor() {
    }

    /**
     * Lazily creates the shared instance under the class lock.
     */
    public static synchronized SyncPairEntityConvertor get() {
        if (INSTANCE == null) {
            INSTANCE = new SyncPairEntityConvertor();
        }
        return INSTANCE;
    }

    @Override
    public UISyncPair toClient(UISyncPair client, SyncPair server, Object config) {
      client.setId(server.getId());
      client.setType(server.getObjectType());
      client.setChangeType(server2ui[server.getChangeType().ordinal()]);
      client.setSelected(server.isSelected());
      client.setSrcName(server.getSourceName());
      client.setDestName(server.getTargetName());
      client.setChildren(server.isChildren());
      
      // Each index goes up by one, so 0 becomes 1; a null stays null, which isOrderChanged reads
      // as no order change.
      client.setSourceIndex(inc(server.getSourceIndex()));
      client.setTargetIndex(inc(server.getTargetIndex()));
      client.setError(server.getError());
      // The config is cast to a map keyed by pair id without checking; any other non-null type
      // throws ClassCastException, and a missing id leaves query null.
      if (config != null) {
          client.setQuery(((Map<Object, String>) config).get(server.getId()));
      }
      return client;
    }
    
    private Integer inc(Integer i) {
        // Auto-unboxing happens only when i is not null, so the null test must come first.
        return i == null ? null : i+1;
    }

    @Override
    protected UISyncPair factoryClient(SyncPair server) {
        return new UISyncPair();
    }
}
