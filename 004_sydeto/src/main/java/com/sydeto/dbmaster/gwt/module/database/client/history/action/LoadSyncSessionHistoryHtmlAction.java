/*
 * Dispatch action that carries one sync session id; its declared result type is StringResult, so
 * the handler replies with a single string.
 */
package com.sydeto.dbmaster.gwt.module.database.client.history.action;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.StringResult;

public class LoadSyncSessionHistoryHtmlAction implements Action<StringResult> {
	private long syncSessionId;

	/**
	 * An object built through this constructor keeps syncSessionId at 0 until a value is assigned.
	 */
	@SuppressWarnings("unused")
	LoadSyncSessionHistoryHtmlAction(){ }
	
	public LoadSyncSessionHistoryHtmlAction(long syncSessionId){
		this.syncSessionId = syncSessionId;
	}

	public long getSyncSessionId() {
		return syncSessionId;
	}
	
}
