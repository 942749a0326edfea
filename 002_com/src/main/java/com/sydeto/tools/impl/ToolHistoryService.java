package com.sydeto.tools.impl;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.IsolatedTransactional;
import com.sydeto.service.core.helper.BaseServiceImpl;
import com.sydeto.tools.api.ExportType;
import com.sydeto.tools.impl.api.DataSerializer;
import com.sydeto.tools.impl.serializer.DataSerializerList;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.tools.model.ToolHistory;

import java.util.Date;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;

/**
 * Records the life of a tool execution in its history entry: PREPARED when created, RUNNING when
 * started, then OK, FAILED or CANCELLED. Each change is committed at once in its own transaction,
 * so the other threads of the run see it.
 */
class ToolHistoryService extends AbstractService {

    /**
     * Only history of this framework version can be presented again.
     */
    static final String FRAMEWORK_VERSION = "0.9";

    /**
     * Creates the PREPARED entry of an execution by the current user in the current project and
     * returns its id.
     */
    @IsolatedTransactional
    long newHistoryItem(ToolConfig tool, ExportType exportType, Map<String, Object> parameters) {
        EntityManager em = getEm();
        ToolHistory history = new ToolHistory();
        history.setProject(em.find(Project.class, getContext().getCurrentProjectId()));
        Long userId = getContext().getCurrentUserId();
        history.setUser(userId == null ? null : em.find(User.class, userId));
        history.setToolId(tool.getId());
        history.setToolName(tool.getTitle());
        history.setToolVersion(tool.getBundle() == null ? null : tool.getVersion().toString());
        history.setFrameworkVersion(FRAMEWORK_VERSION);
        history.setExportType(exportType);
        history.setParameters(parameters);
        history.setStatus(ToolHistory.Status.PREPARED);
        return BaseServiceImpl.persistEntity(em, history).getId();
    }

    private ToolHistory find(long executionId) {
        return BaseServiceImpl.findEntityById(getEm(), ToolHistory.class, executionId);
    }

    @IsolatedTransactional
    void updateStart(long executionId) {
        ToolHistory history = find(executionId);
        history.setStatus(ToolHistory.Status.RUNNING);
        history.setStart(new Date());
    }

    @IsolatedTransactional
    void updateComplete(long executionId, Class<? extends DataSerializer> serializer, int htmlPageCount) {
        ToolHistory history = find(executionId);
        history.setStatus(ToolHistory.Status.OK);
        history.setFinish(new Date());
        history.setDataSerializerId(DataSerializerList.getIdBySerializer(serializer));
        history.setHtmlPageCount(htmlPageCount);
    }

    @IsolatedTransactional
    void updateFailed(long executionId) {
        finish(executionId, ToolHistory.Status.FAILED);
    }

    @IsolatedTransactional
    void updateCancel(long executionId) {
        finish(executionId, ToolHistory.Status.CANCELLED);
    }

    private void finish(long executionId, ToolHistory.Status status) {
        ToolHistory history = find(executionId);
        history.setStatus(status);
        history.setFinish(new Date());
    }

    @IsolatedTransactional
    void updateHtmlPageCount(long executionId, int htmlPageCount) {
        find(executionId).setHtmlPageCount(htmlPageCount);
    }

    /**
     * Removes the entry with its data and log files.
     */
    @IsolatedTransactional
    void deleteItem(long executionId) {
        ToolHistory history = find(executionId);
        getEm().remove(history);
        FileUtils.deleteQuietly(HistoryFileNameHelper.asDataFile(executionId, history.getToolId()));
        FileUtils.deleteQuietly(HistoryFileNameHelper.asLogFile(history));
    }
}
