/*
 * A dispatch action carrying one cancel flag, answered with VoidResult, so the caller gets no data
 * back.
 */
package com.sydeto.dbmaster.gwt.module.merge.client.action;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.VoidResult;

public class CompleteSyncAction implements Action<VoidResult> {
	private boolean cancel;
	
	/**
	 * The no-argument constructor leaves cancel at its default of false.
	 */
	CompleteSyncAction(){}

	public CompleteSyncAction(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isCancel() {
		return cancel;
	}
}
