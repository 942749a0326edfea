/*
 * Stores one application user per row of core_user: the login, display names, credentials for
 * local, API-key and remember-me sign-in, account flags and external identity data. The named
 * queries back those sign-in paths by matching a single column, or the login and password
 * together, and they also list all users and count the users who are not disabled. The remember id
 * and the OpenID and OAuth fields have setters but no getters here.
 */
package com.sydeto.dbmaster.core;

import com.sydeto.persistence.BaseEntity;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An application user. userId is the login; password holds the hash (util.Hash), null for users
 * authenticated elsewhere (LDAP, OpenID, OAuth).
 */
@Entity
@Table(name = "core_user")
@Access(AccessType.FIELD)
@NamedQueries({
    // findByLoginPassword compares the stored value as it is, so the password parameter must
    // already be hashed the same way. Users with a null password never match, because SQL equality
    // with null is not true.
    @NamedQuery(name = "User.findAll", query = "select u from User u order by u.id"),
    @NamedQuery(name = "User.findByUserName", query = "select u from User u where u.userName = :userName"),
    @NamedQuery(name = "User.findByLoginPassword",
            query = "select u from User u where u.userId = :login and u.password = :password"),
    @NamedQuery(name = "User.findByRememberId", query = "select u from User u where u.rememberId = :rememberId"),
    @NamedQuery(name = "User.findByApiKey", query = "select u from User u where u.apiKey = :apiKey"),
    @NamedQuery(name = "User.countActiveUser", query = "select count(u) from User u where u.disabled = false"),
})
public class User extends BaseEntity {

    private static final long serialVersionUID = -3212795005935409407L;

    // The login, required and unique; it is separate from the entity's own id.
    @Column(name = "user_id", nullable = false, unique = true, length = 255)
    String userId;

    // Not unique, so findByUserName can return more than one user.
    @Column(name = "user_name", length = 255)
    String userName;

    @Column(name = "first_name", length = 255)
    String firstName;

    @Column(name = "last_name", length = 255)
    String lastName;

    @Column(name = "email", length = 255)
    String email;

    @Column(name = "password", length = 64)
    String password;

    // Unique, so findByApiKey finds at most one user for a given key.
    @Column(name = "api_key", length = 64, unique = true)
    String apiKey;

    // Not unique, and findByRememberId matches it exactly.
    @Column(name = "remember_id", length = 64)
    String rememberId;

    // TIMESTAMP keeps both the date and the time of the last login.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_login")
    Date lastLogin;

    // Primitive flag, so a newly created user starts as a non-admin.
    @Column(name = "admin")
    boolean admin;

    @Column(name = "create_project")
    boolean createProject;

    // Disabled users are left out of countActiveUser.
    @Column(name = "disabled")
    boolean disabled;

    @Column(name = "open_id_alias", length = 255)
    String openIdAlias;

    // Allows up to 1024 characters, more than the other string columns except oauth_raw.
    @Column(name = "open_id_url", length = 1024)
    String openIdUrl;

    // Up to 4000 characters of raw OAuth data.
    @Column(name = "oauth_raw", length = 4000)
    String oauthRaw;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setRememberId(String rememberId) {
        this.rememberId = rememberId;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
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

    public void setOpenIdAlias(String openIdAlias) {
        this.openIdAlias = openIdAlias;
    }

    public void setOpenIdUrl(String openIdUrl) {
        this.openIdUrl = openIdUrl;
    }

    public void setOauthRaw(String oauthRaw) {
        this.oauthRaw = oauthRaw;
    }
}
