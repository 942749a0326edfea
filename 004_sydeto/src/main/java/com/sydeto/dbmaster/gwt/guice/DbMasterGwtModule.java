/*
 * Guice setup for the web front end. The nested servlet module wires the HTTP layer: cache and
 * gzip filters, the index page servlet with its named values, remote logging, the event service,
 * the authenticated RPC dispatch and the system log. The outer module installs that servlet module
 * plus the feature modules, and provides the typed GWT config and the dbmaster.url value. The
 * edition suffix handed to the constructor becomes part of the etag for the HTML page and the
 * index servlet.
 */
package com.sydeto.dbmaster.gwt.guice;

import static com.sydeto.dbmaster.gwt.features.GwtFeatureProvider.GWT_FEATURES;
import static com.sydeto.dbmaster.gwt.features.IndexServlet.APP_REVISION;
import static com.sydeto.dbmaster.gwt.features.IndexServlet.ETAG;
import static com.sydeto.dbmaster.gwt.features.IndexServlet.INDEX_HTML;
import static com.sydeto.dbmaster.gwt.features.IndexServlet.INLINE_MODULE_NOCACHE_JS;
import static com.sydeto.dbmaster.gwt.features.IndexServlet.LOGO_PRODUCT_NAME;

import com.sydeto.cfg.IPropertySupplier;
import com.sydeto.cfg.helper.CfgInterfaceProxy;
import com.sydeto.dbmaster.core.server.guice.BaseServiceGwtModule;
import com.sydeto.dbmaster.grid.server.guice.GridStateModule;
import com.sydeto.dbmaster.gwt.config.IDbMasterGwtConfig;
import com.sydeto.dbmaster.gwt.features.GwtFeatureProvider;
import com.sydeto.dbmaster.gwt.features.IndexServlet;
import com.sydeto.dbmaster.gwt.log.DbMasterRemoteLoggingServiceImpl;
import com.sydeto.dbmaster.gwt.log.SystemLogServlet;
import com.sydeto.dbmaster.gwt.log.guice.LogModule;
import com.sydeto.dbmaster.gwt.module.connection.guice.ConnectionGwtModule;
import com.sydeto.dbmaster.gwt.module.database.guice.DatabaseExplorerGwtModule;
import com.sydeto.dbmaster.gwt.module.files.guice.FileServiceGwtModule;
import com.sydeto.dbmaster.gwt.module.license.guice.LicenseModule;
import com.sydeto.dbmaster.gwt.module.market.guice.MarketGwtModule;
import com.sydeto.dbmaster.gwt.module.tools.guice.ToolsGwtModule;
import com.sydeto.dbmaster.gwt.wire.dispatch.DbMasterDispatch;
import com.sydeto.dbmaster.gwt.wire.dispatch.DbMasterSecureDispatchServlet;
import com.sydeto.dbmaster.gwt.wire.eventservice.DbMasterConnectionIdGenerator;
import com.sydeto.dbmaster.gwt.wire.files.DbMasterFilesServletModule;
import com.sydeto.dbmaster.gwt.wire.guice.LoginActionModule;
import com.sydeto.dbmaster.wire.client.dispatch.DbMasterRequestContext;
import com.sydeto.files.guice.FileServiceModule;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.gwt.dispatch.server.guice.GuiceLazyActionHandlerRegistry;
import com.sydeto.gwt.dispatch.server.guice.ServerDispatchModule;
import com.sydeto.gwt.service.impl.BasicAuthenticationFilter;
import com.sydeto.gwt.service.impl.WebAuthenticationFilter;
import com.sydeto.gwt.suggestion.server.guice.SuggestionModule;
import com.sydeto.http.GwtCacheFilter;
import com.sydeto.itinventory.server.guice.InventoryGwtModule;
import com.sydeto.itinventory.server.guice.NewsFeedGwtModule;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.util.VersionHelper;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.google.inject.servlet.ServletModule;

import de.novanic.eventservice.config.ConfigParameter;
import de.novanic.eventservice.config.EventServiceConfigurationFactory;
import de.novanic.eventservice.config.loader.PropertyConfigurationLoader;
import de.novanic.eventservice.service.EventServiceImpl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.servlets.GzipFilter;
import org.slf4j.LoggerFactory;

public class DbMasterGwtModule extends AbstractSingletonModule {

    /**
     * Fallback for dbmaster.url, fixed in the constructor from the jetty.port system property.
     */
    private final String defaultUrl;
    private final String editionEtagSuffix;

    /**
     * Nested servlet module; equals and hashCode below make every instance equal, so installing it
     * more than once keeps a single copy.
     */
    private static final class DbMasterGwtServletModule extends ServletModule {
        private static final String SYSTEM_LOG = "/system-log*";
        private static final String RESOURCE_CONTEXT = "/repo/";
        private static final String GWT_LOG = "/rpc/log";
        private static final String GWT_EVENT_SYSTEM = "/rpc/event";
        private final String editionEtagSuffix;
        
        public DbMasterGwtServletModule(String editionEtagSuffix) {
        	this.editionEtagSuffix = editionEtagSuffix;
        }
        
        @Override
        protected void configureServlets() {
            // Etag changes with each app version and edition
            VersionHelper.Version version = VersionHelper.getAppVersion();
            // E.g. version V and suffix "ent" give "V-ent". The same value feeds the cache filter
            // and the index servlet, which may extend it with the feature mask.
            String etag = version.toString() + "-" + editionEtagSuffix;
            // Can be overridden with the system property index.html.
            String indexHtml = System.getProperty(INDEX_HTML, "/resources/index.html");

            {            	
	            Map<String, String> config = new HashMap<>();
	            // etag for html only
	            config.put("etag-mime", "text/html");
	            config.put("etag-value", etag);
	            config.put("force-cache-mime", "image/png,image/gif,text/css,text/javascript,application/x-javascript");
	            config.put("force-cache-maxage", "7776000"); //90 days
	            // Covers both the /repo/ module files and /resources/; only text/html gets the
	            // etag, while the listed images, CSS and scripts are forced into long-term
	            // caching.
	            filter(RESOURCE_CONTEXT+"*", "/resources/*").through(GwtCacheFilter.class,config);
            }
            // gzip responses
            bind(GzipFilter.class).in(Singleton.class);
            {
                Map<String, String> config = new HashMap<>();
                // Responses under 1024 bytes are sent uncompressed.
                config.put("minGzipSize", "1024");
                config.put("mimeTypes", "text/plain,text/html,text/css,text/xml,text/javascript,application/x-javascript");
                // Gzip applies to the index page, the module and resource folders and the system
                // log, but not to the /rpc endpoints.
                filter("/", RESOURCE_CONTEXT+"*", "/resources/*", SYSTEM_LOG).through(GzipFilter.class,config);
            }
            // values for the index page servlet
            binder().bind(Integer.class).annotatedWith(Names.named(GWT_FEATURES)).toProvider(GwtFeatureProvider.class);
            binder().bindConstant().annotatedWith(Names.named(ETAG)).to(etag);
            binder().bindConstant().annotatedWith(Names.named(LOGO_PRODUCT_NAME)).to(version.toString());
            binder().bindConstant().annotatedWith(Names.named(INDEX_HTML)).to(indexHtml);
            // Strips the slashes from "/repo/", giving the module name "repo".
            binder().bindConstant().annotatedWith(Names.named(INLINE_MODULE_NOCACHE_JS)).to(RESOURCE_CONTEXT.substring(1,RESOURCE_CONTEXT.length()-1));
            binder().bindConstant().annotatedWith(Names.named(APP_REVISION)).to(version.getRevision());
            // Only the exact root path reaches IndexServlet.
            serve("/").with(IndexServlet.class);
            // relative path in the war
            bindConstant().annotatedWith(Names.named("symbolMapsPath")).to("/WEB-INF/deploy/repo/symbolMaps/");
            
            // Logger servlet
            serve(GWT_LOG).with(DbMasterRemoteLoggingServiceImpl.class);
            
            // Event service
            Map<String, String> config = new HashMap<>();
            // Event service parameters: no minimum wait, up to 120000 ms of long-poll wait, a
            // 180000 ms client timeout, at most 1000 events and 20 reconnect attempts. The
            // connection id generator is given by class name.
            config.put(ConfigParameter.FQ_MIN_WAITING_TIME_TAG.declaration(), "0");
            config.put(ConfigParameter.FQ_MAX_WAITING_TIME_TAG.declaration(), "120000");
            config.put(ConfigParameter.FQ_TIMEOUT_TIME_TAG.declaration(), "180000");
            config.put(ConfigParameter.FQ_MAX_EVENTS.declaration(), "1000");
            config.put(ConfigParameter.FQ_RECONNECT_ATTEMPT_COUNT_TAG.declaration(), "20");
            config.put(ConfigParameter.FQ_CONNECTION_ID_GENERATOR.declaration(),
                    DbMasterConnectionIdGenerator.class.getCanonicalName());
            bind(EventServiceImpl.class).in(Singleton.class);
            // Drops the property-file loader from the shared factory so that the init parameters
            // passed to the servlet below supply the event service configuration.
            EventServiceConfigurationFactory.getInstance().removeConfigurationLoader(new PropertyConfigurationLoader());
            serve(GWT_EVENT_SYSTEM).with(EventServiceImpl.class, config);
            // Dispatch and event requests both pass through web authentication before reaching
            // their servlets.
            filter("/rpc/dispatch", GWT_EVENT_SYSTEM).through(WebAuthenticationFilter.class);
            serve("/rpc/dispatch").with(DbMasterSecureDispatchServlet.class);

            // System log
            boolean disableSystemLogBasicAuth=Boolean.getBoolean("disable.systemlog.basic.auth");
            // Basic authentication on the system log is on unless the system property
            // disable.systemlog.basic.auth is "true".
            filter(SYSTEM_LOG).through(new BasicAuthenticationFilter("DbMaster System Log",!disableSystemLogBasicAuth, "sid"));
            serve(SYSTEM_LOG).with(SystemLogServlet.class);
            // The dispatch class is chosen once, at configuration time: the Debug variant when the
            // userActions logger has INFO enabled.
            boolean infoEnabled = LoggerFactory.getLogger("userActions").isInfoEnabled();
            install(new ServerDispatchModule(infoEnabled ? DbMasterDispatch.Debug.class : DbMasterDispatch.class,
                    GuiceLazyActionHandlerRegistry.class));
            
            // Expose context
            bind(DbMasterRequestContext.class).toProvider(DbMasterSecureDispatchServlet.class);
        }
        @Override
        public int hashCode(){
            return DbMasterGwtServletModule.class.hashCode();
        }
        @Override
        public boolean equals(Object obj){
            return obj instanceof DbMasterGwtServletModule;
        }        
    }
    
    public DbMasterGwtModule(String editionEtagSuffix) {
        Integer port = Integer.getInteger("jetty.port");
        if (port == null) {
            port = 7771;
        }
        this.defaultUrl = "http://localhost:"+port;
        this.editionEtagSuffix = editionEtagSuffix;
        System.setProperty("org.eclipse.jetty.jndi.deepBinding", "true");
    }
    
    @Override
    protected void configure() {
        // The servlet module is the only one given the edition suffix; the remaining modules are
        // installed without arguments.
        install(new DbMasterGwtServletModule(editionEtagSuffix));
        install(new DbMasterFilesServletModule());
        
        install(new ConnectionGwtModule());
        install(new DatabaseExplorerGwtModule());
        install(new InventoryGwtModule());
        install(new NewsFeedGwtModule());
        install(new ToolsGwtModule());

        install(new SuggestionModule());
        install(new GridStateModule());
        install(new BaseServiceGwtModule());
        install(new LoginActionModule());
        install(new LicenseModule());
        install(new FileServiceGwtModule());
        install(new FileServiceModule());
        install(new MarketGwtModule());
        install(new LogModule());
    }
    
    /**
     * Singleton proxy over the property supplier for IDbMasterGwtConfig.
     */
    @Provides @Singleton
    IDbMasterGwtConfig provideGwtConfig(IPropertySupplier supplier) {
        return (IDbMasterGwtConfig) CfgInterfaceProxy.get(IDbMasterGwtConfig.class, supplier);
    }
    
    @Provides @Named("dbmaster.url")
    String dbmasterUrl(IPropertySupplier config){
        String url = config.getProperty("dbmaster.url", defaultUrl);
        if (url.endsWith("/")) {
            throw new IllegalArgumentApiException("URL can't ends with /");
        }
        return url;
    }
    
}
