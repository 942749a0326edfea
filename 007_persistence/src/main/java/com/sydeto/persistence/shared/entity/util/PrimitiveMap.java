package com.sydeto.persistence.shared.entity.util;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of names to primitive values (boxed numbers, booleans, strings, dates and their arrays)
 * that goes over GWT RPC.
 */
public class PrimitiveMap extends HashMap<String, Object> implements IsSerializable {

    public PrimitiveMap() {
    }

    public PrimitiveMap(Map<String, ? extends Object> map) {
        super(map);
    }
}
