/*
 * Extends the tool service with work keyed by an execution id. generateDataAndPresentation takes a
 * tool config, datasets, locale, export type, output stream and a callback, and returns an
 * executor that exposes its execution id. That id then selects a page for generatePresentation,
 * stops the run with or without waiting, or opens the run's log reader.
 */
package com.sydeto.tools.impl.api;

import com.sydeto.tools.api.ExportType;
import com.sydeto.tools.api.ToolLogReader;
import com.sydeto.tools.api.ToolService;
import com.sydeto.tools.model.ToolConfig;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public interface ToolService2 extends ToolService {

    interface ToolExecutor {
        /**
         * @category getter
         */
        long getExecutionId();
        /**
         * Executes the tool
         */
        void execute();
    }

    /**
     * Both methods receive the execution id, so one callback can serve several runs.
     */
    interface ToolCallback {
        void onSuccess(long executionId, int pageCount);
        void onFailure(long executionId, Throwable throwable);
    }

    /**
     * Variant that takes a tool name and include and exclude collections instead of a full
     * ToolConfig.
     */
    public <T> DataToolExecutor<T> toolExecutor(String toolName, Map<String, Object> datasets,
            ExportType exportType, Collection<String> include, Collection<String> exclude);


    ToolExecutor generateDataAndPresentation(ToolConfig tool, Map<String, Object> datasets, Locale locale,
            ExportType exportType, OutputStream outputStream, int maxLength, ToolCallback toolCallback);


    int generatePresentation(long executionId, ExportType exportType, Locale locale, int pageNumber, OutputStream os);

    boolean stopExecution(long executionId);

    boolean stopExecutionAndWait(long executionId, long timeout);

    ToolLogReader getToolLog(long executionId);
}
