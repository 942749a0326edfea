/*
 * Client-side column state for a grid: id, type, data id and width, plus a header that is kept
 * only in memory. The load handler fills it from stored rows, and the save path reads it back
 * through IColumnConfigState.
 */
package com.sydeto.dbmaster.grid.client.model;

import com.sydeto.dbmaster.grid.client.IColumnConfigState;
import com.sydeto.persistence.shared.entity.UIBaseEntity;

@SuppressWarnings("serial")
public class ColumnConfigState extends UIBaseEntity implements IColumnConfigState {
    private String columnId;
    private String columnDataId;
    private String type;
    private int width;
    /**
     * Marked transient, so Java serialization skips it; a deserialized copy has a null header, and
     * get("name") then falls back to the column id.
     */
    private transient String header;

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getColumnId() {
        return columnId;
    }

    @Override
    public int getWidth() {
        return width;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @SuppressWarnings("unchecked")
	@Override
    public <X> X get(String property) {
        // "name" resolves to the header, falling back to the column id
        if ("name".equals(property)) {
            // For example, a null header with column id "c1" yields "c1". Every other property is
            // resolved by the base entity.
            return (X)((header!=null)?(Object)header:(Object)columnId);
        } else {
            return super.get(property);
        }
    }

    @Override
    public String getHeader() {
        return header;
    }

    @Override
    public void setHeader(String header) {
        this.header = header;
    }

    @Override
    public String getColumnDataId() {
        return columnDataId;
    }

    public void setColumnDataId(String columnDataId) {
        this.columnDataId = columnDataId;
    }
}
