/*
 * Persists one tool execution, from creation through its end. Callers set fields through plain
 * setters, but setFinish also derives duration from start, so start has to be set before finish
 * for a duration to be stored. setParameters keeps its own copy of the parameter map. The tool
 * reference is transient: it is never stored and must be set again after each load. The two named
 * queries are bulk statements that compare status against the enum names as string literals: one
 * turns every RUNNING row into FAILED with the current time as finish, and the other deletes every
 * PREPARED row.
 */
package com.sydeto.tools.model;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.persistence.BaseEntity;
import com.sydeto.tools.api.ExportType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * One execution of a tool in a project: who started it with which parameters, its status and
 * times, and how its stored result is read back (data serializer, framework version).
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "dbm_tool_history")
@NamedQueries({
    // run at startup: executions that were running when the server stopped have failed, and
    // prepared ones never started
    @NamedQuery(name = "ToolHistory.failRunningJob",
            query = "update ToolHistory h set h.status = 'FAILED', h.finish = CURRENT_TIMESTAMP where h.status = 'RUNNING'"),
    @NamedQuery(name = "ToolHistory.deletePreparedJob", query = "delete from ToolHistory h where h.status = 'PREPARED'")
})
public class ToolHistory extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * PREPARED: created, not yet started; RUNNING; then OK, FAILED or CANCELLED.
     */
    public static enum Status {
        PREPARED, OK, FAILED, RUNNING, CANCELLED
    }

    // Required. Because of OnDelete the database removes the history rows itself when their
    // project row is deleted.
    @ManyToOne(optional = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "project_id")
    Project project;

    // Optional, so an execution may have no user. Rows are also removed by the database when their
    // user row is deleted.
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "user_id")
    User user;

    @Column(name = "tool_id", nullable = false, length = 255)
    String toolId;

    @Column(name = "tool_name", length = 255)
    String toolName;

    @Column(name = "tool_version", length = 64)
    String toolVersion;

    @Column(name = "framework_version", length = 16)
    String frameworkVersion;

    @Enumerated(EnumType.STRING)
    @Column(name = "export_type", length = 16)
    ExportType exportType;

    // Stored as the constant's name. Renaming a Status constant would orphan existing rows and
    // break the named queries, which match the literals 'FAILED', 'RUNNING' and 'PREPARED'.
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 16)
    Status status;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_time")
    Date start;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "finish_time")
    Date finish;

    /**
     * Milliseconds from start to finish, set when the execution ends.
     */
    @Column(name = "duration")
    Long duration;

    // The field is declared as the concrete HashMap, which is Serializable, so the whole map can
    // go into the LOB column. Every value in it must therefore be serializable too.
    @Lob
    @Column(name = "parameters", length = 16777216)
    HashMap<String, Object> parameters;

    @Column(name = "data_serializer", length = 255)
    String dataSerializerId;

    @Column(name = "html_page_count")
    Integer htmlPageCount;

    // Never written to the table, so it is null after every load until setTool is called.
    @Transient
    ToolConfig tool;

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getToolId() {
        return toolId;
    }

    public void setToolId(String toolId) {
        this.toolId = toolId;
    }

    public String getToolName() {
        return toolName;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public String getToolVersion() {
        return toolVersion;
    }

    public void setToolVersion(String toolVersion) {
        this.toolVersion = toolVersion;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    public ExportType getExportType() {
        return exportType;
    }

    public void setExportType(ExportType exportType) {
        this.exportType = exportType;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getFinish() {
        return finish;
    }

    /**
     * Also sets the duration when the execution has a start time.
     */
    public void setFinish(Date finish) {
        this.finish = finish;
        // Computed only here; setStart does not recompute it. Example: start 12:00:00.000 and
        // finish 12:00:02.500 give 2500. When start is still null, or finish is null, the duration
        // becomes null.
        this.duration = start == null || finish == null ? null : finish.getTime() - start.getTime();
    }

    public Map<String, Object> getParameters() {
        // Returns the stored map itself, not a copy, so changes through it alter what the entity
        // will persist.
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        // Copies the map, so later changes to the caller's map do not reach the entity. Null
        // clears the parameters.
        this.parameters = parameters == null ? null : new HashMap<String, Object>(parameters);
    }

    public String getDataSerializerId() {
        return dataSerializerId;
    }

    public void setDataSerializerId(String dataSerializerId) {
        this.dataSerializerId = dataSerializerId;
    }

    public Integer getHtmlPageCount() {
        return htmlPageCount;
    }

    public void setHtmlPageCount(Integer htmlPageCount) {
        this.htmlPageCount = htmlPageCount;
    }

    /**
     * The installed tool of this execution, set by the tool service when it loads the entry; null
     * when the tool is no longer installed.
     */
    public ToolConfig getTool() {
        return tool;
    }

    public void setTool(ToolConfig tool) {
        this.tool = tool;
    }
}
