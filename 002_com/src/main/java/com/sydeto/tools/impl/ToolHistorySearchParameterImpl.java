/*
 * Each getter returns a constant label for one tool history field, the exact text a user types to
 * filter on that field.
 */
package com.sydeto.tools.impl;

import com.sydeto.tools.impl.api.ToolHistorySearchParameter;

/**
 * The field names of the tool history search, as users type them in the filter.
 */
public class ToolHistorySearchParameterImpl implements ToolHistorySearchParameter {

    @Override
    public String getName() {
        return "Name";
    }

    @Override
    public String getStart() {
        return "Start";
    }

    @Override
    public String getEnd() {
        return "End";
    }

    @Override
    public String getDuration() {
        return "Duration";
    }

    @Override
    public String getStarted() {
        // This label contains a space, so a filter on it has to type both words.
        return "Started By";
    }

    @Override
    public String getStatus() {
        return "Status";
    }

    @Override
    public String getId() {
        return "Id";
    }

    @Override
    public String getToolId() {
        // The tool id field is labelled "Tool", while getId below the execution's own id is
        // labelled "Id".
        return "Tool";
    }
}
