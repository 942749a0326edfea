package com.sydeto.tools.api;

import com.sydeto.service.core.exception.IllegalArgumentApiException;

import java.util.Map;

/**
 * Tool parameters failed validation; the map holds a message per parameter name.
 */
public class ToolViolationException extends IllegalArgumentApiException {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> violations;

    public ToolViolationException(Map<String, String> violations) {
        super("Tool parameters are not valid: " + violations);
        this.violations = violations;
    }

    public Map<String, String> getViolations() {
        return violations;
    }
}
