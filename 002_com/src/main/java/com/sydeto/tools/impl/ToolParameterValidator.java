package com.sydeto.tools.impl;

import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.tools.api.ToolViolationException;
import com.sydeto.tools.model.Parameter;
import com.sydeto.tools.model.ToolConfig;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checks the values given for a tool's parameters and returns the values the tool runs with: one
 * entry per declared parameter (its default when no value is given, else null), numbers widened
 * to Long or Double (file references pass as given), a single value or a collection of a multiple parameter turned into an array.
 * Undeclared entries are dropped. Missing required values and values of the wrong type are
 * reported together in a ToolViolationException.
 */
class ToolParameterValidator {

    Map<String, Object> validateParameters(ToolConfig config, Map<String, Object> parameters) {
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, String> violations = new LinkedHashMap<String, String>();
        for (Parameter p : config.getParameters()) {
            Object value = parameters == null ? null : parameters.get(p.getName());
            if (value == null) {
                value = p.isMultiple() ? p.getDefaultValues() : p.getDefaultValue();
            }
            try {
                // file references are resolved by the tool, so they pass as given
                if (p.getType() != CustomFieldConfig.Type.FILE_REF) {
                    value = p.isMultiple() ? toArray(p, value) : toValue(p.getValueClass(), value);
                }
            } catch (IllegalArgumentException e) {
                violations.put(p.getName(), e.getMessage());
                continue;
            }
            if (p.isRequired() && isEmpty(value)) {
                violations.put(p.getName(), "Value is required");
                continue;
            }
            result.put(p.getName(), value);
        }
        if (!violations.isEmpty()) {
            throw new ToolViolationException(violations);
        }
        return result;
    }

    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value) || value.getClass().isArray() && Array.getLength(value) == 0;
    }

    private static Object toArray(Parameter p, Object value) {
        if (value == null) {
            return null;
        }
        Object[] src;
        if (value instanceof Collection) {
            src = ((Collection<?>) value).toArray();
        } else if (value instanceof Object[]) {
            src = (Object[]) value;
        } else {
            src = new Object[] { value };
        }
        Object[] result = (Object[]) Array.newInstance(p.getValueClass(), src.length);
        for (int i = 0; i < src.length; i++) {
            result[i] = toValue(p.getValueClass(), src[i]);
        }
        return result;
    }

    private static Object toValue(Class<?> clazz, Object value) {
        if (value == null || clazz.isInstance(value)) {
            return value;
        }
        if (value instanceof Number && clazz == Long.class
                && ((Number) value).doubleValue() == ((Number) value).longValue()) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number && clazz == Double.class) {
            return ((Number) value).doubleValue();
        }
        throw new IllegalArgumentException("Value '" + value + "' is not of type " + clazz.getSimpleName());
    }
}
