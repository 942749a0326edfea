/*
 * Body reader that parses a JSON object through the base class and wraps the resulting map in a
 * new JsonCreateMap.
 */
package com.sydeto.dbmaster.rest.impl.reader;

import com.sydeto.dbmaster.rest.api.JsonCreateMap;

import java.util.Map;

public class JsonCreateMapBodyReader extends JsonMapBodyReader<JsonCreateMap> {
    public JsonCreateMapBodyReader() {
        super(JsonCreateMap.class);
    }

    @Override
    protected JsonCreateMap newInstance(Map<String, Object> result) {
        return new JsonCreateMap(result);
    }
}
