/*
 * Builds a one-line path text for a sync pair by walking from it up through its parent pairs,
 * choosing source or target names by the config object.
 */
package com.sydeto.dbmaster.gwt.module.merge.convertor;

import com.sydeto.dbmaster.gwt.module.merge.client.model.UIManualMapObject;
import com.sydeto.dbmaster.sync.api.SyncPair;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;

import java.util.Collections;
import java.util.Map;

public class ManualMapEntityConvertor extends
 AbstractListEntityConvertor<UIManualMapObject, SyncPair, Object> {

    // Used by config parameter 
    public static final Map<String,Object> SOURCE_NAME = Collections.emptyMap();
    
    private static ManualMapEntityConvertor INSTANCE;
    
    protected ManualMapEntityConvertor() {
    }

    /**
     * Lazily creates the single shared instance; synchronized so two first callers cannot create
     * two.
     */
    public static synchronized ManualMapEntityConvertor get() {
        if (INSTANCE == null) {
            INSTANCE = new ManualMapEntityConvertor();
        }
        return INSTANCE;
    }
    
    @Override
    public UIManualMapObject toClient(UIManualMapObject client, SyncPair server, Object config) {
        // Reads the id before the loop, so a null server throws here and the loop always runs at
        // least once.
        client.setId(server.getId());
        StringBuilder builder = new StringBuilder(128);
        // Each step prepends " > type name", so the root ends up first: a column ID under table
        // USERS builds " > column ID" and then " > table USERS > column ID".
        for(;server!=null;server=server.getParentPair()){
            builder.insert(0, SOURCE_NAME == config ? server.getSourceName() : server.getTargetName());
            builder.insert(0, ' ');
            builder.insert(0, server.getObjectType());
            builder.insert(0,  " > ");
        }
        // Drops the leading three-character separator, giving "table USERS > column ID" in that
        // example.
        client.setText(builder.substring(3));
        return client;
    }

    @Override
    protected UIManualMapObject factoryClient(SyncPair server) {
        return new UIManualMapObject();
    }

 }
