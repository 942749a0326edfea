package com.sydeto.tools.api;

import com.sydeto.tools.model.ToolConfig;

import java.util.Locale;
import java.util.Map;

/**
 * Second stage of a tool run: renders the provider's data in the export type and returns the
 * page count.
 */
public interface DataPresenter<T> {
    int generate(ToolConfig config, Map<String, Object> presenterConfig, Map<String, Object> parameters,
            ExportType exportType, Locale locale, T data, Map<String, Object> additionalOptions, ToolOutput out);
}
