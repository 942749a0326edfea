/*
 * A dispatch action naming one attribute by a parent id and a property id, answered with
 * VoidResult.
 */
package com.sydeto.dbmaster.gwt.module.merge.client.action;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.VoidResult;

public class SelectSyncAttributePairAction implements Action<VoidResult> {
  private long parentId;
  private long propertyId;

  SelectSyncAttributePairAction(){}
  
  /**
   * The parameters come as parentId then propertyId; each is assigned to its own field, so the
   * order of the two assignments does not matter.
   */
  public SelectSyncAttributePairAction(long parentId, long propertyId) {
      this.propertyId = propertyId;
      this.parentId = parentId;
  }

  public long getPropertyId() {
      return propertyId;
  }
  
  public long getParentId() {
    return parentId;
  }
}
