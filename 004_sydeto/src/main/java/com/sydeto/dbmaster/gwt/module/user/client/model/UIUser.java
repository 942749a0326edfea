/*
 * Client-side user model that exposes its fields two ways: through typed getters and setters, and
 * through a string-keyed property API (get, set, getProperties, getPropertyNames). Keys it does
 * not know fall back to UIBaseEntity. It doubles as a dispatch Result and as its own
 * UISecurityContext. UserConvertor fills it from the server User, always clearing password and
 * reducing password and key to the hasPassword and hasApiKey flags. As a result, password only
 * ever carries a new plain value typed on the client, which UserBackendService hashes before
 * storing.
 */
package com.sydeto.dbmaster.gwt.module.user.client.model;

import com.sydeto.dbmaster.gwt.security.UISecurityContext;
import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.persistence.shared.entity.UIBaseEntity;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class UIUser extends UIBaseEntity implements Result, UISecurityContext {
    /**
     * Property keys matched by get and set. The key for createProject is "allow-create-project",
     * not the field name.
     */
    public static final String USER_NAME = "userName";
    public static final String ALLOW_CREATE_PROJECT = "allow-create-project";
    public static final String DISPLAY_NAME = "displayName";
    public static final String ADMIN = "admin";
    public static final String DISABLED = "disabled";

    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String EMAIL = "email";

    /**
     * Readable through get but not handled by set, so a set with this key falls through to
     * UIBaseEntity.set.
     */
    public static final String HAS_API_KEY = "hasApiKey";


    private String userName;
    private boolean createProject;
    private boolean disabled;
    private boolean admin;

    /**
     * Filled by UserConvertor from whether the stored password or key is non-empty, so the client
     * knows they exist without holding them.
     */
    private boolean hasPassword;
    private boolean hasApiKey;

    private String password;
    /**
     * Only UserApiKeyActionHandler fills this; UserConvertor never sets it.
     */
    private String apiKey;
    private String firstName;
    private String lastName;
    private String email;
    private Date lastLogin;

    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        // Keys are compared in order with equals, so a null property matches none and goes to
        // super.get, as do id and the other base properties.
        if (USER_NAME.equals(property)) {
            return (X) userName;
        } else if (ALLOW_CREATE_PROJECT.equals(property)) {
            // Derived, not stored: admin=true with createProject=false reads TRUE. set on this key
            // writes only createProject, so an admin still reads TRUE after setting false.
            return (X) Boolean.valueOf(createProject||admin);
        } else if (ADMIN.equals(property)) {
            return (X) Boolean.valueOf(admin);
        } else if (DISABLED.equals(property)) {
            return (X) Boolean.valueOf(disabled);
        } else if (PASSWORD.equals(property)) {
            return (X) password;
        } else if (HAS_API_KEY.equals(property)) {
            return (X) Boolean.valueOf(hasApiKey);
        } else if (EMAIL.equals(property)) {
            return (X) email;
        } else if (FIRST_NAME.equals(property)) {
            return (X) firstName;
        } else if (LAST_NAME.equals(property)) {
            return (X) lastName;
        } else if (DISPLAY_NAME.equals(property)) {
            // Computed on each call through getDisplayName; there is no backing field.
            return (X) getDisplayName();
        } else if (LAST_LOGIN.equals(property)) {
            return (X) lastLogin;
        } else {
            return super.get(property);
        }
    }

    @Override
    public Map<String, Object> getProperties() {
        // Adds four entries to the map returned by super; the key for createProject holds the raw
        // flag, not the admin-derived value that get returns.
        Map<String, Object> map=super.getProperties();
        map.put("userName",userName);
        map.put("allow-create-project",createProject);
        map.put("disabled",disabled);
        map.put("admin",admin);
        return map;
    }

    @Override
    public Collection<String> getPropertyNames() {
        // Lists displayName as a name even though getProperties puts no value for it.
        Collection<String> list=super.getPropertyNames();
        list.add("userName");
        list.add("allow-create-project");
        list.add("disabled");
        list.add("admin");
        list.add("displayName");
        return list;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <X> X set(String property, X value) {
        // Values are cast directly: a null for a boolean key throws NullPointerException on
        // unboxing, and a value of the wrong type throws ClassCastException.
        if (ALLOW_CREATE_PROJECT.equals(property)) {
            createProject = (Boolean) value;
        } else if (ADMIN.equals(property)) {
            admin = (Boolean) value;
        } else if (DISABLED.equals(property)) {
            disabled = (Boolean) value;
        } else if (PASSWORD.equals(property)) {
            password = (String) value;
        } else if (EMAIL.equals(property)) {
            email = (String) value;
        } else if (FIRST_NAME.equals(property)) {
            firstName = (String) value;
        } else if (LAST_NAME.equals(property)) {
            lastName = (String) value;
        } else {
            // USER_NAME, DISPLAY_NAME, HAS_API_KEY and LAST_LOGIN are not handled above and reach
            // UIBaseEntity.set.
            return super.set(property, value);
        }
        // Handled keys return null, not the previous value.
        return null;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isCreateProject() {
        return createProject;
    }

    public void setCreateProject(boolean createProject) {
        this.createProject = createProject;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getCreateProject() {
        return createProject;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Example: firstName "Ann", lastName null gives "Ann " with a trailing space. Both null leaves
     * "", so userName is returned, which may itself be null.
     */
    public String getDisplayName(){
        String name = "";
        if (firstName!=null)     {
            name = firstName + " ";
        }
        if (lastName != null) {
            name = name + lastName;
        }
        if (name.isEmpty()) {
            name = userName;
        }
        return name;
    }

    @Override
    public void refreshTo(UIBaseEntity model) {
        super.refreshTo(model);
        UIUser newModel = (UIUser)model;
        this.userName=newModel.userName;
        this.createProject=newModel.createProject;
        this.disabled=newModel.disabled;
        this.admin=newModel.admin;
        this.hasPassword=newModel.hasPassword;
        this.password=newModel.password;
        this.hasApiKey=newModel.hasApiKey;
        this.firstName=newModel.firstName;
        this.lastName=newModel.lastName;
        this.email=newModel.email;
     }

    public boolean hasPassword() {
        return hasPassword;
    }

    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash; booleans contribute 1231 for true and 1237 for false, and
        // null strings contribute 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + (admin ? 1231 : 1237);
        result = prime * result + (createProject ? 1231 : 1237);
        result = prime * result + (disabled ? 1231 : 1237);
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
        result = prime * result + (hasPassword ? 1231 : 1237);
        result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        result = prime * result + ((userName == null) ? 0 : userName.hashCode());
        result = prime * result + (hasApiKey ? 1231 : 1237);
        return result;
    }

    @Override
    public UIUser getUser() {
        return this;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    public boolean hasApiKey() {
        return hasApiKey;
    }

    public void setHasApiKey(boolean hasApiKey) {
        this.hasApiKey = hasApiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Compile-time constants, so get and set can reference them above their declaration.
     */
    public static final String LAST_LOGIN = "lastLogin";
    public static final String PASSWORD = "password";
}
