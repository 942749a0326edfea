/*
 * Dispatch result type through which the server returns the signed-in user's client model.
 */
package com.sydeto.dbmaster.gwt.security;

import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.gwt.dispatch.shared.Result;

public interface UISecurityContext extends Result {

    UIUser getUser();
    
}
