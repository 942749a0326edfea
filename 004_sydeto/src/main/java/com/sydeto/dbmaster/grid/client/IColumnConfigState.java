/*
 * Describes one grid column's saved state, meaning its type, ids, width and header, as
 * serializable GWT model data with a NAME constant.
 */
package com.sydeto.dbmaster.grid.client;

import com.extjs.gxt.ui.client.data.ModelData;
import com.google.gwt.user.client.rpc.IsSerializable;

public interface IColumnConfigState extends IsSerializable, ModelData {
    String NAME = "name";
    
    String getType();

    String getColumnId();
    
    String getColumnDataId();
    
    int getWidth();
    
    String getHeader();
    
    void setHeader(String header);
 }
