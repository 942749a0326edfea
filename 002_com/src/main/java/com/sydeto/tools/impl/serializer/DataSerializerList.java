/*
 * Maps serializer ids to serializer classes in both directions, with "java-serializer" as the only
 * registered pair. An unknown id yields null, while an unregistered class falls back to its
 * canonical name as its id.
 */
package com.sydeto.tools.impl.serializer;

import com.sydeto.tools.impl.api.DataSerializer;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

public abstract class DataSerializerList {
    private static BiMap<String, Class<? extends DataSerializer<?>>> SERIALIZER_LIST = 
            ImmutableBiMap.of("java-serializer", BaseDataSerializer.class);
    
    public static Class<? extends DataSerializer<?>> getSerializerById(String id){
        return SERIALIZER_LIST.get(id);
    }
    
    public static String getIdBySerializer(Class<? extends DataSerializer> seriazlier){
        String id = SERIALIZER_LIST.inverse().get(seriazlier);
        return id == null ? seriazlier.getCanonicalName() : id;
    }
}
