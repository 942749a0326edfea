/*
 * Holds one tool entry read by XStream. visible and parameters can be replaced after reading
 * through their setters.
 */
package com.sydeto.tools.model.legacy;

import java.util.List;

/**
 * A tool element of tools.xml as read by XStream.
 */
public class LegacyToolConfig {
    String id;
    String parentId;
    String title;
    Boolean visible;
    String projectTypes;
    String description;
    String help;
    List<LegacyOutputEngine> outputEngines;
    List<LegacyParameter> parameters;

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * A Boolean, not a boolean: null when the element did not give a visibility.
     */
    public Boolean isVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    /**
     * Returns the outputEngines list under a different name. It is null when no output engines
     * were read.
     */
    public List<LegacyOutputEngine> getOutput() {
        return outputEngines;
    }

    public List<LegacyParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<LegacyParameter> parameters) {
        this.parameters = parameters;
    }
}
