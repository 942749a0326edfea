/*
 * Copies a persisted column into its client form, naming it either by the column alone or
 * qualified by its owner, and maps between the client object-kind enum and the server model
 * classes. toServer applies only the base entity copy, so column fields edited on the client are
 * not written back. A single shared instance is used, and the parameter convertor also calls it.
 */
package com.sydeto.dbmaster.gwt.module.database.convertor;

import com.sydeto.dbmaster.gwt.module.database.client.model.UIColumn;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIModelDataSourceObject;
import com.sydeto.dbmaster.model.Column;
import com.sydeto.dbmaster.model.Function;
import com.sydeto.dbmaster.model.ModelObject;
import com.sydeto.dbmaster.model.Procedure;
import com.sydeto.dbmaster.model.Table;
import com.sydeto.dbmaster.model.View;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;

import java.util.Collections;
import java.util.Map;

import org.hibernate.Hibernate;

public class ColumnConvertor extends AbstractListEntityConvertor<UIColumn, Column, Object> {

    public static final ColumnConvertor INSTANCE = new ColumnConvertor();
    
    private ColumnConvertor(){}

    /**
     * This map acts as a marker: toClient compares config to it by reference, so a map that is
     * merely equal, such as a new HashMap, does not select qualified names.
     */
    public static final Map<String,Object> ALL_NAME = Collections.<String,Object> emptyMap();
    
    @Override
    public UIColumn toClient(UIColumn client, Column server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server, config);
        // With the marker, the name becomes owner.column, for example "orders.id", and the owner's
        // kind is recorded; without it, only the column name is set.
        if (ALL_NAME == config) {
            ModelObject owner = server.getOwner();
            client.setName(owner.getName() + "." + server.getName());
            client.setColumnFor(getType(owner));
        } else {
            client.setName(server.getName());
        }
        client.setType(server.getType());
        client.setNullable(server.isNullable());
        client.setSize(server.getSize());
        client.setScale(server.getScale());
        client.setPrecesion(server.getPrecesion());
        client.setDefaultValue(server.getDefaultValue());
        client.setExtraDefinition(server.getExtraDefinition());
        return client;
    }
    
    @Override
    public Column toServer(UIColumn client, Column server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server, config);
        return server; // readonly
    }
    
    @Override
    protected UIColumn factoryClient(Column server) {
        return new UIColumn();
    }
    
    /**
     * Maps each of the four object kinds to its model class. Any other constant reaches the
     * IllegalArgumentException, and a null type fails in the switch itself.
     */
    public static Class<? extends ModelObject> getClass(UIModelDataSourceObject.Type type) {
        switch (type) {
        case TABLE:
            return Table.class;
        case VIEW:
            return View.class;
        case PROCEDURE:
            return Procedure.class;
        case FUNCTION:
            return Function.class;
        }
        throw new IllegalArgumentException();
    }
    private static UIModelDataSourceObject.Type getType(ModelObject object) {
        // Hibernate.getClass resolves a lazy proxy to its real entity class, so the exact-class
        // comparisons below also work for owners that were loaded lazily. Any class other than the
        // four listed throws.
        Class <?> clazz = Hibernate.getClass(object);
        if (clazz == Table.class) {
            return UIModelDataSourceObject.Type.TABLE;
        }
        if (clazz == View.class) {
            return UIModelDataSourceObject.Type.VIEW;
        }
        if (clazz == Procedure.class) {
            return UIModelDataSourceObject.Type.PROCEDURE;
        }
        if (clazz == Function.class) {
            return UIModelDataSourceObject.Type.FUNCTION;
        }
        throw new IllegalArgumentException();
    }
}
