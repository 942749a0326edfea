/*
 * Servlet entry point that runs each secure dispatch call with its request context stored in the
 * inherited ctx holder. It also implements Provider, so other code can read that context while the
 * call runs. Any exception that is not a DispatchException is logged and sent back as a
 * ServiceException carrying the deepest non-null cause message.
 */
package com.sydeto.dbmaster.gwt.wire.dispatch;

import com.sydeto.dbmaster.wire.client.dispatch.DbMasterRequestContext;
import com.sydeto.gwt.dispatch.server.Dispatch;
import com.sydeto.gwt.dispatch.server.secure.AbstractSecureDispatchServlet;
import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.gwt.dispatch.shared.ServiceException;
import com.sydeto.gwt.dispatch.shared.secure.ContextAccessor;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DbMasterSecureDispatchServlet extends AbstractSecureDispatchServlet implements Provider<DbMasterRequestContext> {
    private static Logger logger = LoggerFactory.getLogger(DbMasterSecureDispatchServlet.class);
    
    private final Dispatch dispatch;
    
    @Inject
    public DbMasterSecureDispatchServlet(Dispatch dispatch) {
        this.dispatch = dispatch;
    }
    
    @Override
    public Result execute(ContextAccessor context, Action<?> action) throws DispatchException {
        try{
            // The context must be stored before dispatching, because get() below reads it during
            // the call.
            ctx.set(context);
            return getDispatch().execute(action);
        } catch (DispatchException ex) {
            throw ex;
        } catch (Exception ex) {
            if (logger.isErrorEnabled()) {
                logger.error("Exception while executing {}", action.getClass().getName(), ex);
            }
            // Only the message goes to the client; the stack trace stays in the server log written
            // above.
            throw new ServiceException(getDeepestCauseMessage(ex));
        } finally {
            // Removed in finally so the context does not outlive this call, even when dispatch
            // throws.
            ctx.remove();
        }
    }
    
    
    /**
     * Walks the cause chain and keeps the last non-null message: a ServiceException("wrap") caused
     * by an SQLException("locked") gives "locked". The result is null if no throwable in the chain
     * has a message, and the identity set ends the loop if the chain leads back to a throwable
     * already seen.
     */
    private String getDeepestCauseMessage(Throwable ex){
        Set<Throwable> processed = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        String msg = null;
        do {
            processed.add(ex);
            if (ex.getMessage()!=null){
                msg = ex.getMessage();
            }
            ex = ex.getCause();
        } while (ex!=null && !processed.contains(ex));
        return msg;
    }
    
    protected Dispatch getDispatch(){
        return dispatch;
    }
    
    @Override
    public DbMasterRequestContext get() {
        // Returns the accessor stored by execute for the running call; the cast fails if that
        // accessor is not a DbMasterRequestContext.
        return (DbMasterRequestContext)ctx.get();
    }
    
    
    @Deprecated
    public HttpSession getSession(boolean create){
        // Reads the HttpSession of the request held in perThreadRequest; OAuthActionHandler passes
        // false, so no new session is created.
        return ((HttpServletRequest)perThreadRequest.get()).getSession(create);
    }
}
