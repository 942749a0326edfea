/*
 * Writes a PrimitiveMap as a single string. encode writes the entry count as an int token, then
 * calls encodeObject on each key and each value in the map's iteration order. encodeObject
 * recurses into arrays and takes its one-letter tag from tag or arrayTag. A value that is not a
 * String, a Date, a boxed primitive or an array of those throws IllegalArgumentException, and
 * encode then returns nothing.
 */
package com.sydeto.dbmaster.gwt.module.tools.client.model.json;

import com.sydeto.persistence.shared.entity.util.PrimitiveMap;

import java.util.Date;
import java.util.Map;

/**
 * Encodes a PrimitiveMap as the colon-separated text that PrimitiveMapDecoder reads: the entry
 * count, then each key and value as a tag, its value and a closing colon. A string carries its
 * length, so it may contain colons; an array carries its size and tagged elements.
 */
public final class PrimitiveMapEncoder {

    private PrimitiveMapEncoder() {
    }

    public static String encode(PrimitiveMap map) {
        StringBuilder sb = new StringBuilder();
        // The count uses the same 'i' tag as an Integer value, so a map with two entries starts
        // with i:2:.
        sb.append("i:").append(map.size()).append(':');
        for (Map.Entry<String, Object> e : map.entrySet()) {
            encodeObject(sb, e.getKey());
            encodeObject(sb, e.getValue());
        }
        return sb.toString();
    }

    private static void encodeObject(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("n:");
        } else if (value instanceof String) {
            String s = (String) value;
            sb.append("s:").append(s.length()).append(':');
            // An empty string ends after its length. "" becomes s:0:, while "a:b" becomes
            // s:3:a:b:.
            if (s.length() > 0) {
                sb.append(s).append(':');
            }
        } else if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            // The array's closing colon comes after all its elements. Integer[]{1, 2} becomes
            // I:2:i:1:i:2::, and a null element writes n:.
            sb.append(arrayTag(array)).append(':').append(array.length).append(':');
            for (Object element : array) {
                encodeObject(sb, element);
            }
            sb.append(':');
        } else if (value instanceof Date) {
            // A Date is stored as epoch milliseconds from getTime, not as formatted text.
            sb.append("t:").append(((Date) value).getTime()).append(':');
        } else {
            // Boxed primitives are written in their toString form, so true becomes b:true: and
            // 1.5f becomes f:1.5:.
            sb.append(tag(value)).append(':').append(value).append(':');
        }
    }

    private static char tag(Object value) {
        if (value instanceof Integer) {
            return 'i';
        } else if (value instanceof Long) {
            return 'l';
        } else if (value instanceof Byte) {
            return 'y';
        } else if (value instanceof Short) {
            return 'c';
        } else if (value instanceof Double) {
            return 'd';
        } else if (value instanceof Float) {
            return 'f';
        } else if (value instanceof Boolean) {
            return 'b';
        }
        throw new IllegalArgumentException("Not a primitive value: " + value);
    }

    /**
     * The check is on the runtime array type, so an Object[] that holds only strings is still
     * rejected.
     */
    private static char arrayTag(Object[] array) {
        if (array instanceof String[]) {
            return 'S';
        } else if (array instanceof Integer[]) {
            return 'I';
        } else if (array instanceof Long[]) {
            return 'L';
        } else if (array instanceof Byte[]) {
            return 'Y';
        } else if (array instanceof Short[]) {
            return 'C';
        } else if (array instanceof Double[]) {
            return 'D';
        } else if (array instanceof Float[]) {
            return 'F';
        } else if (array instanceof Boolean[]) {
            return 'B';
        } else if (array instanceof Date[]) {
            return 'T';
        }
        throw new IllegalArgumentException("Not an array of primitive values");
    }
}
