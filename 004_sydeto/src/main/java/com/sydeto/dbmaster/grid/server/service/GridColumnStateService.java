/*
 * Service contract for reading a grid's stored column rows and for replacing them with a
 * client-supplied column list, optionally also as a template.
 */
package com.sydeto.dbmaster.grid.server.service;

import com.sydeto.dbmaster.grid.client.IColumnConfigState;
import com.sydeto.dbmaster.grid.server.model.GridColumnConfig;

import java.util.List;

public interface GridColumnStateService  {
    List<GridColumnConfig> getGridColumnList(String gridId);

    void saveGridColumnList(String gridId, List<IColumnConfigState> config, boolean template);
}
