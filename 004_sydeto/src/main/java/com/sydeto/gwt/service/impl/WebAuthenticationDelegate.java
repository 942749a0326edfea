/*
 * Authenticates web requests through server-side sessions and implements the login, logout, OAuth
 * and OpenID operations of the web authenticator. doFilter finds or creates a session for each
 * request, wraps it in a WebSecurityContext bound to the current thread through
 * SecurityContextGateUtil, and removes that context when the chain returns. The login methods read
 * that thread-bound context, so they must run inside a request that has passed through doFilter. A
 * user is tied to a session by storing the user's id under USER_ID, and a remember token equal to
 * a session id lets a later request with a stale session id log in again.
 */
package com.sydeto.gwt.service.impl;

import com.sydeto.dbmaster.core.User;
import com.sydeto.gwt.service.api.IWebAuthenticator;
import com.sydeto.gwt.service.impl.session.Session;
import com.sydeto.gwt.service.impl.session.SessionManager;
import com.sydeto.service.base.api.IApplicationConfigureService;
import com.sydeto.service.base.api.UserService;
import com.sydeto.service.base.impl.SecurityContextGateUtil;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.CheckedAccessClass;
import com.sydeto.service.core.exception.ApplicationNotConfiguredApiException;
import com.sydeto.service.core.exception.AuthenticationApiException;
import com.sydeto.service.core.exception.DisabledUserApiException;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.name.Named;
import com.google.inject.persist.Transactional;

import java.io.IOException;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@CheckedAccessClass
public class WebAuthenticationDelegate extends BaseAuthenticationDelegate
        implements IWebAuthenticator {

    @Inject
    protected WebAuthenticationDelegate(Injector injector, SessionManager sessionManager,
                                       @Named(SID_HEADER_NAME) String sidHeaderName) {
        super(injector, sessionManager, sidHeaderName);
    }
    
    @Override    
    public void doFilter(HttpServletRequest httpReq, HttpServletResponse httpResp, FilterChain chain)
                         throws IOException, ServletException {
        Session session = null;
        Long userId = null;
        // A sid request attribute means a missing session is not replaced; only a sid taken from
        // the header can lead to a new session.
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
            // With a live session, the stored user id becomes the current user, and it may be null
            // for an anonymous session; nothing is written back to the session.
            if (session != null) {
                userId = (Long) session.getAttribute(USER_ID);
                WebSecurityContext context = new WebSecurityContext(injector, session);
                context.setCurrentUserId(userId);
                SecurityContextGateUtil.get().set(context);
            } else if (createSession) {
                session = sessionManager.createSession();
                httpResp.setHeader(sidHeaderName, session.getId());
                WebSecurityContext context = new WebSecurityContext(injector, session);
                SecurityContextGateUtil.get().set(context);
                User sidUser = null;
                if (sid!=null){
                    sidUser = checkCredential(sid);
                    if (sidUser != null) {
                        userId = sidUser.getId();
                        context.setCurrentUserId(userId);                        
                        setRememberId(sidUser, session.getId()); // not null sid is enabling stay session function
                    }
                }
                // The user id is stored even when null, so the new session starts anonymous unless
                // the remember token matched.
                session.setAttribute(USER_ID, userId);
            }
            // If the attribute sid named no session, the chain runs with no security context
            // bound.
            chain.doFilter(httpReq, httpResp);    
        } finally {
            SecurityContextGateUtil.get().remove();
        }
    }
    
    protected User checkCredential(String sid) {
        return getUserService().findUserByRememberToken(sid);
    }
    
    protected void setRememberId(User user,String newSid) {
        getUserService().setRememberToken(newSid);
    }
    
    /**
     * Checks the credentials, but if the application is not configured yet, this first login
     * creates the first admin user from the given login and password instead. On success the user
     * becomes current in the thread context and session, and the remember token is set to the
     * session id when memberMe is true or cleared otherwise. A null user gives
     * AuthenticationApiException. This needs the WebSecurityContext bound by doFilter.
     */
    @Override
    @Transactional
    public User login(String login, String password, boolean memberMe) {
        UserService userService = getUserService();
        User user = null;
        try {
            user = userService.checkCredential(login, password);
        } catch (ApplicationNotConfiguredApiException e){
            IApplicationConfigureService service = injector.getInstance(IApplicationConfigureService.class);
            user = service.createFirstAdminUser(login,password);
        }
        if (user != null){
            WebSecurityContext context = get();

            context.setCurrentUserId(user.getId());
            Session session = context.getSession();
            session.setAttribute(USER_ID, user.getId());
            userService.setRememberToken(memberMe?session.getId():null);
            return user;
        } else {
            throw new AuthenticationApiException();
        }
    }

    @Override
    @CheckedAccess
    public void logout()  {
        getUserService().setRememberToken(null);

        // TODO do we need to clean USER_ID ?
        sessionManager.removeSession(get().getSession().getId());
    }

    protected UserService getUserService () {
        return injector.getInstance(UserService.class);
    }
    
    public SessionManager getSessionManager () {
        return sessionManager;
    }

    /**
     * Finds the user by external id and alias with no OpenID URL; if there is none, it creates and
     * flushes an enabled, non-admin, passwordless user named user plus the next id. A disabled
     * match throws DisabledUserApiException, which escapes because only EntityNotFoundApiException
     * is caught. Either way the user becomes current in the thread context and session, and the
     * remember token is cleared through UserService.
     */
    @Override
    @Transactional
    public User oauth(String alias, String id, String firstName, String lastName,String raw,String email) {
        User user;
        EntityManager em = injector.getInstance(EntityManager.class);
        try {
            user = findUserByLogin(em,id,alias,null);
            if (user.isDisabled()) {
                throw new DisabledUserApiException(user.getId());
            }
        } catch (EntityNotFoundApiException e){
            user = new User();
            user.setAdmin(false);
            user.setCreateProject(false);
            user.setDisabled(false);
            user.setUserId(id);
            user.setUserName("user"+getMaxId(em));
            user.setEmail(email);
            user.setPassword(null);
            user.setOpenIdAlias(alias);
            user.setOauthRaw(raw);
            user.setFirstName(firstName);
            user.setLastName(lastName);
            em.persist(user);
            em.flush();
        }
        WebSecurityContext context = get();
        context.setCurrentUserId(user.getId());
        Session session = context.getSession();
        session.setAttribute(USER_ID, user.getId());
        injector.getInstance(UserService.class).setRememberToken(null);
        return user;
    }

    private int getMaxId(EntityManager em) {
        String queryText = "select max(id) from "+User.class.getCanonicalName();
        TypedQuery<Long> query = em.createQuery(queryText,Long.class);
        Long result = query.getSingleResult();
        // Gives the number after the highest stored id, or 1 for an empty table; with a highest id
        // of 41, the new user name is user42.
        return result==null ? 1 : result.intValue()+1;
    }

    /**
     * Same flow as oauth, except the lookup also matches the OpenID URL and the new user is
     * persisted without an explicit flush.
     */
    @Override
    @Transactional
    public User openId(String openId, String openIdAlias, String openIdUrl, String firstName, String lastName, String email) {
        User user;
        EntityManager em = injector.getInstance(EntityManager.class);
        try {
            user = findUserByLogin(em,openId,openIdAlias,openIdUrl);
            if (user.isDisabled()) {
                throw new DisabledUserApiException(user.getId());
            }
        } catch (EntityNotFoundApiException e){
            user = new User();
            user.setAdmin(false);
            user.setCreateProject(false);
            user.setDisabled(false);
            user.setUserId(openId);
            user.setUserName("user"+getMaxId(em));
            user.setPassword(null);
            user.setOpenIdAlias(openIdAlias);
            user.setOpenIdUrl(openIdUrl);
            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setEmail(email);
            em.persist(user);
        }
        WebSecurityContext context = get();
        context.setCurrentUserId(user.getId());
        Session session = context.getSession();
        session.setAttribute(USER_ID, user.getId());
        injector.getInstance(UserService.class).setRememberToken(null);
        return user;
    }

    /**
     * The cast assumes the thread-bound context is the WebSecurityContext created in doFilter.
     */
    private WebSecurityContext get() {
        WebSecurityContext context = (WebSecurityContext) SecurityContextGateUtil.get().get();
        return context;
    }    
    
    /**
     * Finds and returns a User by it's login
     * @param login - login
     * @return the matching user
     * @throws EntityNotFoundApiException if user was not found
     * @throws java.lang.NullPointerException if login or alias is null
     */
    protected User findUserByLogin(EntityManager em, String login, String alias, String openIdUrl) {
        Preconditions.checkNotNull(login, "login");
        Preconditions.checkNotNull(alias, "alias");
        try {
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaQuery<User> q = cb.createQuery(User.class);
            Root<User> root = q.from(User.class);
            // A null openIdUrl matches only users whose URL column is null, and in that case no
            // openIdUrl parameter is declared, which is why the parameter is bound only when the
            // URL is non-null.
            Predicate[] predicates = {
                    cb.equal(root.get("userId"), cb.parameter(String.class, "userId")),
                    cb.equal(root.get("openIdAlias"), cb.parameter(String.class, "openIdAlias")),
                    openIdUrl==null ? cb.isNull(root.get("openIdUrl")) : cb.equal(root.get("openIdUrl"), cb.parameter(String.class, "openIdUrl"))
            };
            q.where(predicates);
            TypedQuery<User> query = em.createQuery(q)
                    .setParameter("userId", login)
                    .setParameter("openIdAlias", alias);
            if (openIdUrl!=null){
                query.setParameter("openIdUrl", openIdUrl);
            }
            // More than one match makes getSingleResult throw NonUniqueResultException, which is
            // not caught here.
            return query.getSingleResult();
        } catch (NoResultException e) {
            throw new EntityNotFoundApiException(User.class, login);
        }
    }    
}
