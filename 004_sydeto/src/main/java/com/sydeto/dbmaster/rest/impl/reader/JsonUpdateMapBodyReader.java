/*
 * Body reader that parses a JSON object through the base class and wraps the resulting map in a
 * new JsonUpdateMap.
 */
package com.sydeto.dbmaster.rest.impl.reader;

import com.sydeto.dbmaster.rest.api.JsonUpdateMap;

import java.util.Map;

public class JsonUpdateMapBodyReader extends JsonMapBodyReader<JsonUpdateMap> {
    public JsonUpdateMapBodyReader() {
        super(JsonUpdateMap.class);
    }

    @Override
    protected JsonUpdateMap newInstance(Map<String, Object> result) {
        return new JsonUpdateMap(result);
    }
}
