/*
 * Turns a server-side display configuration into its client model through the shared INSTANCE.
 * toClient first lets BaseEntityConvertor fill the base entity fields, then copies the editable,
 * fixed, show, width and column-span settings onto that same object and returns it. factoryClient
 * returns a new empty client object on each call.
 */
package com.sydeto.dbmaster.core.server;

import com.sydeto.dbmaster.custom.DisplayCustomFieldConfig;
import com.sydeto.dbmaster.custom.field.client.editor.model.UIDisplayCustomFieldConfig;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseEntityConvertor;

public class DisplayCustomFieldConfigConvertor extends
        AbstractListEntityConvertor<UIDisplayCustomFieldConfig, DisplayCustomFieldConfig, Object> {

    public static final DisplayCustomFieldConfigConvertor INSTANCE = new DisplayCustomFieldConfigConvertor();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private DisplayCustomFieldConfigConvertor() {
    }

    @Override
    public UIDisplayCustomFieldConfig toClient(UIDisplayCustomFieldConfig clientEntity, DisplayCustomFieldConfig e, Object config) {
        BaseEntityConvertor.INSTANCE.toClient(clientEntity, e, config);
        clientEntity.setEditable(e.isEditable());
        clientEntity.setFixed(e.isFixed());
        clientEntity.setShow(e.isShow());
        clientEntity.setWidth(e.getWidth());
        clientEntity.setColSpan(e.getColSpan());
        return clientEntity;
    }

    @Override
    protected UIDisplayCustomFieldConfig factoryClient(DisplayCustomFieldConfig e) {
        return new UIDisplayCustomFieldConfig();
    }
}
