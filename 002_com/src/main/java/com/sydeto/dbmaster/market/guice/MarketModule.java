/*
 * Binds the market service interfaces to their implementations and supplies the OBR settings they
 * need. The repository info comes from the bootstrapper, while the OBR url and a connection
 * timeout are read from the property supplier.
 */
package com.sydeto.dbmaster.market.guice;

import com.sydeto.cfg.IPropertySupplier;
import com.sydeto.dbmaster.market.impl.DbMasterApiServiceImpl;
import com.sydeto.dbmaster.market.impl.OsgiServiceImpl;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.tools.osgi.DbMasterApiService;
import com.sydeto.tools.osgi.ObrRepoInfo;
import com.sydeto.tools.osgi.OsgiService;
import com.sydeto.tools.osgi.OsgiToolBootstrapper;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

public final class MarketModule extends AbstractSingletonModule {

    @Override
    protected void configure() {
        bind(OsgiService.class).to(OsgiServiceImpl.class);
        bind(DbMasterApiService.class).to(DbMasterApiServiceImpl.class);

        // Injector creation fails unless a String named obr.url is bound; the orbUrl provider
        // below supplies that binding.
        requireBinding(Key.get(String.class, Names.named("obr.url")));
    }

    @Provides
    ObrRepoInfo provide(OsgiToolBootstrapper bootstrapper) {
        return bootstrapper.getObrRepoInfo();
    }

    @Provides
    @Named("obr.url.timeout")
    int obrConnectionTimeOut(IPropertySupplier config) {
        // A missing property falls back to 5000, but a non-numeric value throws
        // NumberFormatException whenever this int is provided.
        return Integer.parseInt(config.getProperty("obr.url.timeout", "5000"));
    }
    
    @Provides
    @Named("obr.url")
    String orbUrl(IPropertySupplier config) {
        return config.getProperty("obr.url");
    }    
}
