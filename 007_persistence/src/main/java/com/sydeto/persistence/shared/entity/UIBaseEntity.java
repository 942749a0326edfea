/*
 * Base entity exposing a Long id and a last-updated Date through the GXT ModelData property
 * interface, under the names entity-id and entity-updated. Reads by name work for both, but the
 * property map and the name list contain only entity-updated, and set and remove store nothing.
 * Equality and hashing follow the id.
 */
package com.sydeto.persistence.shared.entity;

import com.extjs.gxt.ui.client.core.FastMap;
import com.extjs.gxt.ui.client.data.ModelData;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public abstract class UIBaseEntity implements ModelData, IsSerializable {

    public static final String ID = "entity-id";
    public static final String UPDATED="entity-updated";
    
    protected Long    id;
    protected Date    updated;
    
    
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    public <X> X get(String property) {
        if (ID.equals(property))
            return (X) id;
        if (UPDATED.equals(property))
            return (X) updated;
        return null;
    }

    public Map<String, Object> getProperties() {
        FastMap<Object> map = new FastMap<Object>();
        map.put(UPDATED, updated);
        return map;
    }

    public Collection<String> getPropertyNames() {
        List<String> names = new ArrayList<String>();
        names.add(UPDATED);
        return names;
    }

    public <X> X remove(String property) {
        return null;
    }

    public <X> X set(String property, X value) {
        // Returns null and stores nothing, so setting either base name by property has no effect.
        return null;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
    
    public void refreshTo(UIBaseEntity model) {
        // The class check runs only when assertions are enabled.
        assert this.getClass()==model.getClass();
        this.id = model.id;
        this.updated = model.updated;
    }
    
    @Override
    public String toString() {
        String str = this.getClass().getName();
        // Keeps the simple class name, so an instance of a.b.Person with id 5 prints as Person:5.
        return str.substring(str.lastIndexOf(".")+1) +":"+id;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass()!=this.getClass())
            return false;
        if (obj == this)
            return true;
        
        // Two distinct instances with null ids are never equal, and hashCode falls back to
        // identity hashing for them.
        return (id != null && id.equals(((UIBaseEntity) obj).getId()));
    }
    
    @Override
    public int hashCode() {
        return (id != null) ? id.hashCode() : super.hashCode();
    }
}
