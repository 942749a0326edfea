/*
 * A client entity for one sync pair that also serves as a dispatch Result, as returned by
 * RevertSyncPairAction. The get override exposes selection, type, change type, names, indexes and
 * error by string key; refreshTo copies every field from another pair; isOrderChanged compares the
 * two indexes.
 */
package com.sydeto.dbmaster.gwt.module.merge.client.model;

import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.persistence.shared.entity.UIBaseEntity;

/**
 * Implements Result so the same object can be the reply of a dispatch action.
 */
public class UISyncPair extends UIBaseEntity implements SyncInfo, Result {
    public static final String INDEX = "index";
    public static final String SELECTED = "selected";
    public static final String TYPE = "type";
    public static final String CHANGE_TYPE = "changeType";
    public static final String SOURCE_INDEX = "sourceIndex";
    public static final String TARGET_INDEX = "targetIndex";

    public static final String SOURCE_NAME = "source";
    public static final String TARGET_NAME = "target";
    public static final String ERROR = "error";
  
    
    /**
     * The change kinds a pair can show; SyncPairEntityConvertor fills this from the server value
     * by position.
     */
    public enum UIChangeType { NEW, DELETED, CHANGED, COPIED, NONE };

    private boolean selected;
    private String type;
    private UISyncPair.UIChangeType changeType;
    private String sourceName;
    private String targetName;
    /**
     * Set from the server pair by the convertor; it is not exposed through get.
     */
    private boolean children;
    /**
     * Filled only when the convertor is given a map; not exposed through get.
     */
    private String query;
    
    /**
     * Boxed so a missing index can be null; isOrderChanged treats null as no order change.
     */
    private Integer sourceIndex;
    private Integer targetIndex;
    private String error;
    
    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        if (SELECTED.equals(property)) {
            // Boxed to Boolean because the generic return cannot carry a primitive.
            return (X) (Boolean) selected;
        }
        if (TYPE.equals(property)) {
            return (X) type;
        }
        if (CHANGE_TYPE.equals(property)) {
            return (X) changeType;
        }
        if (SOURCE_NAME.equals(property)) {
            return (X) sourceName;
        }
        if (TARGET_NAME.equals(property)) {
            return (X) targetName;
        }
        if (SOURCE_INDEX.equals(property)) {
            return (X) sourceIndex;
        }
        if (TARGET_INDEX.equals(property)) {
            return (X) targetIndex;
        }
        if (ERROR.equals(property)) {
            return (X) error;
        }
        // Keys not matched above fall back to the base class lookup.
        return super.get(property);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean activated) {
        this.selected = activated;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public UIChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(UIChangeType changeType) {
        this.changeType = changeType;
    }

    public String getSourceName() {
        return sourceName;
    }

    /**
     * Writes sourceName, so the setter name differs from the getter name getSourceName.
     */
    public void setSrcName(String srcName) {
        this.sourceName = srcName;
    }

    public String getTargetName() {
        return targetName;
    }

    /**
     * Writes targetName, pairing with getTargetName despite the different name.
     */
    public void setDestName(String destName) {
        this.targetName = destName;
    }
    
    public boolean isChildren() {
        return children;
    }

    public void setChildren(boolean children) {
        this.children = children;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void refreshTo(UIBaseEntity model) {
        super.refreshTo(model);
        UISyncPair pair = (UISyncPair)model;
        // Copies all ten fields of this class, so a field added to the class must also be added
        // here or refreshes will keep stale values.
        this.selected = pair.selected;
        this.type = pair.type;
        this.changeType = pair.changeType;
        this.sourceName = pair.sourceName;
        this.targetName = pair.targetName;
        this.children = pair.children;
        this.query = pair.query;
        this.sourceIndex = pair.sourceIndex;
        this.targetIndex = pair.targetIndex;
        this.error = pair.error;
    }

    public Integer getSourceIndex() {
        return sourceIndex;
    }

    public void setSourceIndex(Integer sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    public Integer getTargetIndex() {
        return targetIndex;
    }

    public void setTargetIndex(Integer targetIndex) {
        this.targetIndex = targetIndex;
    }

    public boolean isOrderChanged(){
        // Uses equals rather than == because boxed Integers compare by identity; for example
        // source 2 and target 3 gives true, 4 and 4 gives false, and any null index gives false.
        return sourceIndex!=null && targetIndex!=null && !sourceIndex.equals(targetIndex);
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
