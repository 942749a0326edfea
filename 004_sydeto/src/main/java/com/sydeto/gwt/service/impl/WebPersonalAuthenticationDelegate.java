/*
 * Session-based authentication for the personal edition, where no credentials are checked and
 * every new session is bound to the database's only user. doFilter uses the same session lookup as
 * the multi-user delegate, binds a WebSecurityContext to the thread for the chain and removes it
 * afterwards. getUserId supplies that user and creates a default admin account on first use.
 */
package com.sydeto.gwt.service.impl;

import com.sydeto.dbmaster.core.User;
import com.sydeto.gwt.service.impl.session.Session;
import com.sydeto.gwt.service.impl.session.SessionManager;
import com.sydeto.service.base.api.UserService;
import com.sydeto.service.base.impl.SecurityContextGateUtil;
import com.sydeto.service.core.exception.IllegalStateApiException;
import com.sydeto.service.core.helper.BaseServiceImpl;
import com.sydeto.util.Hash;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.name.Named;
import com.google.inject.persist.Transactional;

import java.io.IOException;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebPersonalAuthenticationDelegate extends BaseAuthenticationDelegate {
    @Inject
    protected WebPersonalAuthenticationDelegate(Injector injector,
                                                 SessionManager sessionManager,
                                                 @Named(SID_HEADER_NAME) String sidHeaderName) {
        super(injector, sessionManager, sidHeaderName);
    }

    @Override
    public void doFilter(HttpServletRequest httpReq, HttpServletResponse httpResp, FilterChain chain)
                         throws IOException, ServletException {
        Session session = null;
        // As in the multi-user delegate, a sid request attribute never leads to a new session, but
        // a header sid that names no live session does, and that header sid is then discarded.
        String sid = (String) httpReq.getAttribute(SID_ATTRIBUTE_NAME);
        boolean createSession;
        if (sid == null) {
            createSession = true;
            sid = httpReq.getHeader(sidHeaderName);
        } else {
            createSession = false;
        }
        if (sid != null) {
            session = sessionManager.getSession(sid, false);
        }
        try {
            if (session != null) {
                WebSecurityContext context = new WebSecurityContext(injector, session);
                context.setCurrentUserId((Long) session.getAttribute(USER_ID));
                SecurityContextGateUtil.get().set(context);
            } else if (createSession) {
                // The new session id is returned in the sid header, and the single user's id is
                // stored in the session, so later requests with that sid take the first branch and
                // skip the database.
                session = sessionManager.createSession();
                httpResp.setHeader(sidHeaderName, session.getId());
                WebSecurityContext context = new WebSecurityContext(injector, session);
                SecurityContextGateUtil.get().set(context);
                Long userId = getUserId();
                context.setCurrentUserId(userId);                        
                session.setAttribute(USER_ID, userId);
            }
            // If the attribute sid named no session, the chain runs without a bound context.
            chain.doFilter(httpReq, httpResp);    
        } finally {
            SecurityContextGateUtil.get().remove();
        }
    }
    
    /**
     * Reads all users through the named query User.findAll, which must give exactly one row. More
     * than one throws IllegalStateApiException; none creates an enabled admin account with
     * project-creation rights and flushes it before returning its id.
     */
    @Transactional    
    protected long getUserId() {
        EntityManager em = injector.getInstance(EntityManager.class);
        try {
            return em.createNamedQuery("User.findAll",User.class).getSingleResult().getId();
        } catch (NonUniqueResultException e) {
            throw new IllegalStateApiException("Mutliple users in personal version"); 
        } catch (NoResultException e) {
            User user = new User();
            user.setUserId("admin");
            user.setUserName("admin");
            user.setAdmin(true);
            user.setDisabled(false);
            user.setCreateProject(true);
            user.setFirstName("admin");
            user.setLastName("admin");
            user.setEmail(null);
            user.setPassword(Hash.hash("admin"));
            user = BaseServiceImpl.persistEntity(em, user);
            em.flush();
            return user.getId();
        }
    }

    protected UserService getUserService () {
        return injector.getInstance(UserService.class);
    }    
}
