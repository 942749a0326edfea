/*
 * Holds one output option of a tool: the set of export types it serves and the provider and
 * presenter class names with their config maps. ToolConfig.getEngine picks the first engine whose
 * set contains the requested export type.
 */
package com.sydeto.tools.model;

import com.sydeto.tools.api.ExportType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * One output of a tool: the export types it serves and the provider and presenter classes (with
 * their configs) that produce them.
 */
public class OutputEngine {
    /**
     * The defaults are immutable empty collections, so an unset engine matches no export type and
     * reports empty configs instead of null; change them by replacing the whole set or map through
     * the setters.
     */
    private Set<ExportType> exportType = Collections.emptySet();
    /**
     * Held only as a class name, and null until set.
     */
    private String dataProvider;
    private Map<String, Object> dataProviderConfig = Collections.emptyMap();
    private String dataPresenter;
    private Map<String, Object> dataPresenterConfig = Collections.emptyMap();

    public Set<ExportType> getExportType() {
        return exportType;
    }

    public void setExportType(Set<ExportType> exportType) {
        this.exportType = exportType;
    }

    public String getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(String dataProvider) {
        this.dataProvider = dataProvider;
    }

    public Map<String, Object> getDataProviderConfig() {
        return dataProviderConfig;
    }

    public void setDataProviderConfig(Map<String, Object> dataProviderConfig) {
        this.dataProviderConfig = dataProviderConfig;
    }

    public String getDataPresenter() {
        return dataPresenter;
    }

    public void setDataPresenter(String dataPresenter) {
        this.dataPresenter = dataPresenter;
    }

    public Map<String, Object> getDataPresenterConfig() {
        return dataPresenterConfig;
    }

    public void setDataPresenterConfig(Map<String, Object> dataPresenterConfig) {
        this.dataPresenterConfig = dataPresenterConfig;
    }
}
