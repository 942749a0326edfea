/*
 * A dispatch action naming a sync pair by id, with an optional Selection category and a select
 * flag, answered with VoidResult.
 */
package com.sydeto.dbmaster.gwt.module.merge.client.action;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.VoidResult;

public class SelectSyncPairAction implements Action<VoidResult> {
    /**
     * Categories a selection request may carry; NONE is a value of its own, separate from a null
     * selection.
     */
    public enum Selection {ALL,CHANGED,NEW,DELETED, EQUALS, NONE}
    
    /**
     * Boxed Long, so the id may be null, unlike the primitive ids of the other actions.
     */
    private Long id;
    private Selection selection;
    private boolean select;

    SelectSyncPairAction(){}

    /**
     * Leaves selection null and select false; callers reading getSelection must allow for null.
     */
    public SelectSyncPairAction(Long id) {
        this.id = id;
    }
    
    public SelectSyncPairAction(Long id, Selection selection, boolean select) {
        this(id);
        this.selection = selection;
        this.select = select;
    }
    
    public Long getId() {
        return id;
    }
    
    public Selection getSelection() {
      return selection;
    }

  public boolean isSelect() {
    return select;
  }

}
