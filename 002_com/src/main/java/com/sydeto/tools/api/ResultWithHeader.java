package com.sydeto.tools.api;

import java.util.Map;

/**
 * Data of a tool run together with the header entries the provider attached to it.
 */
public class ResultWithHeader<T> {
    private final Map<String, Object> header;
    private final T value;

    public ResultWithHeader(Map<String, Object> header, T value) {
        this.header = header;
        this.value = value;
    }

    public Map<String, Object> getHeader() {
        return header;
    }

    public T getValue() {
        return value;
    }
}
