/*
 * A client entity for a matched pair with selection, type, source and target names and a
 * similarity score. The get override maps five string keys to these fields and passes any other
 * key to the base class, so generic property access and the typed getters read the same values.
 */
package com.sydeto.dbmaster.gwt.module.merge.client.model;

import com.sydeto.persistence.shared.entity.UIBaseEntity;

public class UIMatchSyncPair extends UIBaseEntity implements SyncInfo {
    /**
     * These keys are the names get matches on; renaming one changes which string a caller must
     * pass.
     */
    public static final String SELECTED = "selected";
    public static final String TYPE = "type";
    public static final String SOURCE_NAME = "source";
    public static final String TARGET_NAME = "target";
    public static final String SIMILARITY = "similarity";

    private boolean selected;
    private String type;
    private String sourceName;
    private String targetName;
    private float similarity;

    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        if (SELECTED.equals(property)) {
            // The primitive is boxed to Boolean before the unchecked cast, because a generic
            // return cannot hold a primitive.
            return (X) (Boolean) selected;
        }
        if (TYPE.equals(property)) {
            return (X) type;
        }
        if (SOURCE_NAME.equals(property)) {
            return (X) sourceName;
        }
        if (TARGET_NAME.equals(property)) {
            return (X) targetName;
        }
        if (SIMILARITY.equals(property)) {
            // Boxed to Float for the same reason; a caller expecting a different type gets a
            // ClassCastException at its own assignment.
            return (X) (Float)similarity;
        }
        // Any key not listed above, including null, falls through to the base class.
        return super.get(property);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String srcName) {
        this.sourceName = srcName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String destName) {
        this.targetName = destName;
    }

    public float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(float similarity) {
        this.similarity = similarity;
    }
}
