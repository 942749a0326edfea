/*
 * Wraps a JSON object for create requests. It rejects the object when Id or UpdatedAt has a
 * non-null value, and otherwise keeps the given map itself for reading or iteration.
 */
package com.sydeto.dbmaster.rest.api;

import com.sydeto.service.core.exception.IllegalArgumentApiException;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * For POST methods Id should be absent or be equal to null in JSON
 *
 */
public class JsonCreateMap{
    private final Map<String,Object> params;
    public JsonCreateMap(Map<String,Object> params) {
        Object obj;
        if ((obj = params.get("Id"))!=null){
            throw new IllegalArgumentApiException();
        }
        // A null UpdatedAt passes just as a null Id does; only present non-null values throw.
        if ((obj = params.get("UpdatedAt"))!=null){
            throw new IllegalArgumentApiException();    
        }
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
    
    public void forEarch(BiConsumer<? super String, Object> action) {
        params.forEach(action);
    }
}
