/*
 * Signs a user in from OpenID data held in the HTTP session. The three openid-* attributes are
 * required, while first name, last name and email are optional. All six values go to the web
 * authenticator, and the User it returns is converted into the client-side UIUser that the
 * dispatch call returns.
 */
package com.sydeto.dbmaster.gwt.wire.dispatch.handler;

import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.dbmaster.gwt.module.user.convertor.UserConvertor;
import com.sydeto.dbmaster.gwt.security.UISecurityContext;
import com.sydeto.dbmaster.gwt.wire.dispatch.DbMasterSecureDispatchServlet;
import com.sydeto.dbmaster.wire.client.dispatch.action.OpenIdAction;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.service.api.IWebAuthenticator;
import com.sydeto.social.servlet.oauth.provider.OAuthProvider;

import javax.servlet.http.HttpSession;

public class OpenIdActionHandler extends DbMasterActionHandler<OpenIdAction, UISecurityContext> {

    public OpenIdActionHandler() {
        super(OpenIdAction.class);
    }

    /**
     * Reads a required session attribute. If there is no session or the value is null, the request
     * fails with a SecurityException rather than returning null.
     */
    private String get(String name) {
        HttpSession session = getInstance(DbMasterSecureDispatchServlet.class).getSession(false);
        if (session != null) {
            String value = (String) session.getAttribute(name);
        	if (value != null){
        	    return value;
        	}
        }
        throw new SecurityException();
    }
    
    /**
     * Looks the attribute up under the enum constant's name. It yields null when either the
     * session or the attribute is absent.
     */
    private String getIfExist(OAuthProvider.Info key) {
        HttpSession session = getInstance(DbMasterSecureDispatchServlet.class).getSession(false);
        if (session != null) {
            String value = (String) session.getAttribute(key.name());
            return value;
        }
        return null;
    }

    @Override
    public UISecurityContext execute(ExecutionContext context, OpenIdAction action) throws Exception {
        IWebAuthenticator service = getInstance(IWebAuthenticator.class);
        // Arguments are evaluated left to right, so a missing openid-id throws before any optional
        // value is read.
        User user = service.openId(get("openid-id"),
                get("openid-alias"),
                get("openid-url"),
                getIfExist(OAuthProvider.Info.FIRST_NAME),
                getIfExist(OAuthProvider.Info.LAST_NAME),
                getIfExist(OAuthProvider.Info.EMAIL));
        
        UIUser client = UserConvertor.INSTANCE.toClient(user, null);        
        return client;
    }

}
