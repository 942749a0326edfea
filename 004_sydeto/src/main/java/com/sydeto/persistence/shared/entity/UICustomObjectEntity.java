package com.sydeto.persistence.shared.entity;

/**
 * An object of a user-defined type; its rpc id is the lower-cased name of that type.
 */
public class UICustomObjectEntity extends UIBaseCustomEntity {
    private String rpcId;

    @Override
    public String getRpcId() {
        return rpcId;
    }

    public void setRpcId(String rpcId) {
        this.rpcId = rpcId;
    }
}
