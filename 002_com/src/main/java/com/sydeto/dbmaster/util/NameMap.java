package com.sydeto.dbmaster.util;

import java.util.TreeMap;

/**
 * A map keyed by database object names, which compare without case: "project" and "PROJECT" are
 * the same key.
 */
public class NameMap<V> extends TreeMap<String, V> {

    private static final long serialVersionUID = 1L;

    public NameMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
