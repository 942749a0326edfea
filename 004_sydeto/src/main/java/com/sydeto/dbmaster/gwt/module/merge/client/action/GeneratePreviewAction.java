/*
 * A dispatch action asking for one page of generated preview, answered with a StringResult.
 */
package com.sydeto.dbmaster.gwt.module.merge.client.action;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.StringResult;

public class GeneratePreviewAction implements Action<StringResult> {
	private int page;

	/**
	 * The no-argument constructor leaves page at 0.
	 */
	GeneratePreviewAction(){}
	public GeneratePreviewAction(int page) {
		// Calls the Object constructor, which is what Java would do without this line.
		super();
		this.page = page;
	}

	public int getPage(){
		return page;
	}
}
