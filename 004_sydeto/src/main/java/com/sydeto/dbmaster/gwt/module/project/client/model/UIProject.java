/*
 * Client-side project model that holds a name, a description and the current user's roles. Name
 * and description are readable through getters and through the string-keyed get(), and they are
 * appended to the base entity's property names. The roles are reachable only through their own
 * getter and setter.
 */
package com.sydeto.dbmaster.gwt.module.project.client.model;

import com.sydeto.dbmaster.gwt.module.permission.client.model.UIPermission.UIRole;
import com.sydeto.persistence.shared.entity.UIBaseEntity;

import java.util.Collection;

public class UIProject extends UIBaseEntity {

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";

    protected String name;
    protected String description;
    protected UIRole[] roles;

    public UIProject () {
        super();
    }

    public String getDescription () {
        return description;
    }

    public void setDescription (String description) {
        this.description = description;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        // Keys are matched against the NAME and DESCRIPTION constants, and any other key falls
        // through to the superclass.
        if (NAME.equals(property)) {
            return (X) name;
        }
        if (DESCRIPTION.equals(property)) {
            return (X) description;
        }
        return super.get(property);
    }

    @Override
    public Collection<String> getPropertyNames() {
        // The two names are added to whatever collection the superclass returns, so that
        // collection has to accept additions.
        Collection<String> list = super.getPropertyNames();
        list.add(DESCRIPTION);
        list.add(NAME);
        return list;
    }

    public UIRole[] getRoles() {
        return roles;
    }

    public void setRoles(UIRole[] roles) {
        this.roles = roles;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
