/*
 * Persists one data source of a model in DB_MODEL_DATASOURCE. It holds the connection it is read
 * from, reverse-engineering options, the time of the last read, its position and a read-only flag.
 * Its tables, views, procedures and functions all live in the model object table and are told
 * apart by DTYPE, so four filtered lists share the one mappedBy link back to this data source. The
 * named queries count or list a project's data sources, or pick them by model name and an optional
 * data source name. Custom field values come from CUSTOMFIELD_VALUE rows of type
 * 'ModelDataSource'.
 */
package com.sydeto.dbmaster.model;

import com.sydeto.persistence.custom.CustomFieldDiscriminator;
import com.sydeto.persistence.custom.CustomFieldValue;
import com.sydeto.persistence.custom.FetchAllObjectIdByProjectSql;
import com.sydeto.service.connection.model.DatabaseConnection;

import java.util.ArrayList;
import java.util.Date;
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
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Where;

/**
 * One database of a model, as read from a connection: its tables, views, procedures and
 * functions. The lists are live; an object added to one must have this data source as its model.
 */
@Entity
@Access(AccessType.FIELD)
@javax.persistence.Table(name = "DB_MODEL_DATASOURCE")
@CustomFieldDiscriminator("ModelDataSource")
@FetchAllObjectIdByProjectSql("SELECT x_ds.id FROM DB_MODEL_DATASOURCE x_ds INNER JOIN DB_MODEL x_m ON x_ds.MODEL_ID=x_m.id "
        + "WHERE x_m.project_id=:projectId")
@NamedQueries({
    // The listing query sorts by model name and then by position within the model. For example,
    // models A and B, each with sources at 0 and 1, come out as A/0, A/1, B/0, B/1.
    @NamedQuery(name = ModelDataSource.QUERY_FIND_COUNT_BY_PROJECT_ID,
            query = "select count(ds) from ModelDataSource ds where ds.model.project.id=:projectId"),
    @NamedQuery(name = ModelDataSource.QUERY_FIND_BY_PROJECT_ID,
            query = "select ds from ModelDataSource ds join ds.model m where m.project.id=:projectId order by m.name, ds.orderIndex"),
    // A null data source name matches every data source of the model.
    @NamedQuery(name = ModelDataSource.QUERY_FIND_BY_PROJECT_MODEL_DATASOURCE,
            query = "select ds from ModelDataSource ds join ds.model m where m.project.id=:projectId and m.name=:model "
                    + "and ds.name=coalesce(:dataSource, ds.name) order by ds.orderIndex")
})
public class ModelDataSource extends DatabaseObject<Model> {

    private static final long serialVersionUID = 1L;

    public static final String QUERY_FIND_COUNT_BY_PROJECT_ID = "ModelDataSource.findCountByProjectId";
    public static final String QUERY_FIND_BY_PROJECT_ID = "ModelDataSource.findByProjectId";
    public static final String QUERY_FIND_BY_PROJECT_MODEL_DATASOURCE = "ModelDataSource.findByProjectModelDataSource";

    // Deleting the model row deletes its data sources in the database. In memory,
    // Model.setDataSources sets this field on each source it takes, since Model's list maps onto
    // it through mappedBy.
    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "MODEL_ID")
    Model model;

    // The schema sets this to NULL when the connection is deleted.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CONNECTION_ID")
    DatabaseConnection connection;

    // The embedded options are stored as columns of this table. The field starts as a new
    // instance, and setOptions replaces it.
    @Embedded
    RevEngineeringOptions options = new RevEngineeringOptions();

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LASTSYNCH")
    Date lastSynch;

    // A position must fit a signed byte, -128 to 127. Model's @OrderBy and two of the named
    // queries sort on this column.
    @Column(name = "ORDER_INDEX")
    byte orderIndex;

    @Column(name = "READONLY_FLAG")
    boolean readonly;

    // Each list reads only the rows of its own DTYPE. @OrderBy sorts by name only when the list is
    // loaded, so an object added in memory stays where it was added until the list is reloaded.
    @OneToMany(mappedBy = "model", cascade = CascadeType.ALL, orphanRemoval = true)
    @Where(clause = "DTYPE='Table'")
    @OrderBy("name")
    List<Table> tables = new ArrayList<>();

    @OneToMany(mappedBy = "model", cascade = CascadeType.ALL, orphanRemoval = true)
    @Where(clause = "DTYPE='View'")
    @OrderBy("name")
    List<View> views = new ArrayList<>();

    @OneToMany(mappedBy = "model", cascade = CascadeType.ALL, orphanRemoval = true)
    @Where(clause = "DTYPE='Procedure'")
    @OrderBy("name")
    List<Procedure> procedures = new ArrayList<>();

    @OneToMany(mappedBy = "model", cascade = CascadeType.ALL, orphanRemoval = true)
    @Where(clause = "DTYPE='Function'")
    @OrderBy("name")
    List<Function> functions = new ArrayList<>();

    // These are CUSTOMFIELD_VALUE rows with ENTITY_TYPE 'ModelDataSource', keyed by FIELD_NAME. No
    // foreign key is created because other entity types share ENTITY_ID in that table.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CUSTOMFIELD_VALUE", joinColumns = @JoinColumn(name = "ENTITY_ID"),
            foreignKey = @javax.persistence.ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @MapKeyColumn(name = "FIELD_NAME")
    @Where(clause = "ENTITY_TYPE='ModelDataSource'")
    Map<String, CustomFieldValue> map = new HashMap<>();

    @Override
    protected Map<String, CustomFieldValue> getMap() {
        return map;
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public DatabaseConnection getConnection() {
        return connection;
    }

    public void setConnection(DatabaseConnection connection) {
        this.connection = connection;
    }

    /**
     * The name of the connection the data source is read from, or null when it has none.
     */
    public String getConnectionName() {
        // If the connection is a lazy proxy that has not been loaded yet, reading its name loads
        // it, which needs an open session.
        return connection == null ? null : connection.getName();
    }

    public RevEngineeringOptions getOptions() {
        return options;
    }

    public void setOptions(RevEngineeringOptions options) {
        this.options = options;
    }

    /**
     * When the data source was last read from its database.
     */
    public Date getLastSynch() {
        return lastSynch;
    }

    public void setLastSynch(Date lastSynch) {
        this.lastSynch = lastSynch;
    }

    /**
     * The position of the data source in its model.
     */
    public byte getOrder() {
        return orderIndex;
    }

    public void setOrder(byte order) {
        this.orderIndex = order;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public List<Table> getTables() {
        return tables;
    }

    public List<View> getViews() {
        return views;
    }

    public List<Procedure> getProcedures() {
        return procedures;
    }

    public List<Function> getFunctions() {
        return functions;
    }
}
