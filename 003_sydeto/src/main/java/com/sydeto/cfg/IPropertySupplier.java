package com.sydeto.cfg;

import java.util.Map;

/**
 * Access to the application settings (config.ini).
 */
public interface IPropertySupplier {

    /**
     * Throws IllegalArgumentException when the property is not set.
     */
    String getProperty(String name);

    String getProperty(String name, String def);

    void setProperty(String name, String value);

    Map<String, String> getProperties(String prefix, boolean stripPrefix);

    Map<String, String> asMap();
}
