/*
 * Base class for action handlers: it adapts the framework's execute(action, context) call to a
 * subclass method taking (context, action) and normalises the exceptions that method throws.
 * Dispatch, authentication and authorization exceptions pass through for DbMasterDispatch to
 * translate, license and driver errors become client exceptions here, and anything else is logged
 * and wrapped in a ServiceException. Helper methods give subclasses injector lookups, the security
 * context and the web session.
 */
package com.sydeto.dbmaster.gwt.wire.dispatch.handler;

import com.sydeto.dbmaster.connection.DriverNotFoundApiException;
import com.sydeto.dbmaster.gwt.module.connection.handler.DriverBackendHandler;
import com.sydeto.dbmaster.gwt.module.license.client.model.DbMasterLicenseExceedException;
import com.sydeto.gwt.dispatch.server.AbstractActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.gwt.dispatch.shared.ServiceException;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.gwt.service.impl.session.ISession;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.exception.AuthenticationApiException;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.service.core.exception.LicenseExceededApiException;
import com.sydeto.util.InjectorUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DbMasterActionHandler<A extends Action<R>,R extends Result> extends AbstractActionHandler<A,R> {
    /**
     * Public so that DbMasterDispatch can log its own unexpected errors under this logger.
     */
    public static final Logger logger = LoggerFactory.getLogger(DbMasterActionHandler.class);
    
    public DbMasterActionHandler(Class<A> actionType) {
        super(actionType);
    }
    
    /**
     * Final so every subclass keeps this exception handling. The catch order matters: the closing
     * Exception catch would otherwise wrap the authentication and authorization exceptions that
     * DbMasterDispatch maps by type.
     */
    @Override
    public final R execute(A action, ExecutionContext context) throws DispatchException {
        try {
            return execute(context, action);
        } catch (DispatchException ex) {
            throw ex;
        } catch (AuthenticationApiException ex) {
            throw ex;
        } catch (AuthorizationApiException ex) {
            throw ex;
        } catch (LicenseExceededApiException ex) {
            throw new DbMasterLicenseExceedException(
                    ex.getLimitType()==LicenseExceededApiException.LimitType.USER,
                    ex.getLimitType()==LicenseExceededApiException.LimitType.CONNECTION,
                    ex.getLimitType()==LicenseExceededApiException.LimitType.SCHEDULE,
                    ex.hasLicense());
        } catch (DriverNotFoundApiException e){
            throw DriverBackendHandler.toClient(e);
        } catch (Exception ex) {
            logger.error("Unexpected action error", ex);
            throw new ServiceException(ex);
        }
    }
    
    /**
     * Subclasses implement this and may throw any exception; the wrapper above converts it.
     */
    public abstract R execute(ExecutionContext context, A action)  throws Exception;
    
    /**
     * Looked up anew on every call and never cached in the handler.
     */
    protected ISecurityContext getContext() {
        return getInstance(ISecurityContext.class);
    }
    
    protected final <T> T getInstance(Class<T> clazz){
        return InjectorUtil.getInstance(clazz);
    }
    
    protected ISession getSession() {
        return WebSecurityUtil.getSession();
    }
}
