/*
 * Adapts the model entities to the generic tree walk of SyncSession, which reads and writes nodes
 * only through this interface. getAttributes flattens each node into named values that
 * setAttribute reads back under the same names, and index and foreign key column lists are joined
 * into one string there and split again here, so both formats must stay in step. Type names come
 * from the entity class behind any Hibernate proxy, and addChild and removeChild work on the lists
 * that getChildren returns for the parent.
 */
package com.sydeto.dbmaster.database.impl;

import com.sydeto.dbmaster.model.Column;
import com.sydeto.dbmaster.model.Constraint;
import com.sydeto.dbmaster.model.DatabaseObject;
import com.sydeto.dbmaster.model.ForeignKey;
import com.sydeto.dbmaster.model.Index;
import com.sydeto.dbmaster.model.ModelDataSource;
import com.sydeto.dbmaster.model.ModelObject;
import com.sydeto.dbmaster.model.Parameter;
import com.sydeto.dbmaster.sync.api.SyncSession;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;

/**
 * Lets a SyncSession compare and update model trees (a data source with its tables, views,
 * procedures and functions, their columns, parameters, indexes, foreign keys and constraints).
 * Objects are matched by name; custom fields are not compared, so documentation entered on the
 * stored model survives a synchronization.
 */
public class ModelComparer implements SyncSession.Comparer {

    @Override
    public String getObjectType(Object object) {
        // Hibernate.getClass unwraps a lazy proxy, so a proxied table still reports "Table" rather
        // than a generated proxy class name.
        return Hibernate.getClass(object).getSimpleName();
    }

    @Override
    public String getName(Object object) {
        // Anything that is not an Index, ForeignKey or Constraint is cast to DatabaseObject, so an
        // object of another type throws ClassCastException.
        if (object instanceof Index) {
            return ((Index) object).getName();
        } else if (object instanceof ForeignKey) {
            return ((ForeignKey) object).getName();
        } else if (object instanceof Constraint) {
            return ((Constraint) object).getName();
        }
        return ((DatabaseObject<?>) object).getName();
    }

    @Override
    public Map<String, Object> getAttributes(Object object) {
        // LinkedHashMap keeps insertion order, so attributes are listed in the order they are put
        // below.
        Map<String, Object> attributes = new LinkedHashMap<>();
        // Of a model object only its source text is compared.
        if (object instanceof ModelObject) {
            attributes.put("Source", ((ModelObject) object).getSource());
        } else if (object instanceof Column) {
            Column column = (Column) object;
            attributes.put("Type", column.getType());
            attributes.put("Size", column.getSize());
            attributes.put("Precision", column.getPrecesion());
            attributes.put("Scale", column.getScale());
            attributes.put("Nullable", column.isNullable());
            attributes.put("Default Value", column.getDefaultValue());
            attributes.put("Extra Definition", column.getExtraDefinition());
            // A Parameter is a Column here, so it gets all column attributes plus its parameter
            // type.
            if (object instanceof Parameter) {
                attributes.put("Parameter Type", ((Parameter) object).getParamType());
            }
        } else if (object instanceof Index) {
            Index index = (Index) object;
            attributes.put("Unique", index.isUnique());
            attributes.put("Primary Key", index.isPrimaryKey());
            attributes.put("Type", index.getType());
            List<String> columns = new ArrayList<>();
            // Each index column becomes name plus " ASC" or " DESC", e.g. a ascending and b
            // descending give "a ASC, b DESC"; setAttribute parses this exact form back.
            for (Index.IndexColumn column : index.getColumns()) {
                columns.add(column.getColumnName() + (column.isAsc() ? " ASC" : " DESC"));
            }
            attributes.put("Columns", String.join(", ", columns));
        } else if (object instanceof ForeignKey) {
            ForeignKey key = (ForeignKey) object;
            attributes.put("Target Table", key.getTargetTable());
            attributes.put("On Delete", key.getDeleteAction());
            attributes.put("On Update", key.getUpdateAction());
            List<String> columns = new ArrayList<>();
            // Mappings are joined as "source -> target", e.g. "cust_id -> id"; setAttribute splits
            // each part at the first " -> ".
            for (ForeignKey.ColumnMapping mapping : key.getColumns()) {
                columns.add(mapping.getSourceColumnName() + " -> " + mapping.getTargetColumnName());
            }
            attributes.put("Columns", String.join(", ", columns));
        } else if (object instanceof Constraint) {
            attributes.put("Definition", ((Constraint) object).getDefinition());
            attributes.put("Disabled", ((Constraint) object).isDisabled());
        }
        return attributes;
    }

    @Override
    public Map<String, List<?>> getChildren(Object object) {
        // Any object other than a data source or model object has no children and yields an empty
        // map.
        Map<String, List<?>> children = new LinkedHashMap<>();
        if (object instanceof ModelDataSource) {
            ModelDataSource model = (ModelDataSource) object;
            children.put("Table", model.getTables());
            children.put("View", model.getViews());
            children.put("Procedure", model.getProcedures());
            children.put("Function", model.getFunctions());
        } else if (object instanceof ModelObject) {
            ModelObject owner = (ModelObject) object;
            children.put("Column", owner.getColumns());
            children.put("Parameter", owner.getParameters());
            children.put("Index", owner.getIndexes());
            children.put("ForeignKey", owner.getForeignKeys());
            children.put("Constraint", owner.getConstraints());
        }
        return children;
    }

    @Override
    public boolean isOrdered(String objectType) {
        // Only columns and parameters, whose position in the owner is stored, report as ordered.
        return "Column".equals(objectType) || "Parameter".equals(objectType);
    }

    @Override
    public void setAttribute(Object object, String name, Object value) {
        // A model object has a single settable attribute, so the value is taken as its source
        // whatever the name.
        if (object instanceof ModelObject) {
            ((ModelObject) object).setSource((String) value);
        } else if (object instanceof Column) {
            Column column = (Column) object;
            switch (name) {
            case "Type": column.setType((String) value); break;
            case "Size": column.setSize((Integer) value); break;
            case "Precision": column.setPrecesion((Integer) value); break;
            case "Scale": column.setScale((Integer) value); break;
            // Boolean.TRUE.equals turns a null value into false instead of failing on unboxing.
            case "Nullable": column.setNullable(Boolean.TRUE.equals(value)); break;
            case "Default Value": column.setDefaultValue((String) value); break;
            case "Extra Definition": column.setExtraDefinition((String) value); break;
            // Only a Parameter carries this attribute, so the cast matches the names getAttributes
            // produces.
            case "Parameter Type": ((Parameter) column).setParamType((Parameter.ParamType) value); break;
            default: break;
            }
        } else if (object instanceof Index) {
            Index index = (Index) object;
            switch (name) {
            case "Unique": index.setUnique(Boolean.TRUE.equals(value)); break;
            case "Primary Key": index.setPrimaryKey(Boolean.TRUE.equals(value)); break;
            case "Type": index.setType((Index.IndexType) value); break;
            case "Columns":
                // Clearing first makes the new value replace the whole column list instead of
                // adding to it.
                index.getColumns().clear();
                for (String part : split(value)) {
                    // For "a ASC, b DESC" each part is cut at its last space: "a" with ascending
                    // true, "b" with ascending false; the third IndexColumn argument is passed as
                    // false.
                    index.getColumns().add(new Index.IndexColumn(part.substring(0, part.lastIndexOf(' ')),
                            part.endsWith(" ASC"), false));
                }
                break;
            default: break;
            }
        } else if (object instanceof ForeignKey) {
            ForeignKey key = (ForeignKey) object;
            switch (name) {
            case "Target Table": key.setTargetTable((String) value); break;
            case "On Delete": key.setDeleteAction((String) value); break;
            case "On Update": key.setUpdateAction((String) value); break;
            case "Columns":
                key.getColumns().clear();
                for (String part : split(value)) {
                    int arrow = part.indexOf(" -> ");
                    // For "cust_id -> id", arrow is 7, so the source is "cust_id" and arrow + 4
                    // skips the four-character separator, leaving target "id".
                    key.getColumns().add(new ForeignKey.ColumnMapping(part.substring(0, arrow), part.substring(arrow + 4)));
                }
                break;
            default: break;
            }
        } else if (object instanceof Constraint) {
            // Any name other than "Definition" is taken as the disabled flag, the only other
            // constraint attribute.
            if ("Definition".equals(name)) {
                ((Constraint) object).setDefinition((String) value);
            } else {
                ((Constraint) object).setDisabled(Boolean.TRUE.equals(value));
            }
        }
    }

    private static String[] split(Object value) {
        // A null or empty value yields no parts, so it empties the index or key column list; parts
        // are split on ", " exactly as getAttributes joined them.
        return value == null || value.toString().isEmpty() ? new String[0] : value.toString().split(", ");
    }

    @Override
    public void setName(Object object, String name) {
        // Same dispatch as getName: everything that is not an Index, ForeignKey or Constraint is
        // cast to DatabaseObject.
        if (object instanceof Index) {
            ((Index) object).setName(name);
        } else if (object instanceof ForeignKey) {
            ((ForeignKey) object).setName(name);
        } else if (object instanceof Constraint) {
            ((Constraint) object).setName(name);
        } else {
            ((DatabaseObject<?>) object).setName(name);
        }
    }

    /**
     * The unchecked cast lets the child be added to a list typed List<?>; objectType must be one
     * of the keys getChildren puts for this parent, or get returns null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void addChild(Object parent, String objectType, Object child) {
        ((List<Object>) getChildren(parent).get(objectType)).add(child);
        // The child also gets its back-reference to the parent, which its own mapping stores; the
        // casts assume the parent kind that getChildren pairs with that child, and a Parameter
        // takes the Column branch.
        if (child instanceof ModelObject) {
            ((ModelObject) child).setModel((ModelDataSource) parent);
        } else if (child instanceof Column) {
            ((Column) child).setOwner((ModelObject) parent);
        } else if (child instanceof Index) {
            ((Index) child).setOwner((ModelObject) parent);
        } else if (child instanceof ForeignKey) {
            ((ForeignKey) child).setOwner((ModelObject) parent);
        } else if (child instanceof Constraint) {
            ((Constraint) child).setOwner((ModelObject) parent);
        }
    }

    @Override
    public void removeChild(Object parent, String objectType, Object child) {
        // Removal compares by identity rather than equals, so only the exact instance passed is
        // removed, even when another child has the same name.
        getChildren(parent).get(objectType).removeIf(c -> c == child);
    }
}
