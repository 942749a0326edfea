/*
 * Registry that links each custom entity class to its discriminator, and each discriminator to its
 * lower-cased client id. It is filled while the injector is being created. Convertors then use it
 * to translate ids in both directions, and the two string lookups return unknown ids unchanged.
 */
package com.sydeto.dbmaster.custom.field.server.convertor;

import com.sydeto.persistence.custom.BaseCustomEntity;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.inject.Singleton;

/**
 * Maps server entity names and values, with a mapping to UI values.
 */
@Singleton
public class ServerCustomFieldMapper {

    /**
     * As BiMaps, each side holds a class or id only once, and put throws when a value is already
     * bound to another key.
     */
    private final BiMap<Class<? extends BaseCustomEntity>, String> clazz2rpcId
        = HashBiMap.create(25);
    private final BiMap<String, String> ui2ss = HashBiMap.create(25);
    
    protected ServerCustomFieldMapper() {}
    
    public void addCustomObjectClass(Class<? extends BaseCustomEntity> serverClazz) {
        String rpcId = BaseCustomEntity.getDiscriminator(serverClazz);
        Preconditions.checkArgument(!ui2ss.inverse().containsKey(rpcId),
                "RpcId %s is alredy set", rpcId);
        // Example: the discriminator Asset stores asset mapped to Asset, so the client id asset
        // leads back to Asset.
        ui2ss.put(rpcId.toLowerCase(), rpcId);
        clazz2rpcId.put(serverClazz, rpcId);
    }

    /** Returns the server value associated with a UI one. */
    public String getServerClassId(String clientId) {
        String serverId = ui2ss.get(clientId);
        return serverId == null ? clientId : serverId;
    }

    /** Returns the UI value associated with a server one. */
    public String getClientClazzId(String serverId) {
        String clientId = ui2ss.inverse().get(serverId);
        return clientId  == null ? serverId : clientId;
    }
    
    public String getRpcId(Class<? extends BaseCustomEntity> server) {
        String rpcId = clazz2rpcId.get(server);
        if (rpcId == null) {
            throw new IllegalStateException("Unknown server class '" + server.getName() + '\'');
        }
        return rpcId;
    }

    public Class<? extends BaseCustomEntity> getClassByRpcId(String rpcId) {
        // Lower-cases the id, then goes through the discriminator to the class; an unknown id
        // gives null and a null rpcId throws NullPointerException.
        return clazz2rpcId.inverse().get(ui2ss.get(rpcId.toLowerCase()));
    }
}
