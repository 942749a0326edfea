package com.sydeto.dbmaster.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Where;

/**
 * A table, view, procedure or function of a data source (column DTYPE tells which), with its
 * columns, parameters, keys, indexes and constraints. Columns and parameters keep their position
 * in COLLECTION_INDEX. Views, procedures and functions also keep their source text.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "DB_MODEL_OBJECT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE", length = 31)
@NamedQueries({
    @NamedQuery(name = ModelObject.QUERY_FIND_BY_NAME,
            query = "select o from ModelObject o where o.model.id=:modelId and type(o)=:type and o.name=:name"),
    // The number of objects before the named one in the default order (type, then name).
    @NamedQuery(name = ModelObject.QUERY_FIND_PAGE,
            query = "select count(o) from ModelObject o where o.model.id=:modelId "
                    + "and (type(o)<:type or (type(o)=:type and o.name<:name))")
})
public abstract class ModelObject extends DatabaseObject<ModelDataSource> {

    private static final long serialVersionUID = 1L;

    public static final String QUERY_FIND_BY_NAME = "ModelObject.findByName";
    public static final String QUERY_FIND_PAGE = "ModelObject.findPage";

    /**
     * The ids of all model objects of a project, for the custom field services.
     */
    static final String ALL_OBJECT_ID_BY_PROJECT_SQL = "SELECT x_o.id FROM DB_MODEL_OBJECT x_o "
            + "INNER JOIN DB_MODEL_DATASOURCE x_ds ON x_o.model_id=x_ds.id "
            + "INNER JOIN DB_MODEL x_m ON x_ds.MODEL_ID=x_m.id WHERE x_m.project_id=:projectId";

    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "model_id")
    ModelDataSource model;

    @Lob
    @javax.persistence.Column(name = "source")
    String source;

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, orphanRemoval = true)
    @Where(clause = "DTYPE='Column'")
    @OrderColumn(name = "COLLECTION_INDEX")
    List<Column> columns = new ArrayList<>();

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, orphanRemoval = true)
    @Where(clause = "DTYPE='Parameter'")
    @OrderColumn(name = "COLLECTION_INDEX")
    List<Parameter> parameters = new ArrayList<>();

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    List<Index> indexes = new ArrayList<>();

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    List<ForeignKey> foreignKeys = new ArrayList<>();

    @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    List<Constraint> constraints = new ArrayList<>();

    /**
     * The data source the object belongs to.
     */
    public ModelDataSource getModel() {
        return model;
    }

    public void setModel(ModelDataSource model) {
        this.model = model;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * The columns in their order; the lists below are live and their items must have this object
     * as their owner.
     */
    public List<Column> getColumns() {
        return columns;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public List<Index> getIndexes() {
        return indexes;
    }

    public List<ForeignKey> getForeignKeys() {
        return foreignKeys;
    }

    public List<Constraint> getConstraints() {
        return constraints;
    }
}
