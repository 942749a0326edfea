package com.sydeto.dbmaster.rest.impl;

import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.dbmaster.custom.field.server.api.ICustomFieldService;
import com.sydeto.dbmaster.rest.api.custom.CustomFieldRestResource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.ws.rs.core.Response;

public class CustomFieldsRestResourceImpl extends ProjectRestResource implements CustomFieldRestResource {
    /**
     * Despite the constant-style name, each instance builds its own map in the constructor.
     * LinkedHashMap fixes the field order.
     */
    private Map<String,Function<CustomFieldConfig, ?>> STANDART_FIELDS = new LinkedHashMap<>();
    
    public CustomFieldsRestResourceImpl(String projectName) {
        super(projectName);
        
        // A config with no user gives a null UserId instead of throwing.
        STANDART_FIELDS.put("UserId", (Function<CustomFieldConfig,Object>)c -> (c.getUser()==null?null:c.getUser().getId()));
        STANDART_FIELDS.put("Name", (Function<CustomFieldConfig,Object>)c -> c.getName());
        STANDART_FIELDS.put("Class", (Function<CustomFieldConfig,Object>)c -> c.getClazz());
        STANDART_FIELDS.put("Required", (Function<CustomFieldConfig,Object>)c -> c.isRequired());
        STANDART_FIELDS.put("System", (Function<CustomFieldConfig,Object>)c -> c.isSystem());
        STANDART_FIELDS.put("Readonly", (Function<CustomFieldConfig,Object>)c -> c.isReadonly());
        STANDART_FIELDS.put("Type", (Function<CustomFieldConfig,Object>)c -> c.getType());
        STANDART_FIELDS.put("Description", (Function<CustomFieldConfig,Object>)c -> c.getDescription());
        STANDART_FIELDS.put("MinDecimal", (Function<CustomFieldConfig,Object>)c -> c.getMinDecimal());
        STANDART_FIELDS.put("MaxDecimal", (Function<CustomFieldConfig,Object>)c -> c.getMaxDecimal());
        STANDART_FIELDS.put("Regexp", (Function<CustomFieldConfig,Object>)c -> c.getRegexp());
        STANDART_FIELDS.put("Format", (Function<CustomFieldConfig,Object>)c -> c.getFormat());
        STANDART_FIELDS.put("TextValues", (Function<CustomFieldConfig,Object>)c -> c.getTextValues());
        STANDART_FIELDS.put("Domain", (Function<CustomFieldConfig,Object>)c -> c.getDomain());
        STANDART_FIELDS.put("Suggestion", (Function<CustomFieldConfig,Object>)c -> c.getSuggestion());
        STANDART_FIELDS.put("Key", (Function<CustomFieldConfig,Object>)c -> c.isKey());
    }

    @Override
    public Response getCustomFields(String exclude) {
        List<CustomFieldConfig> list = getInstance(ICustomFieldService.class).getProjectCustomConfigList();
        // The configs come as a plain List for the current project, so this uses returnBaseList
        // rather than returnList.
        return returnBaseList("customFields", list, exclude, STANDART_FIELDS);
    } 
}
