package com.sydeto.tools.api;

import java.util.HashMap;

/**
 * Given to tool scripts as "tool_linker", holding its own copy of the run's parameters.
 */
public class SubreportHelper {
    private final HashMap<String, Object> parameters;

    public SubreportHelper(HashMap<String, Object> parameters) {
        this.parameters = parameters;
    }
}
