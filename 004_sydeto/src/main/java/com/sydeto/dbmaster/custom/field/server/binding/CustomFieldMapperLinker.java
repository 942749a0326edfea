/*
 * Copies every custom entity class registered through CustomFieldMapModule into the shared
 * ServerCustomFieldMapper. linkMaps runs once, through static injection, when the injector is
 * created.
 */
package com.sydeto.dbmaster.custom.field.server.binding;

import com.sydeto.dbmaster.custom.field.server.convertor.ServerCustomFieldMapper;
import com.google.inject.Binding;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;

import java.util.List;

abstract class CustomFieldMapperLinker {

    private CustomFieldMapperLinker()  {}
    
    @Inject
    public static void linkMaps(Injector injector, ServerCustomFieldMapper registry) {
        List<Binding<CustomFieldMap>> bindings =  injector.findBindingsByType(TypeLiteral.get(CustomFieldMap.class));
        for (Binding<CustomFieldMap> binding:bindings) {
            // Each binding returns the instance passed to toInstance; addCustomObjectClass throws
            // if a discriminator is registered twice.
            CustomFieldMap map = binding.getProvider().get();
            registry.addCustomObjectClass(map.getServerClass());
        }
    }
}
