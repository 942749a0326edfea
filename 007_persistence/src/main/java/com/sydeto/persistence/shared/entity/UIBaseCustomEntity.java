/*
 * Extends the base entity with free-form custom properties held in a lazily created PrimitiveMap.
 * Property names starting with custom- are routed to that map with the prefix stripped, while
 * other names fall through to the base entity. The custom map can also be read and written
 * directly by bare key, or as a whole map.
 */
package com.sydeto.persistence.shared.entity;

import com.sydeto.persistence.shared.entity.util.PrimitiveMap;

import java.util.Map;

public abstract class UIBaseCustomEntity extends UIBaseEntity implements ICustomEntity {

    
    public static final String CUSTOM_PREFIX="custom-";
    
    private PrimitiveMap custom;
    
    @SuppressWarnings("unchecked")
    public <X> X get(String property) {
        // For example, get("custom-color") looks up key color; with no map yet it returns null.
        if (property!=null && property.startsWith(CUSTOM_PREFIX)){
            return (X) ( custom!=null ? custom.get(property.substring(CUSTOM_PREFIX.length())) : null);
        } else {
            return super.get(property);
        }
    }

    @Override
    public <X> X set(String property, X value) {
        if (property.startsWith(CUSTOM_PREFIX)){
            if (custom==null){
                // Setting a null value when no map exists returns early, so no empty map is
                // created.
                if (value==null){
                    return null;
                }
                custom = new PrimitiveMap();
            }
            return (X) custom.put(property.substring(CUSTOM_PREFIX.length()), value);
        } else {
            return super.set(property, value);
        }
    }
    
    @Override
    public <X> X remove(String property) {
        if (property.startsWith(CUSTOM_PREFIX)){
            return (X) ( custom!=null ? custom.remove(property.substring(CUSTOM_PREFIX.length())) : null);
        } else {
            return super.remove(property);
        }
    }
    
    public <X> void  setCustomData(String key, X value) {
        if (custom==null){
            custom = new PrimitiveMap();
        }
        // Unlike set, this creates the map even for a null value.
        custom.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <X> X  getCustomData(String key, X defaultValue) {
        X val = null;
        if (custom!=null){
            val = (X) custom.get(key);
        }
        // A stored null is treated like a missing key and yields the default.
        return (val == null) ? defaultValue : val;
    }
    
    public <X> X getCustomData(String key) {
        return getCustomData(key,null);
    }
    
    public Map<String, Object> getCustomMap() {
        if (custom == null || custom.size() == 0) {
            // Empty and absent maps both give null; otherwise the live map is returned, so edits
            // made through it change this entity.
            return null;
        } else {
            return custom;
        }
    }
    
    public void addCustomMap(Map<String, Object> customs) {
        if (customs!=null && customs.size()>0) {
            if (custom == null) {
                custom = new PrimitiveMap(customs);
            } else {
                custom.putAll(customs);
            }
        }
    }
    
    public void setCustomMap(Map<String, Object> customs) {
        if (customs!=null && customs.size()>0) {
            custom = new PrimitiveMap(customs);
        } else {
            custom = null;
        }
    }

    public void refreshTo(UIBaseEntity model) {
        super.refreshTo(model);
        // Copies the reference, so after refreshing both entities share one custom map; the cast
        // fails if the model is not a UIBaseCustomEntity.
        this.custom = ((UIBaseCustomEntity)model).custom;
    }
    
    @Override 
    public String toString(){
        return super.toString()+", properties "+custom;
    }

    @Override
    public abstract String getRpcId();
    
}
