/*
 * Exposes the project's custom field configurations over REST. Each config is mapped to named
 * output values through a table of extractor functions, which is passed to returnBaseList. Unlike
 * the other list resources, it works on a plain List via returnBaseList and adds no Url field.
 */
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
     * The constructor fills this per instance in insertion order, and that order fixes the order
     * of the output fields.
     */
    private Map<String,Function<CustomFieldConfig, ?>> STANDARD_FIELDS = new LinkedHashMap<>();
    
    public CustomFieldsRestResourceImpl(String projectName) {
        super(projectName);
        
        // A config with no user yields a null UserId instead of failing on getId.
        STANDARD_FIELDS.put("UserId", c -> (c.getUser()==null?null:c.getUser().getId()));
        STANDARD_FIELDS.put("Name", c -> c.getName());
        STANDARD_FIELDS.put("Class", c -> c.getClazz());
        STANDARD_FIELDS.put("Required", c -> c.isRequired());
        STANDARD_FIELDS.put("System", c -> c.isSystem());
        STANDARD_FIELDS.put("Readonly", c -> c.isReadonly());
        STANDARD_FIELDS.put("Type", c -> c.getType());
        STANDARD_FIELDS.put("Description", c -> c.getDescription());
        STANDARD_FIELDS.put("MinDecimal", c -> c.getMinDecimal());
        STANDARD_FIELDS.put("MaxDecimal", c -> c.getMaxDecimal());
        STANDARD_FIELDS.put("Regexp", c -> c.getRegexp());
        STANDARD_FIELDS.put("Format", c -> c.getFormat());
        STANDARD_FIELDS.put("TextValues", c -> c.getTextValues());
        STANDARD_FIELDS.put("Domain", c -> c.getDomain());
        STANDARD_FIELDS.put("Suggestion", c -> c.getSuggestion());
        STANDARD_FIELDS.put("Key", c -> c.isKey());
    }

    @Override
    public Response getCustomFields(String exclude) {
        List<CustomFieldConfig> list = getInstance(ICustomFieldService.class).getProjectCustomConfigList();
        return returnBaseList("customFields", list, exclude, STANDARD_FIELDS);
    } 
}
