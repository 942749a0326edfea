/*
 * Encodes a PrimitiveMap with PrimitiveMapEncoder, decodes the text with PrimitiveMapDecoder, and
 * checks that the decoded map has the same keys and equal values.
 */
package com.sydeto.dbmaster.gwt.module.tools.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sydeto.dbmaster.gwt.module.tools.client.model.json.PrimitiveMapEncoder;
import com.sydeto.persistence.shared.entity.util.PrimitiveMap;

import java.util.Date;
import java.util.Map;

import org.junit.Test;

/**
 * Tool parameters travel as PrimitiveMapEncoder text and must come back unchanged.
 */
public class PrimitiveMapDecoderTest {

    @Test
    public void roundTripKeepsColonsNullsAndArrays() {
        PrimitiveMap map = new PrimitiveMap();
        // The values cover a trailing colon, colons around a newline, an empty string, a null
        // value, an array holding null and empty elements, and int, long, boolean and date types.
        map.put("path", "C:");
        map.put("text", "a:\n:b");
        map.put("empty", "");
        map.put("none", null);
        map.put("names", new String[] {null, "x:y", ""});
        map.put("count", 5);
        map.put("id", 7L);
        map.put("flag", Boolean.TRUE);
        map.put("at", new Date(1000));

        Map<String, Object> decoded = PrimitiveMapDecoder.decode(PrimitiveMapEncoder.encode(map));

        // The size is checked before anything is removed, so a dropped or extra key is caught,
        // including the one whose value is null.
        assertEquals(map.size(), decoded.size());
        // Map equality compares arrays by identity, so the array entry is taken out of both maps
        // and compared element by element before the rest is compared.
        assertArrayEquals((Object[]) map.remove("names"), (Object[]) decoded.remove("names"));
        assertEquals(map, decoded);
    }
}
