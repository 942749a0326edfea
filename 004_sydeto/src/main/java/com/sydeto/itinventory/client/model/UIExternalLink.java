/*
 * Client model of an external link; it reports RPC_ID as its rpc id.
 */
package com.sydeto.itinventory.client.model;

import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;

public class UIExternalLink extends UIBaseCustomEntity {
    /**
     * Rpc id returned by getRpcId below, naming this entity kind on the wire.
     */
    public static final String RPC_ID = "externallink";
    public static final String STORE = "inv_externallinks_store";

    @Override
    public String getRpcId() {
        return RPC_ID;
    }
}
