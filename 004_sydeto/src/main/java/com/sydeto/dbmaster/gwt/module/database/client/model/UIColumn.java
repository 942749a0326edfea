/*
 * Client entity describing one column by name, type name, nullability, size, scale, precesion,
 * default value and extra definition text. The string constants are the property keys: get reads
 * one field by key, and set replaces it and returns the old value, with unknown keys passed to the
 * base entity. columnFor records which kind of data source object the column belongs to, and no
 * key reaches it, so only its typed accessors read or change it.
 */
package com.sydeto.dbmaster.gwt.module.database.client.model;

import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;

public class UIColumn extends UIBaseCustomEntity 
{
    public static final String RPC_ID = "column";
    
    public static final String NAME = "name";

    public static final String TYPE = "type";

    public static final String NULLABLE = "nullable";

    public static final String SIZE = "size";

    public static final String SCALE = "scale";

    /**
     * The key is spelled exactly as it stands, and get and set compare it with equals, so callers
     * must pass this same string.
     */
    public static final String PRECESION = "precesion";

    public static final String DEFAULT_VALUE = "defaultValue";
    
    public static final String EXTRA_DEFINITION = "extraDefinition";

    protected String name;
    
    protected String type;

    /**
     * Primitive, so a new column starts as not nullable (false); keyed access boxes it as a
     * Boolean.
     */
    protected boolean nullable;

    /**
     * Size, scale and precesion are Integer objects that start null and can stay null, so callers
     * must handle null before unboxing.
     */
    protected Integer size;

    protected Integer scale;

    protected Integer precesion;

    protected String defaultValue;
    
    protected String extraDefinition;
    
    protected UIModelDataSourceObject.Type columnFor;
    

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
     * Joins name and type with a colon: a column named id with type INT prints id:INT, and a
     * missing field prints as null.
     */
    @Override
    public String toString() {
        return name+":"+type;
    }

    /**
     * Keys are tested in a fixed order with equals, so a null key matches none and falls through
     * to the base entity; nullable is returned boxed through Boolean.valueOf.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        if (NAME.equals(property)) {
            return (X) this.name;
        } else if (TYPE.equals(property)) {
            return (X) this.type;
        } else if (NULLABLE.equals(property)) {
            return (X) Boolean.valueOf(this.nullable);
        } else if (SIZE.equals(property)) {
            return (X) this.size;
        } else if (SCALE.equals(property)) {
            return (X) this.scale;
        } else if (PRECESION.equals(property)) {
            return (X) this.precesion;
        } else if (DEFAULT_VALUE.equals(property)) {
            return (X) this.defaultValue;
        } else if (EXTRA_DEFINITION.equals(property)) {
            return (X) this.extraDefinition;
        }
        return super.get(property);
    }
    
    /**
     * Each branch saves the current value, stores the new one and returns the saved value. For
     * example, set(SIZE, 10) on a column whose size is 4 returns 4 and leaves size at 10. The
     * casts are unchecked, so a value of the wrong class throws ClassCastException. Passing null
     * for NULLABLE throws NullPointerException on unboxing, while the String and Integer fields
     * accept null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <X> X set(String property, X value){
        X old = null;
        if (NAME.equals(property)) {
            old = (X) name;
            name = (String) value;
            return old;
        } else if (TYPE.equals(property)) {
            old = (X) this.type;
            this.type = (String) value;
            return old ;
        } else if (NULLABLE.equals(property)) {
            // The old value is boxed before the field is overwritten, so the caller gets the
            // previous state.
            old = (X)(Boolean.valueOf(this.nullable));
            this.nullable = ((Boolean) value).booleanValue();
            return old;
        } else if (SIZE.equals(property)) {
            old = (X) this.size;
            this.size =  (Integer) value;
            return old;
        } else if (SCALE.equals(property)) {
            old = (X) this.scale;
            this.scale =  (Integer) value;
            return old;
        } else if (PRECESION.equals(property)) {
            old = (X) this.precesion;
            this.precesion = (Integer) value;
            return old;
        } else if (DEFAULT_VALUE.equals(property)) {
            old = (X) this.defaultValue;
            this.defaultValue = (String) value;
            return old ;
        } else if (EXTRA_DEFINITION.equals(property)) {
            old = (X) this.extraDefinition;
            this.extraDefinition = (String) value;
            return old ;
        }
        return super.set(property, value);
    }

    public String getExtraDefinition() {
        return extraDefinition;
    }

    public void setExtraDefinition(String extraDefinition) {
        this.extraDefinition = extraDefinition;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UIModelDataSourceObject.Type getColumnFor() {
        return columnFor;
    }

    public void setColumnFor(UIModelDataSourceObject.Type columnFor) {
        this.columnFor = columnFor;
    }

    @Override
    public String getRpcId() {
        return RPC_ID;
    }
}
