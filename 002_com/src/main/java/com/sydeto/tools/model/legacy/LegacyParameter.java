/*
 * Holds one parameter read from XStream. The fields are package-private with no accessors. visible
 * is a Boolean, so it stays null when absent, unlike the primitive flags, which default to false.
 */
package com.sydeto.tools.model.legacy;

import com.sydeto.dbmaster.custom.CustomFieldConfig;

/**
 * A parameter element of tools.xml as read by XStream.
 */
public class LegacyParameter {
    String name;
    CustomFieldConfig.Type type;
    String title;
    String defaultValue;
    Boolean visible;
    boolean required;
    boolean multiple;
    String[] values;
    int width;
    int height;
    String suggestion;
    boolean disableSuggestionCache;
    boolean suggestionEditable;
    boolean suggestionForce;
}
