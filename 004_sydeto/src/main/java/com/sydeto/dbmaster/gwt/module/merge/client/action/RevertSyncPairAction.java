/*
 * A dispatch action naming one sync pair by its long id; unlike the select actions, its reply is a
 * UISyncPair rather than VoidResult.
 */
package com.sydeto.dbmaster.gwt.module.merge.client.action;

import com.sydeto.dbmaster.gwt.module.merge.client.model.UISyncPair;
import com.sydeto.gwt.dispatch.shared.Action;

public class RevertSyncPairAction implements Action<UISyncPair> {
	private long pairId;

	/**
	 * The no-argument constructor leaves pairId at 0.
	 */
	RevertSyncPairAction(){}
	public RevertSyncPairAction(long pairId) {
		this.pairId = pairId;
	}

	public long getPairId() {
		return pairId;
	}
}
