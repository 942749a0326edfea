/*
 * A dispatch action with no fields, answered with VoidResult, so sending an instance of this type
 * is the whole request.
 */
package com.sydeto.dbmaster.gwt.module.merge.client.action;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.VoidResult;

public class ApplyRenameDetectionAction implements Action<VoidResult> {

}
