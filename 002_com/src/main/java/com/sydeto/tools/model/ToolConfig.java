package com.sydeto.tools.model;

import com.sydeto.tools.api.ExportType;

import java.util.Collections;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.framework.wiring.BundleWiring;

/**
 * A tool as defined by a tool bundle: its parameters and its output engines.
 */
public class ToolConfig {
    private final String id;
    private final String parentId;
    private final String title;
    private String description;
    private String helpDescription;
    private String projectTypes;
    private boolean visible = true;
    private List<Parameter> parameters = Collections.emptyList();
    private List<OutputEngine> output = Collections.emptyList();
    private Bundle bundle;

    public ToolConfig(String id, String parentId, String title) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * Permissions of a derived tool are those of its parent.
     */
    public String getParentOrToolId() {
        return parentId == null ? id : parentId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHelpDescription() {
        return helpDescription;
    }

    public void setHelpDescription(String helpDescription) {
        this.helpDescription = helpDescription;
    }

    /**
     * Comma- or space-separated project types the tool is meant for; null means any.
     */
    public String getProjectTypes() {
        return projectTypes;
    }

    public void setProjectTypes(String projectTypes) {
        this.projectTypes = projectTypes;
    }

    public boolean hasProjectType(String type) {
        if (projectTypes == null) {
            return true;
        }
        for (String t : projectTypes.split("[, ]")) {
            if (t.trim().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public List<OutputEngine> getOutput() {
        return output;
    }

    public void setOutput(List<OutputEngine> output) {
        this.output = output;
    }

    /**
     * The first engine serving the type; without one the first engine, whose export types then
     * tell the caller that the type is not supported.
     */
    public OutputEngine getEngine(ExportType exportType) {
        for (OutputEngine engine : output) {
            if (engine.getExportType().contains(exportType)) {
                return engine;
            }
        }
        return output.get(0);
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public Version getVersion() {
        return bundle == null ? null : bundle.getVersion();
    }

    /**
     * The class loader of the tool bundle, so tool classes and resources resolve from it.
     */
    public ClassLoader getToolClassLoader() {
        if (bundle == null) {
            return ToolConfig.class.getClassLoader();
        }
        return bundle.adapt(BundleWiring.class).getClassLoader();
    }
}
