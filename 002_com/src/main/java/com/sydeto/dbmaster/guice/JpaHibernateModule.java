/*
 * Guice module that wires JPA and Hibernate for the application and its updaters. It binds the
 * property supplier and builds two read-only configuration maps, bound under the script-update and
 * schema-update annotations. It then installs JpaPersistModule for the dbmaster persistence unit.
 * Each map merges the defaults with properties whose keys start with that unit's prefix and gets
 * its own validator factory. Precedence differs: the updater maps let prefixed properties override
 * the defaults, while for the application unit the defaults win.
 */
package com.sydeto.dbmaster.guice;

import com.sydeto.cfg.IPropertySupplier;
import com.sydeto.deployment.script.ScriptUpdater;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.persistence.update.guice.SchemaUpdater;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.persist.jpa.JpaPersistModule;
import com.google.inject.persist.jpa.UnitOfWorkEntityManagerProvider;
import com.google.inject.util.Modules;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.validation.Configuration;
import javax.validation.Validation;
import javax.validation.ValidatorFactory;

import org.hibernate.validator.messageinterpolation.ValueFormatterMessageInterpolator;

public class JpaHibernateModule extends AbstractSingletonModule {
    private static final String APP_PERSISTENCE_UNIT = "dbmaster";
    
    private final IPropertySupplier configSupplier;
    private final Map<String, ?> defJpaConfig;
    
    public JpaHibernateModule(IPropertySupplier configSupplier, Map<String, ?> defJpaConfig) {
        this.configSupplier = configSupplier;
        this.defJpaConfig = defJpaConfig;
    }

    @Override
    protected void configure() {
        
        bind(IPropertySupplier.class).toInstance(configSupplier);
        
        // Bind configuration for ScriptUpdateConfig 
        Map<String, String> p = configSupplier.getProperties("script-update.",true);
        Map<Object,Object> config = configure(defJpaConfig, p);
        bind(new TypeLiteral<Map<Object,Object>>(){}).annotatedWith(ScriptUpdater.ScriptUpdateJpa.class).toInstance(config);
        
        // Bind configuration for SchemaUpdateConfig
        p = configSupplier.getProperties("schema-update.",true);
        config = configure(defJpaConfig, p);
        bind(new TypeLiteral<Map<Object,Object>>(){}).annotatedWith(SchemaUpdater.SchemaUpdateJpa.class).toInstance(config);

        p = configSupplier.getProperties(APP_PERSISTENCE_UNIT + ".", true);
        Properties properties = new Properties();
        // The argument order is reversed here, so for a key present in both maps the defJpaConfig
        // value wins.
        properties.putAll(configure(p, defJpaConfig));
        
        // The override swaps JpaPersistModule's EntityManager binding for
        // UnitOfWorkEntityManagerProvider.
        install(Modules.override(
           new JpaPersistModule(APP_PERSISTENCE_UNIT).properties(properties)
        ).with(
            new AbstractModule(){
                @Override
                protected void configure() {
                    bind(EntityManager.class).toProvider(UnitOfWorkEntityManagerProvider.class);
                }
        }));
    }
    
    /**
     * Copies the first map, lets the second overwrite matching keys, adds a validator factory
     * under the standard JPA key and returns an unmodifiable view. A null first map makes the
     * HashMap copy throw. Each call builds a new ValidatorFactory, so configure() creates three.
     */
    protected Map<Object,Object> configure(Map defaultConfig, Map config) {
        Map<Object,Object> map = new HashMap<>(defaultConfig);
        map.putAll(config);
        Configuration<?> configuration = Validation.byDefaultProvider().configure();
        ValidatorFactory factory = configuration
            .messageInterpolator(new ValueFormatterMessageInterpolator( configuration.getDefaultMessageInterpolator()) ).buildValidatorFactory();
        
        map.put("javax.persistence.validation.factory", factory);
        
        return Collections.unmodifiableMap(map);
    }
}
