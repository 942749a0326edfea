package com.sydeto.dbmaster.model;

import com.sydeto.persistence.custom.CustomFieldDiscriminator;
import com.sydeto.persistence.custom.CustomFieldValue;
import com.sydeto.persistence.custom.FetchAllObjectIdByProjectSql;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CollectionTable;
import javax.persistence.ConstraintMode;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Where;

/**
 * A column of a table or view. Parameters of procedures and functions share the table (column
 * DTYPE tells them apart); the column names are the names the column grid sorts by.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "db_column")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE", length = 31)
@CustomFieldDiscriminator("Column")
@FetchAllObjectIdByProjectSql(Column.ALL_COLUMN_ID_BY_PROJECT_SQL)
@NamedQueries({
    @NamedQuery(name = Column.QUERY_FIND_BY_MODEL_OBJECT_NAME,
            query = "select c from Column c where c.owner.id=:modelObjectId and c.name=:name"),
    // Columns of objects of the given type that sort before the name, in the order of findAllByModelId.
    @NamedQuery(name = Column.QUERY_FIND_ALL_COUNT_LESS_BY_MODEL_ID_NAME,
            query = "select count(c) from Column c join c.owner o where o.model.id=:modelId and type(o)=:type "
                    + "and upper(c.name)<upper(:name)"),
    @NamedQuery(name = Column.QUERY_FIND_ALL_COUNT_BY_MODEL_ID,
            query = "select count(c) from Column c where c.owner.model.id=:modelId"),
    @NamedQuery(name = Column.QUERY_FIND_ALL_BY_MODEL_ID,
            query = "select c from Column c where c.owner.model.id=:modelId order by upper(c.name), c.id")
})
public class Column extends DatabaseObject<ModelObject> {

    private static final long serialVersionUID = 1L;

    public static final String QUERY_FIND_BY_MODEL_OBJECT_NAME = "Column.findByModelObjectName";
    public static final String QUERY_FIND_ALL_COUNT_LESS_BY_MODEL_ID_NAME = "Column.findAllCountLessByModelIdName";
    public static final String QUERY_FIND_ALL_COUNT_BY_MODEL_ID = "Column.findAllCountByModelId";
    public static final String QUERY_FIND_ALL_BY_MODEL_ID = "Column.findAllByModelId";

    static final String ALL_COLUMN_ID_BY_PROJECT_SQL = "SELECT x_c.id FROM db_column x_c "
            + "INNER JOIN DB_MODEL_OBJECT x_o ON x_c.OWNER_ID=x_o.id "
            + "INNER JOIN DB_MODEL_DATASOURCE x_ds ON x_o.model_id=x_ds.id "
            + "INNER JOIN DB_MODEL x_m ON x_ds.MODEL_ID=x_m.id WHERE x_m.project_id=:projectId";

    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "OWNER_ID")
    ModelObject owner;

    // Written through the owner's list; read here for paging by position.
    @javax.persistence.Column(name = "COLLECTION_INDEX", insertable = false, updatable = false)
    Integer collectionIndex;

    @javax.persistence.Column(name = "type", length = 255)
    String type;

    @javax.persistence.Column(name = "nullable")
    boolean nullable;

    @javax.persistence.Column(name = "size")
    Integer size;

    @javax.persistence.Column(name = "scale")
    Integer scale;

    @javax.persistence.Column(name = "precesion")
    Integer precesion;

    @javax.persistence.Column(name = "defaultValue", length = 4000)
    String defaultValue;

    @javax.persistence.Column(name = "extraDefinition", length = 4000)
    String extraDefinition;

    // Parameters share this collection: their values are stored under "Parameter".
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CUSTOMFIELD_VALUE", joinColumns = @JoinColumn(name = "ENTITY_ID"),
            foreignKey = @javax.persistence.ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @MapKeyColumn(name = "FIELD_NAME")
    @Where(clause = "ENTITY_TYPE IN ('Column','Parameter')")
    Map<String, CustomFieldValue> map = new HashMap<>();

    @Override
    protected Map<String, CustomFieldValue> getMap() {
        return map;
    }

    /**
     * The table, view, procedure or function of the column.
     */
    public ModelObject getOwner() {
        return owner;
    }

    public void setOwner(ModelObject owner) {
        this.owner = owner;
    }

    /**
     * The position of the column in its owner, from 0. It is stored from the position in the
     * owner's list.
     */
    public Integer getCollectionIndex() {
        return collectionIndex;
    }

    public void setCollectionIndex(Integer collectionIndex) {
        this.collectionIndex = collectionIndex;
    }

    /**
     * The SQL type as the database names it, e.g. "varchar".
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public Integer getPrecesion() {
        return precesion;
    }

    public void setPrecesion(Integer precesion) {
        this.precesion = precesion;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * What the type alone does not say, e.g. "identity(1,1)" or a computed column's expression.
     */
    public String getExtraDefinition() {
        return extraDefinition;
    }

    public void setExtraDefinition(String extraDefinition) {
        this.extraDefinition = extraDefinition;
    }
}
