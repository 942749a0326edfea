/*
 * Describes a database driver that connections can use: its key, display name, install hint, URL
 * format help and default property list. Only the name and the install tip are exposed by string
 * key, through get, getProperties and getPropertyNames. The key, URL help and properties can be
 * reached only through typed getters. Equality compares all five fields while the hash uses only
 * the key, so equal objects always hash alike.
 */
package com.sydeto.dbmaster.gwt.module.connection.client.model;

import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.util.Util;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class UIDriverInfo extends UIBaseEntity {

    String key;
    String name;
    String installTip;
    String urlFormatHelp;
    List<BaseModelData> driverProperties;
    
    /**
     * String keys under which get, getProperties and getPropertyNames expose name and installTip.
     */
    public static final String DRIVER_NAME = "name";
    public static final String INSTALL_TIP = "tip";
    
    public String getKey() {
        return key;
    }
    
    public void setKey(String key) {
        this.key = key;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public List<BaseModelData> getDriverProperties() {
        return driverProperties;
    }
    public void setDriverProperties(List<BaseModelData> driverProperties) {
        this.driverProperties = driverProperties;
    }
    
    /**
     * Adds name and installTip to the base map, null values included; the base class must return a
     * modifiable map.
     */
    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = super.getProperties();
        properties.put(DRIVER_NAME,name);
        properties.put(INSTALL_TIP,installTip);
        return properties;
    }
    
    @Override
    public <X> X get(String property) {
        if (DRIVER_NAME.equals(property)) return (X)this.name;
        if (INSTALL_TIP.equals(property)) return (X) this.installTip;
        return super.get(property);
    }
    
    @Override
    public Collection<String> getPropertyNames() {
        Collection<String> propertyNames = super.getPropertyNames();
        propertyNames.add(DRIVER_NAME);
        propertyNames.add(INSTALL_TIP);
        return propertyNames;
    }

    public String getInstallTip() {
        return installTip;
    }

    public void setInstallTip(String installTip) {
        this.installTip = installTip;
    }

    public String getUrlFormatHelp() {
        return urlFormatHelp;
    }
    
    public void setUrlFormatHelp(String urlFormatHelp) {
        this.urlFormatHelp = urlFormatHelp;
    }

    /**
     * model must be a UIDriverInfo or the cast throws; driverProperties is assigned by reference
     * rather than copied.
     */
    @Override
    public void refreshTo(UIBaseEntity model) {
        super.refreshTo(model);
        UIDriverInfo other = (UIDriverInfo)model;
        key = other.key;
        name = other.name;
        installTip = other.installTip;
        urlFormatHelp = other.urlFormatHelp;
        driverProperties = other.driverProperties;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
    
    /**
     * Requires the same runtime class, so a subclass instance never equals a UIDriverInfo. key,
     * name and driverProperties are compared with equals and must be non-null on this object.
     * installTip and urlFormatHelp may be null on either side.
     */
    @Override
    public boolean equals(Object obj) {
        if ( this == obj) return true;
        if ( obj==null || ! getClass().equals(obj.getClass())) return false;
        UIDriverInfo other = (UIDriverInfo)obj;
        return key.equals(other.key) && name.equals(other.name) &&
               Util.equalWithNull(installTip, other.installTip)  &&
               Util.equalWithNull(urlFormatHelp, other.urlFormatHelp) &&
               driverProperties.equals(other.driverProperties);
    }
}
