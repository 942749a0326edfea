package com.sydeto.tools.impl;

import com.sydeto.scripting.DbMasterImpl;
import com.sydeto.tools.model.ToolConfig;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The running tool executions by execution id. Each entry has a monitor that is notified when the
 * execution leaves the pool; stopping cancels the execution's future and releases its DbMaster
 * resources.
 */
@Singleton
class ToolExecutionPool {
    private static final Logger logger = LoggerFactory.getLogger(ToolExecutionPool.class);

    private static final class Execution {
        final String toolId;
        final Future<?> future;
        final DbMasterImpl dbm;

        Execution(String toolId, Future<?> future, DbMasterImpl dbm) {
            this.toolId = toolId;
            this.future = future;
            this.dbm = dbm;
        }
    }

    private final Map<Long, Execution> executions = new HashMap<Long, Execution>();

    /**
     * Returns the monitor notified when the execution leaves the pool.
     */
    Object addTool(String toolId, long executionId, Future<?> future, DbMasterImpl dbm) {
        Execution execution = new Execution(toolId, future, dbm);
        synchronized (executions) {
            if (executions.containsKey(executionId)) {
                throw new IllegalStateException("Execution " + executionId + " is already running");
            }
            executions.put(executionId, execution);
        }
        return execution;
    }

    void removeTool(String toolId, long executionId) {
        Execution execution;
        synchronized (executions) {
            execution = executions.remove(executionId);
        }
        if (execution != null) {
            synchronized (execution) {
                execution.notifyAll();
            }
        }
    }

    boolean isRunning(long executionId) {
        synchronized (executions) {
            return executions.containsKey(executionId);
        }
    }

    /**
     * Stops the execution if it is running and the user may execute its tool. Returns false when
     * it is not running.
     */
    boolean stopToolIfRunning(long executionId, ToolServiceImpl service) {
        Execution execution;
        synchronized (executions) {
            execution = executions.get(executionId);
        }
        if (execution == null) {
            return false;
        }
        ToolConfig tool = service.findToolConfig(execution.toolId);
        service.checkFullControlOrExecuteAllowed(tool == null ? execution.toolId : tool.getParentOrToolId());
        logger.info("Stopping execution {} of tool {}", executionId, execution.toolId);
        execution.future.cancel(true);
        try {
            execution.dbm.closeResources();
        } catch (RuntimeException e) {
            logger.warn("Error on closing resources of execution {}", executionId, e);
        }
        return true;
    }

    /**
     * Stops the execution and waits up to timeout milliseconds for it to leave the pool. Returns
     * true when it is no longer running.
     */
    boolean stopToolIfRunningAndWait(long executionId, ToolServiceImpl service, long timeout) {
        Execution execution;
        synchronized (executions) {
            execution = executions.get(executionId);
        }
        if (execution == null || !stopToolIfRunning(executionId, service)) {
            return !isRunning(executionId);
        }
        long end = System.currentTimeMillis() + timeout;
        synchronized (execution) {
            long left;
            while (isRunning(executionId) && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    execution.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return !isRunning(executionId);
    }
}
