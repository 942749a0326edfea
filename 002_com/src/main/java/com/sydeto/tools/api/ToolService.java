package com.sydeto.tools.api;

import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.sydeto.tools.model.AdhocReportConfig;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.tools.model.ToolHistory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * The tools of the current project: their definitions, runs, execution history and quick links.
 */
public interface ToolService {

    /**
     * A run that returns the provider's data.
     */
    interface DataToolExecutor<T> {
        long getExecutionId();

        ResultWithHeader<T> execute() throws ExecutionException, InterruptedException;
    }

    /**
     * A run that returns the HTML presentation.
     */
    interface HtmlToolExecutor {
        long getExecutionId();

        String execute() throws ExecutionException, InterruptedException;
    }

    List<ToolConfig> getToolList();

    ToolConfig findToolConfig(String toolId);

    /**
     * Returns the parameter values the tool runs with; throws ToolViolationException when they are
     * not valid.
     */
    Map<String, Object> validateToolParameters(ToolConfig config, Map<String, Object> parameters);

    ToolHistory findToolHistoryById(long executionId, String fetchPath);

    Slice<ToolHistory> getToolHistorySlice(QueryRequest request);

    AdhocReportConfig findQuickLink(String toolId, String name);

    Slice<AdhocReportConfig> getQuickLinkSlice(String toolId, QueryRequest request);

    AdhocReportConfig saveQuickLink(AdhocReportConfig config);

    void deleteQuickLink(AdhocReportConfig config);

    HtmlToolExecutor toolExecutor(String toolId, Map<String, Object> parameters);

    <T> DataToolExecutor<T> toolExecutor(String toolId, Map<String, Object> parameters, ExportType exportType);
}
