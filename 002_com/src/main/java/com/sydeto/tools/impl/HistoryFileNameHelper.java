package com.sydeto.tools.impl;

import com.sydeto.tools.model.ToolHistory;
import com.sydeto.util.DataDirHelper;

import java.io.File;

/**
 * Files of an execution: <data dir>/tool-history/<tool id>/<execution id>.data for the provider's
 * result and .log for its log.
 */
public final class HistoryFileNameHelper {

    private HistoryFileNameHelper() {
    }

    private static File asFile(long executionId, String toolId, String extension) {
        return new File(DataDirHelper.getDataDir() + "tool-history" + File.separator + toolId, executionId + extension);
    }

    public static File asDataFile(long executionId, String toolId) {
        return asFile(executionId, toolId, ".data");
    }

    public static File asLogFile(ToolHistory toolHistory) {
        return asFile(toolHistory.getId(), toolHistory.getToolId(), ".log");
    }
}
