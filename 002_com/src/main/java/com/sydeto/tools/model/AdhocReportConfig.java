/*
 * Stores a named set of saved parameter values for one tool as a database row, tied to a project
 * and, optionally, to one user. The three named queries each select rows for a project and tool
 * that are either shared (no user) or owned by the given user, so a user sees shared links
 * alongside their own. The parameter text is kept as an opaque string and only decoded, by
 * reflection, when getParameterMap is called.
 */
package com.sydeto.tools.model;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.persistence.BaseEntity;
import com.sydeto.service.core.exception.IllegalStateApiException;

import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * A quick link (shortcut): a tool with saved parameter values under a name. A quick link without a
 * user is shared in the project; one with a user is seen by that user only.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "dbm_adhoc_report")
@NamedQueries({
    // The left join keeps rows whose user is null; an inner join on a.user would drop every shared
    // link. Nothing in these mappings makes names unique, so findByName can match both a shared
    // and a personal link with the same name.
    @NamedQuery(name = "AdhocReportConfig.findByName",
            query = "select a from AdhocReportConfig a left join a.user u where a.project.id = :projectId"
                    + " and a.baseReportId = :toolId and a.reportName = :name and (u is null or u.id = :userId)"),
    @NamedQuery(name = "AdhocReportConfig.findByTool",
            query = "select a from AdhocReportConfig a left join a.user u where a.project.id = :projectId"
                    + " and a.baseReportId = :toolId and (u is null or u.id = :userId) order by a.reportName"),
    @NamedQuery(name = "AdhocReportConfig.findCountByTool",
            query = "select count(a) from AdhocReportConfig a left join a.user u where a.project.id = :projectId"
                    + " and a.baseReportId = :toolId and (u is null or u.id = :userId)")
})
public class AdhocReportConfig extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The parameter text is written by the web client's map encoder; the matching decoder lives in
     * the web module, so it is looked up by name.
     */
    private static final String DECODER = "com.sydeto.dbmaster.gwt.module.tools.model.PrimitiveMapDecoder";

    // Every link needs a project, and the database removes its links when that project row is
    // deleted.
    @ManyToOne(optional = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "project_id")
    Project project;

    // Nullable: a null user makes the link shared, and deleting a user removes only that user's
    // personal links.
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "user_id")
    User user;

    // Compared with :toolId in every named query, so a link is found only under the tool it was
    // saved for.
    @Column(name = "base_report_id", nullable = false, length = 255)
    String baseReportId;

    @Column(name = "report_name", nullable = false, length = 255)
    String reportName;

    @Column(name = "report_description", length = 4000)
    String reportDescription;

    // The large length lets the schema size the column for big encoded maps; the value itself is
    // not checked here.
    @Lob
    @Column(name = "parameters", length = 16777216)
    String parameters;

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

    public String getBaseReportId() {
        return baseReportId;
    }

    public void setBaseReportId(String baseReportId) {
        this.baseReportId = baseReportId;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportDescription() {
        return reportDescription;
    }

    public void setReportDescription(String reportDescription) {
        this.reportDescription = reportDescription;
    }

    /**
     * The saved parameter values in the web client's encoding.
     */
    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    /**
     * The saved parameter values decoded; null when none are saved.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getParameterMap() {
        // Null and empty text both count as no saved values, so callers get null rather than an
        // empty map.
        if (parameters == null || parameters.isEmpty()) {
            return null;
        }
        try {
            // The static decode method is invoked with a null target, and the result is cast
            // without a check.
            return (Map<String, Object>) Class.forName(DECODER).getMethod("decode", String.class).invoke(null,
                    parameters);
        } catch (ReflectiveOperationException e) {
            // ReflectiveOperationException covers a decoder class or method that can't be found as
            // well as an exception thrown inside decode, which arrives as
            // InvocationTargetException; all are rethrown with the link name.
            throw new IllegalStateApiException("Can't decode the parameters of quick link " + reportName, e);
        }
    }
}
