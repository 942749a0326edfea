/*
 * Checks ToolParameterValidator.validateParameters against tools whose parameters each have a
 * type, a text default, and required and multiple flags. Given values are converted to the
 * declared type, multiple parameters come back as arrays, defaults fill missing values, and
 * undeclared keys are dropped. Invalid input raises one ToolViolationException whose violations
 * map lists every failing parameter in declaration order.
 */
package com.sydeto.tools.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.sydeto.dbmaster.custom.CustomFieldConfig.Type;
import com.sydeto.tools.api.ToolViolationException;
import com.sydeto.tools.model.Parameter;
import com.sydeto.tools.model.ToolConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ToolParameterValidatorTest {

    /**
     * The name also serves as the label, and the default is given as text for the validator to
     * parse.
     */
    private static Parameter param(String name, Type type, String defaultValue, boolean required, boolean multiple) {
        Parameter p = new Parameter(name, type, name, defaultValue);
        p.setRequired(required);
        p.setMultiple(multiple);
        return p;
    }

    /**
     * The tool id and title are fixed; only the parameter list matters to the validator.
     */
    private static ToolConfig tool(Parameter... parameters) {
        ToolConfig tool = new ToolConfig("t", null, "T");
        tool.setParameters(Arrays.asList(parameters));
        return tool;
    }

    @Test
    public void valuesAreTypedDefaultedAndUndeclaredDropped() {
        ToolConfig tool = tool(param("count", Type.INTEGER, "5", true, false),
                param("ids", Type.INTEGER, null, false, true),
                param("names", Type.STRING, "a, b", false, true),
                param("ratio", Type.FLOAT, null, false, false));
        Map<String, Object> given = new HashMap<>();
        given.put("ids", 7);
        given.put("ratio", 2);
        given.put("other", "x");

        // Traced: count is absent and its default "5" becomes 5L; the single 7 for ids is wrapped
        // into a Long array; the default "a, b" of names is split at the comma and trimmed to "a"
        // and "b"; the integer 2 for ratio becomes 2.0; other is dropped.
        Map<String, Object> result = new ToolParameterValidator().validateParameters(tool, given);

        assertEquals(5L, result.get("count"));
        assertArrayEquals(new Long[] { 7L }, (Long[]) result.get("ids"));
        assertArrayEquals(new String[] { "a", "b" }, (String[]) result.get("names"));
        assertEquals(2.0, result.get("ratio"));
        assertFalse(result.containsKey("other"));
    }

    @Test
    public void missingRequiredAndWrongTypesAreReportedTogether() {
        ToolConfig tool = tool(param("server", Type.STRING, null, true, false),
                param("list", Type.STRING, null, true, true),
                param("count", Type.INTEGER, null, false, false),
                param("day", Type.DATE, null, false, false));
        Map<String, Object> given = new HashMap<>();
        given.put("list", new String[0]);
        given.put("count", 1.5);
        given.put("day", "yesterday");
        // Each parameter fails in its own way: server is required and absent, list is required but
        // empty, count gets 1.5 for an integer, and day gets text that is not a date. All four are
        // reported in declaration order instead of stopping at the first.
        try {
            new ToolParameterValidator().validateParameters(tool, given);
            fail();
        } catch (ToolViolationException e) {
            assertEquals(Arrays.asList("server", "list", "count", "day"),
                    Arrays.asList(e.getViolations().keySet().toArray()));
        }
    }

    @Test
    public void noValuesAtAllFailOnlyForRequiredWithoutDefault() {
        // A null value map is accepted: the required parameter takes its default, giving a result
        // with one entry.
        assertEquals(1, new ToolParameterValidator()
                .validateParameters(tool(param("count", Type.INTEGER, "5", true, false)), null).size());
        try {
            // Without a default, the same required parameter fails with the message "Value is
            // required".
            new ToolParameterValidator().validateParameters(tool(param("count", Type.INTEGER, null, true, false)), null);
            fail();
        } catch (ToolViolationException e) {
            assertEquals("Value is required", e.getViolations().get("count"));
        }
    }
}
