/*
 * Persists a named model of a project in DB_MODEL. It owns its data sources, kept in order, along
 * with its own custom field values. The named query finds a model by project and name, and the SQL
 * given in FetchAllObjectIdByProjectSql lists the ids of all models of a project. Data sources are
 * saved and removed together with the model, and setDataSources keeps both sides of that link in
 * step.
 */
package com.sydeto.dbmaster.model;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.persistence.custom.CustomFieldDiscriminator;
import com.sydeto.persistence.custom.CustomFieldValue;
import com.sydeto.persistence.custom.FetchAllObjectIdByProjectSql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.ConstraintMode;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Where;

/**
 * A documented database model of a project: one or more data sources, each read from a
 * connection. A read-only model is changed only by clearing its read-only flag.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "DB_MODEL")
@CustomFieldDiscriminator("Model")
@FetchAllObjectIdByProjectSql("SELECT x_m.id FROM DB_MODEL x_m WHERE x_m.project_id=:projectId")
@NamedQueries({
    // Both parameters must be bound. :projectId is compared with the project's id, not with a
    // Project entity, and the name must match exactly.
    @NamedQuery(name = Model.QUERY_FIND_BY_PROJECT_NAME,
            query = "select m from Model m where m.project.id=:projectId and m.name=:name")
})
public class Model extends BaseCustomEntity {

    private static final long serialVersionUID = 1L;

    public static final String QUERY_FIND_BY_PROJECT_NAME = "Model.findByProjectName";

    // Every model must have a project. When the project row is deleted, the database deletes the
    // model with it.
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "project_id")
    Project project;

    @Column(name = "name", nullable = false, length = 255)
    String name;

    // The flag is stored and returned as is. Nothing in this class checks it before the setters
    // change the model.
    @Column(name = "READONLY_FLAG")
    boolean readonly;

    // Data sources go with their model; one dropped from the list is deleted.
    @OneToMany(mappedBy = "model", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("orderIndex")
    List<ModelDataSource> dataSources = new ArrayList<>();

    // These are the custom field values of this model: CUSTOMFIELD_VALUE rows with ENTITY_TYPE
    // 'Model', keyed by FIELD_NAME. No foreign key is created because other entity types share
    // that table.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CUSTOMFIELD_VALUE", joinColumns = @JoinColumn(name = "ENTITY_ID"),
            foreignKey = @javax.persistence.ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @MapKeyColumn(name = "FIELD_NAME")
    @Where(clause = "ENTITY_TYPE='Model'")
    Map<String, CustomFieldValue> map = new HashMap<>();

    @Override
    protected Map<String, CustomFieldValue> getMap() {
        return map;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    /**
     * The data sources in their order; the list is live.
     */
    public List<ModelDataSource> getDataSources() {
        return dataSources;
    }

    /**
     * Replaces the data sources and makes this model their owner.
     */
    public void setDataSources(List<ModelDataSource> dataSources) {
        // Without the identity check, passing the live list itself would clear it before copying
        // it, and the model would end up with no data sources.
        if (dataSources != this.dataSources) {
            // Clearing and refilling keeps the same list instance, so the persistence provider
            // still tracks it, and orphan removal deletes any sources left out. A null argument
            // throws NullPointerException at addAll.
            this.dataSources.clear();
            this.dataSources.addAll(dataSources);
        }
        // The back-reference is set on every source, including ones already in the list, because
        // ModelDataSource.model is the owning side and decides the stored MODEL_ID.
        for (ModelDataSource ds : this.dataSources) {
            ds.setModel(this);
        }
    }
}
