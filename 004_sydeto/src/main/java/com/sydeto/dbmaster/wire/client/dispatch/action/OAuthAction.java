/*
 * Dispatch action with no fields that returns a UISecurityContext and is tagged with the
 * LoginActionMarker interface.
 */
package com.sydeto.dbmaster.wire.client.dispatch.action;

import com.sydeto.dbmaster.gwt.security.UISecurityContext;
import com.sydeto.dbmaster.wire.client.dispatch.LoginActionMarker;
import com.sydeto.gwt.dispatch.shared.Action;

public class OAuthAction implements Action<UISecurityContext>, LoginActionMarker {

}
