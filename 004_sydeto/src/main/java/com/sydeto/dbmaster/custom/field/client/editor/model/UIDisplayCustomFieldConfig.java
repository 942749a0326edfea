/*
 * Client model for how one custom field appears in an editor: its width, whether it is shown,
 * fixed, sortable or editable, and how many columns it spans. The linked UICustomFieldConfig is
 * held in customField, while customFieldId keeps its id. The overridden get and set serve a few
 * property keys straight from these fields and pass every other key to the base entity.
 */
package com.sydeto.dbmaster.custom.field.client.editor.model;

import com.sydeto.dbmaster.custom.field.client.model.UICustomFieldConfig;
import com.sydeto.persistence.shared.entity.UIBaseEntity;

public class UIDisplayCustomFieldConfig extends UIBaseEntity {
    
    public static final String WIDTH     = "width";
    public static final String SHOW      = "show";    
    public static final String SORTABLE  = "sortable";
    public static final String EDITABLE  = "editable";
    public static final String READONLY  = "readonly";
    public static final String FIXED     = "fixed";
    public static final String NAME      = "name";
    public static final String COL_SPAN  = "col";
    
    /**
     * Transient, so serialization skips it. get for READONLY or NAME reads through it and throws
     * NullPointerException if it was never set.
     */
    private transient UICustomFieldConfig customField;
    private long customFieldId;

    private Integer width;
    private boolean fixed;
    private boolean sortable;
    private boolean show;
    private boolean editable;
    private int colSpan;
    
    /**
     * READONLY is true when the field itself is read-only or this display is not editable, so
     * readonly false with editable false gives true. WIDTH, SORTABLE, EDITABLE and FIXED are not
     * matched here and go to the base lookup.
     */
    @Override
    public <X> X get(String name) {
        if (READONLY.equals(name)) {
            return (X) Boolean.valueOf(customField.isReadonly() || !editable);
        } else if (NAME.equals(name)) {
            return (X) customField.getName();
        } else if (SHOW.equals(name)) {
            return (X) Boolean.valueOf(show);
        } else if (COL_SPAN.equals(name)) {
            return (X) Integer.valueOf(colSpan);
        }
        return super.get(name);
    }

    /**
     * For SHOW and COL_SPAN, returns the value held before the change.
     */
    @Override
    public <X> X set(String name, X value) {
        if (SHOW.equals(name)) {
            @SuppressWarnings("unchecked")
            X val = (X) Boolean.valueOf(show); 
            // The value is unboxed, so a null Boolean throws NullPointerException.
            this.show = (Boolean) value;
            return val;
        } else if (COL_SPAN.equals(name)) {
            @SuppressWarnings("unchecked")
            X val = (X) Integer.valueOf(colSpan); 
            // Null resets the span to 1: with colSpan 3, set(COL_SPAN, null) returns 3 and stores
            // 1.
            this.colSpan = value == null ? 1: ((Integer) value).intValue();
            return val;
        }
        return super.set(name, value);
    }
    
    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public UICustomFieldConfig getCustomField() {
        return customField;
    }

    public void setCustomField(UICustomFieldConfig customField) {
        this.customField = customField;
    }

    public long getCustomFieldId() {
        return customFieldId;
    }

    public void setCustomFieldId(long customFieldId) {
        this.customFieldId = customFieldId;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }
}
