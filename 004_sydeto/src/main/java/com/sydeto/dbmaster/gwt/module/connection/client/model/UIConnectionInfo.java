/*
 * Holds one database connection's settings on the client as a model whose fields can be reached
 * two ways: through typed getters and setters, and through string keys. get and set map the key
 * constants onto the same fields and pass any other key to the base entity, so both paths see the
 * same values. refreshTo copies every field from another instance. PASSWORD_EXIST is the
 * placeholder that the convertor in this module puts in place of a stored password and checks for
 * when data comes back.
 */
package com.sydeto.dbmaster.gwt.module.connection.client.model;

import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.extjs.gxt.ui.client.data.BaseModelData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class UIConnectionInfo extends UIBaseCustomEntity implements Result {
    public static final String RPC_ID = "connection";
    /**
     * Sent to the client instead of a real password; when toServer receives it unchanged, the
     * stored password is kept.
     */
    public final static String PASSWORD_EXIST = "********************";

    public static final String NAME = "Name";
    public static final String DRIVER = "Driver";
    public static final String USER = "User";
    public static final String PASSWROD = "Password";
    public static final String URL = "Url";
    public static final String PROPERTIES = "properties";
    public static final String DRIVER_INFO = "driverinfo";
    /**
     * For this key get returns the inherited updated field.
     */
    public static final String FIELD_LAST_UPDATED = "custom-Last Change Date";
    public static final String DISABLED = "Disabled";
    
    /**
     * Keys used inside each BaseModelData entry of the property list: the property's key, its
     * value and its description.
     */
    public static final String PROPERTIES_KEY = "key";
    public static final String PROPERTIES_VALUE = "value";
    public static final String PROPERTIES_DESCRIPTION = "description";

    
    protected String name;
    protected String driver;
    protected String url;
    protected String username;
    protected String password;
    /**
     * Each entry uses the PROPERTIES_KEY, PROPERTIES_VALUE and PROPERTIES_DESCRIPTION keys; the
     * field is null until something sets it.
     */
    protected ArrayList<BaseModelData> properties;
    protected boolean disabled;
    
    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the field named by the key through an unchecked cast, so a wrong expected type fails
     * only where the caller uses the result. Keys not matched here, DRIVER_INFO included, fall
     * through to the base entity.
     */
    @Override
    public <X> X get(String property) {
        if (DRIVER.equals(property)) return (X)this.driver;
        if (NAME.equals(property)) return (X)this.name;
        if (USER.equals(property)) return (X)this.username;
        if (PASSWROD.equals(property)) return (X)this.password;
        if (URL.equals(property)) return (X)this.url;
        if (PROPERTIES.equals(property)) return (X)this.properties;
        if (FIELD_LAST_UPDATED.equals(property)) return (X)this.updated;
        if (DISABLED.equals(property)) return (X)Boolean.valueOf(disabled);
        return super.get(property);
    }
    
    /**
     * Returns the previous value. Only the string fields, the property list and DISABLED are handled
     * here. Other keys, including FIELD_LAST_UPDATED, go to the base entity. A value of the
     * wrong type throws ClassCastException.
     */
    @Override
    public <X> X set(String property, X value) {
        Object old;
        if (DRIVER.equals(property)) {
            old = this.driver;
            this.driver = (String)value;
        } else
        if (NAME.equals(property))  {
            old = this.name;
            this.name = (String)value;
        } else
        if (USER.equals(property)) {
            old = this.username;
            this.username = (String)value;
        } else
        if (PASSWROD.equals(property)) {
            old = this.password;
            this.password = (String)value;
        } else
        if (URL.equals(property)) {
            old = this.url;
            this.url = (String)value;
        } else
        if (PROPERTIES.equals(property)) {
            old = this.properties;
            this.properties = (ArrayList)value;
        } else
        if (DISABLED.equals(property)) {
            old = Boolean.valueOf(this.disabled);
            // A null value sets false instead of failing on unboxing.
            this.disabled = value != null && (Boolean)value;
        } else
            return super.set(property, value);

        return (X) old;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Copies the base state first, then every connection field from model, which must be a
     * UIConnectionInfo or the cast throws. The property list is assigned by reference, not copied,
     * so later edits made through either object show in both.
     */
    @Override
    public void refreshTo( UIBaseEntity model ) {
        super.refreshTo(model);
        UIConnectionInfo info = (UIConnectionInfo)model;
        this.name = info.name;
        this.driver = info.driver;
        this.username = info.username;
        this.password = info.password;
        this.url = info.url;
        this.properties = info.properties;
        this.disabled = info.disabled;
    }
    /**
     * Adds NAME and DRIVER_INFO to the names from the base class, which must return a modifiable
     * collection. The other keys that get handles are not added to this list.
     */
    @Override
    public Collection<String> getPropertyNames() {
        Collection<String> list = super.getPropertyNames();
        list.add(NAME);
        list.add(DRIVER_INFO);
        return list;
    }

    @Override
    public void setId(Long id) { 
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ArrayList<BaseModelData> getPropertyList() {
        return properties;
    }

    public void setPropertyList(ArrayList<BaseModelData> properties) {
        this.properties = properties;
    }
    /**
     * Returns the base map unchanged; unlike getPropertyNames, no connection fields are added, so
     * those fields can be read by key only through get.
     */
    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = super.getProperties();
        return properties;
    }

    public String getRpcId() {
        return RPC_ID;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
    
}
