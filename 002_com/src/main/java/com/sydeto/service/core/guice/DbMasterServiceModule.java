package com.sydeto.service.core.guice;

import com.sydeto.cfg.IPropertySupplier;
import com.sydeto.dbmaster.custom.CustomObjectService;
import com.sydeto.dbmaster.custom.CustomObjectServiceImpl;
import com.sydeto.dbmaster.database.guice.DatabaseExplorerModule;
import com.sydeto.dbmaster.market.guice.MarketModule;
import com.sydeto.dbmaster.scheduler.guice.SchedulerModule;
import com.sydeto.dbmaster.sync.guice.SyncModule;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.impl.InventoryServiceImpl;
import com.sydeto.persistence.lookup.guice.LookupModule;
import com.sydeto.scripting.api.guice.ScriptingModule;
import com.sydeto.service.base.guice.BaseServiceModule;
import com.sydeto.service.base.impl.IsolatedTransactionalMethodInterceptor;
import com.sydeto.service.base.impl.ServiceMethodInterceptor;
import com.sydeto.service.connection.guice.ConnectionModule;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.IsolatedTransactional;
import com.sydeto.tools.impl.ToolModule;
import com.sydeto.util.InjectorUtil;
import com.google.guice.LazySingleton;
import com.google.guice.LazySingletonScope;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.matcher.AbstractMatcher;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.security.SecureRandom;

/**
 * The application services: installs the service modules, binds the services that no module
 * binds, the lookups file, the lazy singleton scope, InjectorUtil's injector and the interceptors that check
 * {@link CheckedAccess} and run {@link IsolatedTransactional} methods.
 */
public class DbMasterServiceModule extends AbstractSingletonModule {
    /** config.ini key of the key that connection passwords are encrypted with. */
    static final String ENCRYPT_KEY_PROPERTY = "connection.encrypt.key";

    private final String lookupConfigPath;

    public DbMasterServiceModule(String lookupConfigPath) {
        this.lookupConfigPath = lookupConfigPath;
    }

    @Override
    protected void configure() {
        bindScope(LazySingleton.class, LazySingletonScope.get());
        requestStaticInjection(InjectorUtil.class);
        bindInterceptor(Matchers.any(), annotated(CheckedAccess.class), new ServiceMethodInterceptor());
        bindInterceptor(Matchers.any(), annotated(IsolatedTransactional.class), new IsolatedTransactionalMethodInterceptor());

        bindConstant().annotatedWith(Names.named(LookupModule.LOOKUP_SERVICE_CONFIG_PATH)).to(lookupConfigPath);

        install(new BaseServiceModule());
        install(new ConnectionModule());
        install(new DatabaseExplorerModule());
        install(new SyncModule());
        install(new MarketModule());
        install(new SchedulerModule());
        install(new LookupModule());
        install(new ScriptingModule());
        install(new ToolModule());

        bind(InventoryService.class).to(InventoryServiceImpl.class);
        bind(CustomObjectService.class).to(CustomObjectServiceImpl.class);
    }

    /**
     * Methods carrying the annotation, leaving out the bridge methods the compiler adds (they
     * carry it too and would run the interceptor twice).
     */
    private static AbstractMatcher<Method> annotated(final Class<? extends Annotation> annotation) {
        return new AbstractMatcher<Method>() {
            @Override
            public boolean matches(Method method) {
                return method.isAnnotationPresent(annotation) && !method.isSynthetic();
            }
        };
    }

    /**
     * Read from config.ini; on the first start a random key is made and stored there, so stored
     * passwords stay readable after a restart.
     */
    @Provides
    @Singleton
    @Named("com.sydeto.service.connection.model.DatabaseConnection.ENCRYPT_KEY")
    String encryptKey(IPropertySupplier config) {
        String key = config.getProperty(ENCRYPT_KEY_PROPERTY, null);
        if (key == null || key.isEmpty()) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            key = hex.toString();
            config.setProperty(ENCRYPT_KEY_PROPERTY, key);
        }
        return key;
    }
}
