/*
 * Server dispatch for the DbMaster client that adds project binding and exception translation to
 * the generic SimpleDispatch. execute reads the project id from the injected per-request context
 * and binds it through WebSecurityUtil, then hands the action to the superclass through the
 * doExecute hook. doActionExecute turns service-layer authentication, authorization, license and
 * driver exceptions into their client-side forms, so the browser receives typed errors instead of
 * generic failures. The nested Debug variant overrides doExecute to log each action as JSON with
 * passwords masked, and at trace level also its result or exception.
 */
package com.sydeto.dbmaster.gwt.wire.dispatch;

import com.sydeto.dbmaster.connection.DriverNotFoundApiException;
import com.sydeto.dbmaster.gwt.config.IDbMasterGwtConfig;
import com.sydeto.dbmaster.gwt.module.connection.handler.DriverBackendHandler;
import com.sydeto.dbmaster.gwt.module.license.client.model.DbMasterLicenseExceedException;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.dbmaster.wire.client.dispatch.DbMasterRequestContext;
import com.sydeto.dbmaster.wire.client.dispatch.exception.DbMasterAuthenticationException;
import com.sydeto.dbmaster.wire.client.dispatch.exception.DbMasterAuthorizationException;
import com.sydeto.gwt.dispatch.server.ActionHandlerRegistry;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.server.SimpleDispatch;
import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.gwt.dispatch.shared.ServiceException;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.exception.AuthenticationApiException;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.service.core.exception.LicenseExceededApiException;
import com.sydeto.util.DebugFormatObject;
import com.sydeto.util.InjectorUtil;
import com.extjs.gxt.ui.client.core.FastMap;
import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.ReflectionProviderWrapper;
import com.thoughtworks.xstream.core.JVM;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.security.AnyTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DbMasterDispatch extends SimpleDispatch {
    
    /**
     * Supplies the request context of the current call; it is asked on every execute rather than
     * captured once, because this dispatch is a singleton shared by all requests.
     */
    private final Provider<DbMasterRequestContext> provider;
    /**
     * Read once from configuration and passed into every authentication exception sent to the
     * client.
     */
    private final String welcomeText;
    
    @Inject
    public DbMasterDispatch(ActionHandlerRegistry registry, Provider<DbMasterRequestContext> provider,
            IDbMasterGwtConfig gwtConfig) {
        super(registry);
        this.provider = provider;
        welcomeText = gwtConfig.getWelcomeText();
    }
    
    @Override
    public final <A extends Action<R>, R extends Result> R execute(A action) throws DispatchException {
        // Binding happens before doExecute, so a rejected project id stops the action before any
        // handler runs.
        Long projectId = provider.get().getProjectId();
        try {
            WebSecurityUtil.setCurrentProjectId(projectId);
        } catch (AuthenticationApiException ex) {
            // isCreate is carried to the client unchanged; GetContextActionHandler sets it to true
            // when the application is not configured yet.
            throw new DbMasterAuthenticationException(welcomeText, ex.isCreate());
        } catch (AuthorizationApiException ex) {
            throw new DbMasterAuthorizationException(ex);
        }
        return doExecute(action);
    }
    
    /**
     * Translates exceptions escaping the superclass's action execution. Handlers derived from
     * DbMasterActionHandler rethrow authentication and authorization exceptions unchanged, so this
     * is where those become client exceptions.
     */
    @Override
    protected <A extends Action<R>, R extends Result> R doActionExecute(A action, ExecutionContext ctx) 
            throws DispatchException {
        try {
            return super.doActionExecute(action, ctx);
        } catch (AuthenticationApiException ex) {
            throw new DbMasterAuthenticationException(welcomeText, ex.isCreate());
        } catch (AuthorizationApiException ex) {
            throw new DbMasterAuthorizationException(ex);
        } catch (LicenseExceededApiException ex) {
            // At most one of the first three flags is true: a CONNECTION limit gives (false, true,
            // false, hasLicense), and a limit type other than USER, CONNECTION or SCHEDULE gives
            // three false flags.
            throw new DbMasterLicenseExceedException(
                    ex.getLimitType()==LicenseExceededApiException.LimitType.USER,
                    ex.getLimitType()==LicenseExceededApiException.LimitType.CONNECTION,
                    ex.getLimitType()==LicenseExceededApiException.LimitType.SCHEDULE,
                    ex.hasLicense());
        } catch (DriverNotFoundApiException e){
            throw DriverBackendHandler.toClient(e);
        } catch (DispatchException ex) {
            // Exceptions that are already client-ready pass through here, so the catch-all below
            // does not wrap them again in a ServiceException.
            throw ex;
        } catch (Exception ex) {
            // Uses the handler base class's public logger, so unexpected errors from the dispatch
            // and from handlers land in one log.
            DbMasterActionHandler.logger.error("Unexpected action error", ex);
            throw new ServiceException(ex);
        }
    }
    
    /**
     * Hook between the project binding in execute and the superclass's dispatch; Debug overrides
     * it to log around the call while the binding done in execute still applies.
     */
    protected <A extends Action<R>, R extends Result> R doExecute(A action) throws DispatchException {
        return super.execute(action);
    }
    
    
    /**
     * Logging variant of the dispatch; it writes to the userActions logger, so logging
     * configuration can route these action lines apart from other output.
     */
    @Singleton
    public static class Debug extends DbMasterDispatch {
        public static final String LOGGER_NAME = "userActions";
        
        private final Logger logger = LoggerFactory.getLogger(LOGGER_NAME);
        
        /**
         * Built once in the constructor and shared by all calls; it serialises actions, results
         * and exceptions for log output.
         */
        private final XStream xstream;
        
        /**
         * Wraps the default reflection provider to change what XStream sees for each field before
         * it is written.
         */
        static class FilteringReflectionProvider extends ReflectionProviderWrapper {

            FilteringReflectionProvider(ReflectionProvider rp) {
                super(rp);
            }

            @Override
            public void visitSerializableFields(Object object,
                    final ReflectionProvider.Visitor visitor) {
                wrapped.visitSerializableFields(object,
                    new ReflectionProvider.Visitor() {
                        @Override
                        public void visit(final String name, @SuppressWarnings("rawtypes") Class type, 
                                @SuppressWarnings("rawtypes") Class definedIn, Object value) {
                            // Non-null String fields named password are written as *** instead of
                            // their value; fields with any other name are written as they are.
                            if (type==String.class && value!=null && "password".equals(name)) {
                                value="***";
                            }
                            else if (type==boolean.class && definedIn==BaseModelData.class && "allowNestedValues".equals(name)) {
                                // skip this field
                                return;
                            }
                            else if (type==RpcMap.class || type==FastMap.class) {
                                // A null map stays null, but its declared type still becomes
                                // String below.
                                if (value!=null) {
                                    if (type==RpcMap.class) {
                                        // For an RpcMap the transient map is taken and then
                                        // formatted the same way as a FastMap.
                                        value = ((RpcMap)value).getTransientMap();
                                    }
                                    value = DebugFormatObject.toString((FastMap)value);
                                }
                                // The reported type is switched to String so XStream writes the
                                // formatted text as a plain value instead of walking the map's
                                // internals.
                                type = String.class;
                            }
                            // Every field that was not returned early above is forwarded to the
                            // wrapped visitor, masked or converted ones included; only
                            // BaseModelData's allowNestedValues flag is dropped.
                            visitor.visit(name, type, definedIn, value);
                        }
                    }
                );
            }
        }
        
        @Inject
        public Debug(ActionHandlerRegistry registry, Provider<DbMasterRequestContext> provider, IDbMasterGwtConfig gwtConfig) {
            super(registry, provider, gwtConfig);
            // JettisonMappedXmlDriver makes toXML produce JSON text, and the filtering provider
            // applies the field rules above to every object graph that is logged.
            xstream = new XStream(new FilteringReflectionProvider(JVM.newReflectionProvider()), new JettisonMappedXmlDriver());
            xstream.addPermission(NoTypePermission.NONE);
            xstream.addPermission(AnyTypePermission.ANY);
            // NO_REFERENCES writes repeated objects out in full instead of as reference paths, so
            // each log line can be read on its own.
            xstream.setMode(XStream.NO_REFERENCES);
        }
        
        @Override
        protected <A extends Action<R>, R extends Result> R doExecute(A action) throws DispatchException {
            // Looked up from the injector on each call rather than held in a field, so the logged
            // ids belong to the request being served.
            ISecurityContext ctx = InjectorUtil.getInstance(ISecurityContext.class);
            // Each action is logged at info before it runs, so it appears even when the handler
            // then fails.
            logger.info("u_id={}|p_id={} {}",ctx.getCurrentUserId(),ctx.getCurrentProjectId(), xstream.toXML(action));
            try {
                R result = super.doExecute(action);
                // The trace check avoids serialising a possibly large result when trace logging is
                // off.
                if (logger.isTraceEnabled()) {
                    logger.trace("dispatch result: {}",xstream.toXML(result));
                }
                return result;
            } catch (DispatchException ex) {
                if (logger.isTraceEnabled()) {
                    logger.trace("dispatch exception: {}",xstream.toXML(ex));
                }
                // The exception is rethrown unchanged after logging; exceptions other than
                // DispatchException pass through without a trace line.
                throw ex;
            }
        }
    }
    
}
