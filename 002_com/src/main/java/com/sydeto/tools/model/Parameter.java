/*
 * Describes one parameter of a tool: its name, type, title and raw default, plus display flags
 * such as visibility, requirement, multiplicity, size and suggestion settings. Defaults and list
 * values stay as text, and getValueClass and convert turn them into typed values on every read.
 * Bad text therefore fails when a getter is called, not when the object is built.
 */
package com.sydeto.tools.model;

import com.sydeto.dbmaster.custom.CustomFieldConfig;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A tool parameter. Default and list values are kept as written in the tool definition and
 * converted to the parameter's type when read: INTEGER gives Long, FLOAT Double, DATE Date
 * (yyyy-MM-dd), BOOLEAN Boolean, any other type String. A multiple default is a comma-separated
 * list.
 */
public class Parameter {
    /**
     * A new SimpleDateFormat is made for each conversion because instances of that class are not
     * thread-safe.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    private final String name;
    private final CustomFieldConfig.Type type;
    private final String title;
    /**
     * Kept as raw text and parsed again on each call to getDefaultValue or getDefaultValues.
     */
    private final String defaultValue;
    private boolean visible = true;
    private boolean required;
    private boolean multiple;
    private String[] values;
    private int width;
    private int height;
    private String suggestion;
    private boolean disableSuggestionCache;
    private boolean suggestionEditable;
    private boolean suggestionForce;

    public Parameter(String name, CustomFieldConfig.Type type, String title, String defaultValue) {
        this.name = name;
        this.type = type;
        this.title = title;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public CustomFieldConfig.Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Converts the whole text as one value; for a comma-separated default of a multiple parameter,
     * getDefaultValues splits it first.
     */
    public Object getDefaultValue() {
        return convert(defaultValue);
    }

    /**
     * The default of a multiple parameter as a typed array, e.g. Long[] for INTEGER; null without
     * a default.
     */
    public Object[] getDefaultValues() {
        // The split also drops spaces around commas: for INTEGER, "1, 2 ,3" becomes "1", "2" and
        // "3", then Long[]{1, 2, 3}. An empty default splits into one empty string, which an
        // INTEGER or FLOAT conversion rejects.
        return defaultValue == null ? null : convert(defaultValue.split("\\s*,\\s*"));
    }

    /**
     * The values offered for choice as a typed array; null when the definition lists none.
     */
    public Object[] getListValues() {
        return values == null ? null : convert(values);
    }

    /**
     * The Java class of one value of this parameter.
     */
    public Class<?> getValueClass() {
        // A null type makes this switch throw NullPointerException.
        switch (type) {
        case INTEGER:
            return Long.class;
        case FLOAT:
            return Double.class;
        case DATE:
            return Date.class;
        case BOOLEAN:
            return Boolean.class;
        default:
            return String.class;
        }
    }

    private Object[] convert(String[] src) {
        // Creating the array from the value class gives it a runtime type such as Long[] or
        // Date[], so callers can cast it to that type.
        Object[] result = (Object[]) Array.newInstance(getValueClass(), src.length);
        for (int i = 0; i < src.length; i++) {
            result[i] = convert(src[i]);
        }
        return result;
    }

    private Object convert(String value) {
        if (value == null) {
            return null;
        }
        switch (type) {
        case INTEGER:
            // Non-numeric text throws NumberFormatException unwrapped, unlike the DATE branch,
            // which wraps its failure.
            return Long.valueOf(value.trim());
        case FLOAT:
            return Double.valueOf(value.trim());
        case BOOLEAN:
            // Only "true", in any case, gives true; any other text, such as "yes", gives false
            // instead of an error.
            return Boolean.valueOf(value.trim());
        case DATE:
            try {
                // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls
                // over instead of failing.
                return new SimpleDateFormat(DATE_FORMAT).parse(value.trim());
            } catch (ParseException e) {
                throw new IllegalArgumentException("Parameter " + name + ": invalid date " + value, e);
            }
        default:
            // Text types are returned as written, without trimming.
            return value;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    /**
     * The array is stored as given, not copied, and is read only through getListValues, which
     * converts it.
     */
    public void setValues(String[] values) {
        this.values = values;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public boolean isDisableSuggestionCache() {
        return disableSuggestionCache;
    }

    public void setDisableSuggestionCache(boolean disableSuggestionCache) {
        this.disableSuggestionCache = disableSuggestionCache;
    }

    public boolean isSuggestionEditable() {
        return suggestionEditable;
    }

    public void setSuggestionEditable(boolean suggestionEditable) {
        this.suggestionEditable = suggestionEditable;
    }

    public boolean isSuggestionForce() {
        return suggestionForce;
    }

    public void setSuggestionForce(boolean suggestionForce) {
        this.suggestionForce = suggestionForce;
    }
}
