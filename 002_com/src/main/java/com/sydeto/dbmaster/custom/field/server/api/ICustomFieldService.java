/*
 * Declares the management of custom field definitions in two scopes: templates listed per domain,
 * and the fields of the current project, which copyTemplateConfigTo fills from the templates for a
 * given project. Project fields are created either for an entity class or for a custom object
 * type, each time with a personal flag.
 */
package com.sydeto.dbmaster.custom.field.server.api;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.dbmaster.custom.CustomObjectTypeEntity;
import com.sydeto.persistence.custom.BaseCustomEntity;

import java.util.List;

/**
 * Custom field definitions: the templates shared by all projects and the fields of the current
 * project, per entity class or custom object type.
 */
public interface ICustomFieldService {

    List<CustomFieldConfig> getTemplateCustomConfigList(String domain);

    List<CustomFieldConfig> getProjectCustomConfigList();

    void copyTemplateConfigTo(Project project);

    CustomFieldConfig persistTemplateCustomFieldConfig(CustomFieldConfig config);

    void deleteTemplateCustomFieldConfig(long id);

    CustomFieldConfig mergeCustomFieldConfig(CustomFieldConfig config);

    CustomFieldConfig findById(long id);

    void createCustomFieldConfig(Class<? extends BaseCustomEntity> clazz, CustomFieldConfig config, boolean personal);

    void createCustomFieldConfig(CustomObjectTypeEntity type, CustomFieldConfig config, boolean personal);

    CustomFieldConfig updateCustomFieldConfig(CustomFieldConfig config);

    void deleteCustomFieldConfig(long id);

    /**
     * Finds a field definition by the entity class name and the field name.
     */
    CustomFieldConfig getConfigByName(String className, String name);
}
