/*
 * A dispatch action naming one match pair by its long id, answered with VoidResult.
 */
package com.sydeto.dbmaster.gwt.module.merge.client.action;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.VoidResult;

public class SelectMatchPairAction implements Action<VoidResult> {
  private long matchId;

  /**
   * The no-argument constructor leaves matchId at 0.
   */
  SelectMatchPairAction(){}
  public SelectMatchPairAction(long matchId) {
      this.matchId = matchId;
  }

  public long getMatchId() {
      return matchId;
  }
}
