/*
 * Dispatch action carrying an application name, answered with a StringResult; the no-argument
 * constructor leaves the name null.
 */
package com.sydeto.itinventory.client.command;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.StringResult;

public class ApplicationExtraInformationAction implements Action<StringResult> {
	private String name; 
	ApplicationExtraInformationAction() { };
	public ApplicationExtraInformationAction(String name) {
		this.name = name;
	}
	public String getApplicationName() {
		return name;
	}
	
}
