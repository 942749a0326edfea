/*
 * JAX-RS body reader that turns a flat JSON object into an insertion-ordered map of plain Java
 * values and passes that map to the subclass factory newInstance. isReadable accepts only the
 * exact class given to the constructor, paired with a JSON-compatible media type.
 */
package com.sydeto.dbmaster.rest.impl.reader;

import com.sydeto.service.core.exception.IllegalArgumentApiException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;

public abstract class JsonMapBodyReader<T> implements MessageBodyReader<T> {

    private final Class<T> clazz;

    protected JsonMapBodyReader(Class<T> clazz) {
        this.clazz = clazz;
    }

    abstract protected T newInstance(Map<String, Object> result);

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // The class is compared by identity, so subclasses of the configured class are not
        // matched; isCompatible also treats wildcard media types as matches.
        return (type == clazz) && mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE);
    }

    @Override
    public T readFrom(Class<T> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException,
            WebApplicationException {

        // LinkedHashMap keeps members in document order; a JSON null is stored as a present key
        // with a null value.
        Map<String, Object> result = new LinkedHashMap<>();

        try (JsonReader reader = Json.createReader(entityStream)) {
             JsonObject personObject = reader.readObject();

             for ( Map.Entry<String, JsonValue> e : personObject.entrySet()) {
                 JsonValue value = e.getValue();
                 Object val;
                 switch (value.getValueType()) {
                 case TRUE: val = true; break;
                 case FALSE: val = false; break;
                 case NULL: val = null; break;
                 case NUMBER:
                     final JsonNumber jsonNumber = (JsonNumber)value;
                     // Every number becomes a Double: 42 goes through longValue to 42.0, and 1.5
                     // stays 1.5.
                     val = jsonNumber.isIntegral() ? (double) jsonNumber.longValue() : jsonNumber.doubleValue();
                     break;
                 case STRING:
                     val = ((JsonString)value).getString();
                     break;
                 default:
                      // Nested objects and arrays reach this branch, so only flat members holding
                      // a boolean, null, number or string are accepted.
                      throw new IllegalArgumentApiException("Unknonwn format");
                 }
                 result.put(e.getKey(), val);
             }
        }
        return newInstance(result);
    }
}
