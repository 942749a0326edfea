/*
 * A dispatch action asking for a preview string for one sync id, either for a model id or for a
 * snapshot, answered with a StringResult.
 */
package com.sydeto.dbmaster.gwt.module.merge.client.preview.action;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.StringResult;

public class PreviewAction implements Action<StringResult> {
  private String syncId;
  
  private Long modelId;

  private boolean snapshot;
  
  PreviewAction(){}

  /**
   * The check runs only when Java assertions are enabled; for example modelId 5 with snapshot true
   * fails it, while null with false passes.
   */
  public PreviewAction(String syncId, Long modelId, boolean snapshot) {
    // modelId and snapshot are mutually excluded 
    assert modelId==null||!snapshot; 
    this.syncId = syncId;
    this.modelId = modelId;
    this.snapshot = snapshot;
  }

  public String getSyncId() {
    return syncId;
  }
  
  public Long getModelId() {
    return modelId;
  }
  
  public boolean isSnapshot() {
    return snapshot;
  }
}
