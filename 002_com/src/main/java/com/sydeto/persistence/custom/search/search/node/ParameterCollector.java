/*
 * Receives named bind parameters; the overload joins prefix and index, so pkey with 3 becomes
 * pkey3.
 */
package com.sydeto.persistence.custom.search.search.node;

@FunctionalInterface
interface ParameterCollector {

    void addParameter(String name, Object value);

    default void addParameter(String prefix, int index, Object value) {
        addParameter(prefix + index, value);
    }

}
