/*
 * Checks that ToolService2Impl, built from a supplier of all tool configs and a supplier of a
 * limit, counts only visible tools against the limit. Hidden tools are listed without using a
 * slot, tools past the limit are neither listed nor found, and a null limit lists every tool.
 */
package com.sydeto.tools.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sydeto.tools.model.ToolConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ToolLicenseLimitTest {

    /**
     * Collects the ids in list order so a whole result can be compared with one assertEquals.
     */
    private static List<String> ids(List<ToolConfig> tools) {
        List<String> ids = new ArrayList<>();
        for (ToolConfig tool : tools) {
            ids.add(tool.getId());
        }
        return ids;
    }

    @Test
    public void limitCountsVisibleToolsOnly() {
        ToolConfig hidden = new ToolConfig("hidden", null, "A hidden");
        hidden.setVisible(false);
        final List<ToolConfig> all = Arrays.asList(hidden, new ToolConfig("b", null, "B"),
                new ToolConfig("c", null, "C"), new ToolConfig("d", null, "D"));

        // With a limit of 2, "hidden" costs nothing and "b" and "c" fill both slots, so "d" is cut
        // and three ids remain.
        ToolService2Impl limited = new ToolService2Impl(() -> all, () -> 2);
        assertEquals(Arrays.asList("hidden", "b", "c"), ids(limited.getToolList()));
        // The lookup follows the same limit: the cut tool is not found, while "C" still resolves
        // to the tool with id c.
        assertNull(limited.findToolConfig("D"));
        assertEquals("c", limited.findToolConfig("C").getId());

        // A null limit leaves all four tools listed.
        assertEquals(4, new ToolService2Impl(() -> all, () -> null).getToolList().size());
    }
}
