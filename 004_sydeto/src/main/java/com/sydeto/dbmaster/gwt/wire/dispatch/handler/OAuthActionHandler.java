/*
 * Finishes an OAuth sign-in: it reads the provider name and profile fields from the HTTP session,
 * passes them to IWebAuthenticator.oauth, and returns the resulting user as a client model. The
 * session is read through DbMasterSecureDispatchServlet without creating one, and every value
 * except the email must be present.
 */
package com.sydeto.dbmaster.gwt.wire.dispatch.handler;

import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.dbmaster.gwt.module.user.convertor.UserConvertor;
import com.sydeto.dbmaster.gwt.security.UISecurityContext;
import com.sydeto.dbmaster.gwt.wire.dispatch.DbMasterSecureDispatchServlet;
import com.sydeto.dbmaster.wire.client.dispatch.action.OAuthAction;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.service.api.IWebAuthenticator;
import com.sydeto.social.servlet.oauth.provider.OAuthProvider.Info;

import javax.servlet.http.HttpSession;

public class OAuthActionHandler extends DbMasterActionHandler<OAuthAction, UISecurityContext> {

    public OAuthActionHandler() {
        super(OAuthAction.class);
    }

    /**
     * Reads a required session attribute. A missing session or attribute throws SecurityException,
     * which DbMasterActionHandler logs and wraps in a ServiceException.
     */
    private String get(String value) {
        DbMasterSecureDispatchServlet servlet = getInstance(DbMasterSecureDispatchServlet.class);
        HttpSession session = servlet.getSession(false);
        if (session != null) {
            String provider = (String) session.getAttribute(value);
            if (provider != null) {
                return provider;
            }
        }
        throw new SecurityException();
    }

    private String get(Info info) {
        return get(info.name());
    }
    
    /**
     * Optional counterpart of get: it returns null instead of throwing when the session or the
     * attribute is absent.
     */
    private String getIfExist(Info info) {
        DbMasterSecureDispatchServlet servlet = getInstance(DbMasterSecureDispatchServlet.class);
        HttpSession session = servlet.getSession(false);
        if (session != null) {
            String provider = (String) session.getAttribute(info.name());
            return provider;
        }
        return null;
    }

    @Override
    public UISecurityContext execute(ExecutionContext context, OAuthAction action) throws Exception {
        IWebAuthenticator service = getInstance(IWebAuthenticator.class);
        // The literal key "provider" and the info.name() keys are read left to right, so the first
        // missing required value stops the call before oauth is reached.
        User user = service.oauth(get("provider"), 
                               get(Info.ID), 
                               get(Info.FIRST_NAME), 
                               get(Info.LAST_NAME), 
                               get(Info.RAW),
                               getIfExist(Info.EMAIL));
        UIUser client = UserConvertor.INSTANCE.toClient(user, null);
        return client;
    }

}
