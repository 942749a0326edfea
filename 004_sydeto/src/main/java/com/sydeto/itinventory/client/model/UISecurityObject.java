/*
 * Client model of a security object; it reports RPC_ID as its rpc id.
 */
package com.sydeto.itinventory.client.model;

import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;

public class UISecurityObject extends UIBaseCustomEntity {
    public static final String RPC_ID = "securityobject";
    /**
     * Store name under which the client loads security objects.
     */
    public static final String STORE = "inv_securityobject_store";

    @Override
    public String getRpcId() {
        return RPC_ID;
    }
}
