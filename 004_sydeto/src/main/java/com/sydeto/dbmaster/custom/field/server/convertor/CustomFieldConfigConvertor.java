/*
 * Copies custom field definitions between the stored CustomFieldConfig and the client
 * UICustomFieldConfig, in both directions. A Boolean config of TRUE forces the client copy to be
 * read-only. Class ids pass through the statically injected ServerCustomFieldMapper, so the mapper
 * must be filled before either direction runs. The level shown to the client is derived from which
 * of project and user are set.
 */
package com.sydeto.dbmaster.custom.field.server.convertor;

import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.dbmaster.custom.field.client.model.UICustomFieldConfig;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseEntityConvertor;
import com.sydeto.util.IOUtils;
import com.google.inject.Inject;

import org.apache.commons.lang.ArrayUtils;

public class CustomFieldConfigConvertor extends AbstractListEntityConvertor<UICustomFieldConfig, CustomFieldConfig, Boolean> {
    
    public static final CustomFieldConfigConvertor INSTANCE = new CustomFieldConfigConvertor();
    
    @Inject
    private static ServerCustomFieldMapper mapper;

    private CustomFieldConfigConvertor() {}
    
    @Override
    public UICustomFieldConfig toClient(UICustomFieldConfig client, CustomFieldConfig server, Boolean config) {
        BaseEntityConvertor.INSTANCE.toClient(client, server, config);
        // A registered discriminator such as Asset becomes asset, and an unregistered value passes
        // through, also lower-cased.
        client.setRpcId(mapper.getClientClazzId(server.getClazz()).toLowerCase());
        client.setDescription(server.getDescription());
        client.setLevel(getLevel(server));
        client.setMax(server.getMaxDecimal()!=null?server.getMaxDecimal():null);
        client.setMin(server.getMinDecimal()!=null?server.getMinDecimal():null);
        client.setName(server.getName());
        // Read-only if the stored flag is set or the caller passed TRUE; null or FALSE keep the
        // stored flag.
        client.setReadonly(server.isReadonly() || Boolean.TRUE.equals(config));
        client.setRequired(server.isRequired());
        client.setKey(server.isKey());
        client.setRegexp(server.getRegexp());
        client.setFormat(server.getFormat());
        client.setSuggestion(server.getSuggestion());
        client.setSystem(server.isSystem());
        client.setType(enumCast(UICustomFieldConfig.UICustomType.class, server.getType()));
        client.setUser(server.getUser()!=null? server.getUser().getUserName() : null);
        // An empty value list reaches the client as null rather than as an empty array.
        client.setValues(!server.getTextValues().isEmpty()?server.getTextValues().toArray(ArrayUtils.EMPTY_STRING_ARRAY):null);
        return client;
    }

    @Override
    public CustomFieldConfig toServer(UICustomFieldConfig client, CustomFieldConfig server, Boolean config) {
        BaseEntityConvertor.INSTANCE.toServer(client, server, config);
        // The reverse lookup: a registered lower-case id such as asset turns back into Asset,
        // while an unknown id is stored as given.
        server.setClazz(mapper.getServerClassId(client.getRpcId()));
        server.setDescription(client.getDescription());
        server.setMaxDecimal(client.getMax());
        server.setMinDecimal(client.getMin());
        server.setName(client.getName());
        server.setReadonly(client.isReadonly());
        server.setRequired(client.isRequired());
        server.setKey(client.isKey());
        server.setRegexp(client.getRegexp());
        server.setFormat(client.getFormat());
        server.setSuggestion(client.getSuggestion());
        server.setSystem(client.isSystem());
        server.setType(enumCast(CustomFieldConfig.Type.class, client.getType()));
        server.setTextValues(IOUtils.toArrayList(client.getValues()));
        if (client.getLevel()!=UICustomFieldConfig.Level.GLOBAL) {
            server.setDomain(null);
        }
        return server;
    }

    @Override
    protected UICustomFieldConfig factoryClient(CustomFieldConfig server) {
        return new UICustomFieldConfig();
    }

    /**
     * Neither project nor user set gives GLOBAL, only a project gives PROJECT, and both give
     * PERSONAL; a user without a project throws IllegalStateException.
     */
    public UICustomFieldConfig.Level getLevel(CustomFieldConfig c) {
        if (c.getProject() ==null && c.getUser()==null) {
            return UICustomFieldConfig.Level.GLOBAL;
        } else if (c.getProject() !=null && c.getUser()==null) {
            return UICustomFieldConfig.Level.PROJECT;
        } else if (c.getProject()!=null && c.getUser()!=null){
            return UICustomFieldConfig.Level.PERSONAL;
        }
        throw new IllegalStateException();
    }
}
