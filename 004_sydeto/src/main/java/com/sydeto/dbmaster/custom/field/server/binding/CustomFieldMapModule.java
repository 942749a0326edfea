/*
 * Base Guice module for registering custom entity classes. Subclasses implement configureHandlers
 * and call map once for each class; map checks the class and binds it as a CustomFieldMap.
 * configure always installs CustomFieldGwtModule before configureHandlers runs, and that module's
 * static injection later gathers these bindings into the mapper.
 */
package com.sydeto.dbmaster.custom.field.server.binding;

import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.persistence.custom.CustomFieldDiscriminator;
import com.google.common.base.Preconditions;
import com.google.inject.AbstractModule;
import com.google.inject.internal.UniqueAnnotations;

public abstract class CustomFieldMapModule extends AbstractModule {

    private static class CustomFieldMapImpl implements CustomFieldMap {
        
        private final Class<? extends BaseCustomEntity> serverClass;
        
        public CustomFieldMapImpl(Class<? extends BaseCustomEntity> serverClass) {
            this.serverClass = serverClass;
        }

        @Override
        public Class<? extends BaseCustomEntity> getServerClass() {
            return serverClass;
        }
    }
    
    @Override
    protected final void configure() {
        install(new CustomFieldGwtModule());
        configureHandlers();
    }
    
    protected abstract void configureHandlers();
    
    protected void map(String clientClass, Class<? extends BaseCustomEntity> serverClass) {
        // Both checks fail Guice configuration with IllegalArgumentException: the class must carry
        // CustomFieldDiscriminator, and its discriminator must equal clientClass ignoring case, so
        // Asset matches asset.
        Preconditions.checkArgument(serverClass.isAnnotationPresent(CustomFieldDiscriminator.class),
                "add %s for %s",CustomFieldDiscriminator.class , serverClass);
        Preconditions.checkArgument(BaseCustomEntity.getDiscriminator(serverClass)
                    .equalsIgnoreCase(clientClass), "Rpc is not equals for %s", serverClass.getName());
        // A fresh unique annotation on each call lets many CustomFieldMap bindings coexist without
        // a duplicate binding error.
        bind(CustomFieldMap.class)
            .annotatedWith(UniqueAnnotations.create())
                .toInstance(new CustomFieldMapImpl(serverClass));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        return obj.getClass() == this.getClass();
    }

    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }
}
