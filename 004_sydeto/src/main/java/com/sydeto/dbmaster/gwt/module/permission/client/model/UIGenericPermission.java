/*
 * Abstract client-side permission model that ties a role of enum type E to a user name, or to no
 * user at all. It routes the base entity's generic property access: get answers role and a
 * computed display name itself, set stores only the user name and role, and getProperties and
 * getPropertyNames add both extra keys to what the base class returns. Subclasses hold the role
 * through getRole and setRole.
 */
package com.sydeto.dbmaster.gwt.module.permission.client.model;

import com.sydeto.persistence.shared.entity.UIBaseEntity;

import java.util.Collection;
import java.util.Map;

public abstract class UIGenericPermission<E extends Enum<E>> extends UIBaseEntity {
    public static final String USER         = "user";
    public static final String ROLE         = "role";
    public static final String DISPLAY_NAME = "displayName";

    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";

    private String userName;

    private String lastName;

    private String firstName;

    @Override
    public final <X> X get(String property) {
        if (ROLE.equals(property)) {
            return (X) getRole();
        } else if (DISPLAY_NAME.equals(property)) {
            // With no user name the label is the fixed text "Any User"; otherwise it is first and
            // last name, each replaced by an empty string when null, then the user name, so "Ann",
            // null and "ann1" give "Ann  - ann1".
            if (userName==null) {
                return (X) "Any User";
            } else {
                return (X) ((firstName!=null?firstName:"")+" "+(lastName!=null?lastName:"")+" - "+userName);
            }
        } else {
             return super.get(property);
        }
    }

    public abstract E getRole();

    public abstract void setRole(E role);

    @Override
    public final Map<String, Object> getProperties() {
        Map<String, Object> map = super.getProperties();
        map.put(DISPLAY_NAME, getDisplayName());
        map.put(ROLE, getRole());
        return map;
    }

   @Override
   public final Collection<String> getPropertyNames() {
       Collection<String> list= super.getPropertyNames();
       list.add(DISPLAY_NAME);
       list.add(ROLE);
       return list;
   }

    @Override
    @SuppressWarnings("unchecked")
    public final <X> X set(String propertyName, X value) {
        // Only the user and role keys are stored; any other property name is ignored, and the
        // method always returns null rather than an old value.
        if (USER.equals(propertyName)) {
            userName = (String) value;
        } else if (ROLE.equals(propertyName)) {
            setRole((E) value);
        }
        return null;
    }

    @Override
    public void refreshTo(UIBaseEntity model) {
        // The name fields are copied after the base copy, and the role is left for subclasses to
        // copy; the cast throws ClassCastException when model is not a UIGenericPermission.
        super.refreshTo(model);
        UIGenericPermission<?> newModel = (UIGenericPermission<?>) model;
        userName  = newModel.userName;
        lastName  = newModel.lastName;
        firstName = newModel.firstName;
    }

    public final String getDisplayName() {
        // Reading through get keeps this value identical to the DISPLAY_NAME property.
        return (String) get(DISPLAY_NAME);
    }

    public final String getLastName() {
        return lastName;
    }

    public final void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public final String getFirstName() {
        return firstName;
    }

    public final void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public final String getUserName() {
        return userName;
    }

    public final void setUserName(String userName) {
        this.userName = userName;
    }
}
