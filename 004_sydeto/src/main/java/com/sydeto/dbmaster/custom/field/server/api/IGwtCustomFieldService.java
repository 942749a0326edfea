/*
 * Declares the server operations for custom field configurations: listing every stored config,
 * grouping display configs by name for a project and a list of objects, and updating or deleting a
 * single config sent from the client.
 */
package com.sydeto.dbmaster.custom.field.server.api;

import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.dbmaster.custom.field.client.editor.model.UIDisplayCustomFieldConfig;
import com.sydeto.dbmaster.custom.field.client.model.UICustomFieldConfig;
import com.sydeto.dbmaster.custom.field.server.service.GwtCustomFieldServiceImpl;
import com.sydeto.persistence.shared.ValidationException;
import com.google.inject.ImplementedBy;

import java.util.HashMap;
import java.util.List;

/**
 * Without an explicit binding elsewhere, Guice injects GwtCustomFieldServiceImpl wherever this
 * interface is requested.
 */
@ImplementedBy(GwtCustomFieldServiceImpl.class)
public interface IGwtCustomFieldService {
    
    List<CustomFieldConfig> getCustomFieldConfig();
    
    HashMap<String, List<UIDisplayCustomFieldConfig>> getCustomDisplayConfig(String projectName, List<String> objects);
    
    CustomFieldConfig updateCustomFieldConfig(UICustomFieldConfig config) throws ValidationException;
    
    void deleteCustomFieldConfig(UICustomFieldConfig config);
}
