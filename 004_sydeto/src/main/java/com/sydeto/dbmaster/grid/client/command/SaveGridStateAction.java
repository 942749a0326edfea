/*
 * Dispatch action that carries a grid id, a list of column states and a template flag to be saved,
 * and expects only a VoidResult in return. The package-private no-argument constructor leaves
 * every field at its default: the grid id and the list are null and template is false, until the
 * setters fill them.
 */
package com.sydeto.dbmaster.grid.client.command;

import com.sydeto.dbmaster.grid.client.IColumnConfigState;
import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.VoidResult;

import java.util.ArrayList;

public class SaveGridStateAction implements Action<VoidResult> {
  private boolean template;
  private String gridId;
  private ArrayList<IColumnConfigState> config;
  
  SaveGridStateAction() { }

  public SaveGridStateAction(boolean template, String gridId, ArrayList<IColumnConfigState> config) {
    this.template = template;
    this.gridId = gridId;
    this.config = config;
  }

  public String getGridId() {
    return gridId;
  }

  public void setGridId(String gridId) {
    this.gridId = gridId;
  }

  public ArrayList<IColumnConfigState> getConfig() {
    return config;
  }

  public void setConfig(ArrayList<IColumnConfigState> config) {
    this.config = config;
  }

  public boolean isTemplate() {
    return template;
  }

  public void setTemplate(boolean template) {
    this.template = template;
  }
}
