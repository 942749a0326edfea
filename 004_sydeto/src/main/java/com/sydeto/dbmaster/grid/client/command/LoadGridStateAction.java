/*
 * Dispatch action that requests the stored column states of the grid named by gridId; its nested
 * result type returns them as an ArrayList of IColumnConfigState. The package-private no-argument
 * constructors leave gridId or the result unset until a setter or the public constructor supplies
 * them.
 */
package com.sydeto.dbmaster.grid.client.command;

import com.sydeto.dbmaster.grid.client.IColumnConfigState;
import com.sydeto.gwt.dispatch.shared.AbstractResult;
import com.sydeto.gwt.dispatch.shared.Action;

import java.util.ArrayList;

public class LoadGridStateAction implements Action<LoadGridStateAction.LoadGridStateResult>{

  private String gridId;
  
  public static class LoadGridStateResult extends AbstractResult<ArrayList<IColumnConfigState>> {
      LoadGridStateResult() {
          super();
      }
      public LoadGridStateResult(ArrayList<IColumnConfigState> result) {
          super(result);
      }
  }
  
  public LoadGridStateAction(String gridId) {
    this.gridId = gridId;
  }

  LoadGridStateAction() {
  }

  public String getGridId() {
    return gridId;
  }

  public void setGridId(String gridId) {
    this.gridId = gridId;
  }
}
