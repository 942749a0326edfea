/*
 * Marks an entity that reports an RPC id string through getRpcId.
 */
package com.sydeto.persistence.shared.entity;

public interface ICustomEntity {
    public String getRpcId();
}
