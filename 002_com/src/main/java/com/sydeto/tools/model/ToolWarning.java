package com.sydeto.tools.model;

/**
 * A problem found in a tool bundle. Tool is null for a warning about the whole bundle; runtime
 * warnings are rebuilt on every refresh of the tool list.
 */
public class ToolWarning {

    public enum Type {
        WARN, ERROR
    }

    private final Type type;
    private final String tool;
    private final String message;
    private final boolean runtime;

    public ToolWarning(Type type, String tool, String message, boolean runtime) {
        this.type = type;
        this.tool = tool;
        this.message = message;
        this.runtime = runtime;
    }

    public Type getType() {
        return type;
    }

    public String getTool() {
        return tool;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRuntime() {
        return runtime;
    }
}
