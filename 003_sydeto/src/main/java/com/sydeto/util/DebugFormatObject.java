package com.sydeto.util;

import java.util.Arrays;
import java.util.Map;

/**
 * Formats a parameter map for the log only when the message is actually written. Array values
 * are shown with their elements.
 */
public final class DebugFormatObject {
    private final Map<String, ?> map;

    private DebugFormatObject(Map<String, ?> map) {
        this.map = map;
    }

    public static Object forDebug(Map<String, ?> map) {
        return new DebugFormatObject(map);
    }

    @Override
    public String toString() {
        return toString(map);
    }

    public static String toString(Map<String, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, ?> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            Object value = e.getValue();
            sb.append(e.getKey()).append('=')
              .append(value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value));
        }
        return sb.append('}').toString();
    }
}
