/*
 * Client model for one attribute of a sync pair: its name, source and target values as text, a
 * selection flag and how the attribute changed. get exposes each of these under its key constant
 * and passes unknown keys to UIBaseEntity, so a grid can read every column through get.
 */
package com.sydeto.dbmaster.gwt.module.merge.client.model;

import com.sydeto.persistence.shared.entity.UIBaseEntity;

/**
 * Grid row for one attribute of a sync pair: its source and target values as text.
 */
public class UISyncPairAttribute extends UIBaseEntity {
    public static final String PROPERTY_NAME = "propertyName";
    public static final String SOURCE_VALUE  = "sourceValue";
    public static final String TARGET_VALUE  = "targetValue";
    public static final String SELECTED      = "selected";
    public static final String CHANGE_TYPE   = "changeType";

    /**
     * The four states an attribute can be in when source and target are compared; a new instance
     * has none until setChangeType is called.
     */
    public enum UIAttributeChangeType { NEW, CHANGED, DELETED, EQUALS };

    private String propertyName;
    private String sourceValue;
    private String targetValue;
    /**
     * Starts false, so attributes are unselected until set.
     */
    private boolean selected;
    private UIAttributeChangeType changeType;

    /**
     * Checks the five keys in order and returns the matching field; an unmatched key goes to the
     * base class.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        if (PROPERTY_NAME.equals(property)) {
            return (X) propertyName;
        }
        if (SOURCE_VALUE.equals(property)) {
            return (X) sourceValue;
        }
        if (TARGET_VALUE.equals(property)) {
            return (X) targetValue;
        }
        if (SELECTED.equals(property)) {
            // The primitive boolean is boxed to Boolean before the cast to X.
            return (X) (Boolean) selected;
        }
        if (CHANGE_TYPE.equals(property)) {
            // Returns null for an instance whose change type was never set.
            return (X) changeType;
        }
        return super.get(property);
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public void setSourceValue(String sourceValue) {
        this.sourceValue = sourceValue;
    }

    public String getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(String targetValue) {
        this.targetValue = targetValue;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public UIAttributeChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(UIAttributeChangeType changeType) {
        this.changeType = changeType;
    }
}
