/*
 * Maps db_connection, a named connection owned by a project, with driver properties in the ordered
 * child table db_connection_property and further data as custom fields. The password is held as
 * plain text in a transient field. It reaches its column only through the encrypted-password
 * accessors, which the persistence provider calls, and both of those run crypt with the injected
 * key. The named queries find a connection by project and name or by full name, count and list
 * enabled connections, and page through the full list across all projects.
 */
package com.sydeto.service.connection.model;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.persistence.custom.CustomFieldDiscriminator;
import com.sydeto.persistence.custom.CustomFieldValue;
import com.sydeto.persistence.custom.FetchAllObjectIdByProjectSql;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CollectionTable;
import javax.persistence.ConstraintMode;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Where;

/**
 * A connection to a database server of a project: driver id (from drivers.ini), URL, user,
 * password and driver properties. The password is stored encrypted with the key bound under
 * ENCRYPT_KEY. Outside its project a connection is named "project.connection".
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "db_connection", uniqueConstraints = @UniqueConstraint(columnNames = {"project_id", "name"}))
@CustomFieldDiscriminator("Connection")
@FetchAllObjectIdByProjectSql("SELECT x_c.id FROM db_connection x_c WHERE x_c.project_id=:projectId")
@NamedQueries({
    // The table's unique constraint keeps names unique within a project, so this query returns at
    // most one row. The full name joins project name and connection name with a dot: project
    // 'sales' with connection 'crm' matches 'sales.crm'.
    @NamedQuery(name = DatabaseConnection.QUERY_FIND,
            query = "select c from DatabaseConnection c where c.project.id=:projectId and c.name=:name"),
    @NamedQuery(name = DatabaseConnection.QUERY_FIND_BY_FULL_NAME,
            query = "select c from DatabaseConnection c where concat(c.project.name, '.', c.name)=:name"),
    @NamedQuery(name = DatabaseConnection.QUERY_FIND_ALL_ENABLED_COUNT,
            query = "select count(c) from DatabaseConnection c where c.disabled=false"),
    @NamedQuery(name = DatabaseConnection.QUERY_FIND_ALL_ENABLED_BY_PROJECT,
            query = "select c from DatabaseConnection c where c.project.id=:projectId and c.disabled=false order by c.name"),
    // The full list spans all projects, ordered by full name; a null filter matches everything.
    @NamedQuery(name = DatabaseConnection.QUERY_FIND_FULL_LIST,
            query = "select c from DatabaseConnection c join c.project p "
                    + "where upper(concat(p.name, '.', c.name)) like upper(coalesce(:filter, '%')) "
                    + "order by concat(p.name, '.', c.name)"),
    @NamedQuery(name = DatabaseConnection.QUERY_FIND_FULL_LIST_COUNT,
            query = "select count(c) from DatabaseConnection c join c.project p "
                    + "where upper(concat(p.name, '.', c.name)) like upper(coalesce(:filter, '%'))"),
    // The number of connections before the given full name in the full list.
    @NamedQuery(name = DatabaseConnection.QUERY_FIND_ALL_PAGE_COUNT,
            query = "select count(c) from DatabaseConnection c join c.project p where concat(p.name, '.', c.name)<:query")
})
public class DatabaseConnection extends BaseCustomEntity {

    private static final long serialVersionUID = 1L;

    public static final String QUERY_FIND = "Connection.find";
    public static final String QUERY_FIND_BY_FULL_NAME = "Connection.findByFullName";
    public static final String QUERY_FIND_ALL_ENABLED_COUNT = "Connection.findAllEnabledCount";
    public static final String QUERY_FIND_ALL_ENABLED_BY_PROJECT = "Connection.findAllEnabledByProject";
    public static final String QUERY_FIND_FULL_LIST = "Connection.findFullList";
    public static final String QUERY_FIND_FULL_LIST_COUNT = "Connection.findFullListCount";
    // For QUERY_FIND_ALL_PAGE_COUNT with full names 'a.x', 'b.y' and 'c.z', binding query='b.y'
    // counts 1, the zero-based position of 'b.y' in the full list. That list is ordered by the
    // same concatenation, but this count takes no filter.
    public static final String QUERY_FIND_ALL_PAGE_COUNT = "Connection.findAllPageCount";

    // Set by Guice static injection from the named binding and null until that has run. crypt
    // throws while it is null, so saving or loading a connection with a non-null password fails
    // before then.
    @Inject
    @Named("com.sydeto.service.connection.model.DatabaseConnection.ENCRYPT_KEY")
    static String encryptKey;

    /**
     * A driver property of the connection.
     */
    @Embeddable
    public static class PropertyInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        @Column(name = "prop_key", length = 255)
        String key;

        @Column(name = "prop_value", length = 4000)
        String value;

        @Column(name = "description", length = 4000)
        String description;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    // Required and lazy. Deleting the project deletes its connections through the cascading
    // foreign key. The full-name queries join it to read the project name.
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "project_id")
    Project project;

    // Unique only together with project_id. The same name may occur in other projects, and the
    // full name tells them apart.
    @Column(name = "name", nullable = false, length = 255)
    String name;

    @Column(name = "driver", length = 255)
    String driver;

    @Column(name = "url", length = 4000)
    String url;

    @Column(name = "username", length = 255)
    String username;

    // Never mapped itself; the password column is written from getEncryptedPassword and read back
    // through setEncryptedPassword.
    @Transient
    String password;

    @Column(name = "disabled")
    boolean disabled;

    // Rows go to db_connection_property under connection_id. COLLECTION_INDEX keeps the order of
    // the array given to setProperties.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "db_connection_property", joinColumns = @JoinColumn(name = "connection_id"))
    @OrderColumn(name = "COLLECTION_INDEX")
    List<PropertyInfo> properties = new ArrayList<>();

    // Custom fields under ENTITY_TYPE 'Connection', the same text as the discriminator. No foreign
    // key is declared because the table is shared.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CUSTOMFIELD_VALUE", joinColumns = @JoinColumn(name = "ENTITY_ID"),
            foreignKey = @javax.persistence.ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @MapKeyColumn(name = "FIELD_NAME")
    @Where(clause = "ENTITY_TYPE='Connection'")
    Map<String, CustomFieldValue> map = new HashMap<>();

    @Override
    protected Map<String, CustomFieldValue> getMap() {
        return map;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The driver id, a section of drivers.ini, e.g. "sqlserver".
     */
    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * The driver properties, or null when there are none.
     */
    public PropertyInfo[] getProperties() {
        // Copies the list into a new array, so changing the returned array leaves the entity's
        // list alone; the PropertyInfo elements themselves are shared.
        return properties.isEmpty() ? null : properties.toArray(new PropertyInfo[properties.size()]);
    }

    public void setProperties(PropertyInfo[] properties) {
        // The list is cleared and refilled in place, so null and an empty array both leave no
        // properties.
        this.properties.clear();
        if (properties != null) {
            this.properties.addAll(Arrays.asList(properties));
        }
    }

    /**
     * Makes the connection a new one, to be persisted under a new id.
     */
    public void resetId() {
        // Only the id changes; project, name and the rest stay. Persisting the copy in the same
        // project therefore needs a new name to pass the unique (project_id, name) constraint.
        id = 0;
    }

    // Field access is the default here, so this getter is switched to property access to map the
    // password column. The provider reads it when writing, which encrypts the current plain text,
    // and Base64 turns the cipher bytes into text. Padding rounds up to 16-byte blocks: a 5-byte
    // password becomes 16 bytes, or 24 Base64 characters. The 1024-character column holds at most
    // 768 cipher bytes, which fits a password of up to 767 UTF-8 bytes.
    @Access(AccessType.PROPERTY)
    @Column(name = "password", length = 1024)
    protected String getEncryptedPassword() {
        return password == null ? null : Base64.getEncoder().encodeToString(
                crypt(Cipher.ENCRYPT_MODE, password.getBytes(StandardCharsets.UTF_8)));
    }

    // The provider calls this when loading; null stays null. Otherwise the column text is
    // Base64-decoded, decrypted and read as UTF-8. Text that is not valid Base64 makes the decoder
    // throw IllegalArgumentException before crypt runs.
    protected void setEncryptedPassword(String encrypted) {
        password = encrypted == null ? null
                : new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    /**
     * AES with a key made from the SHA-256 hash of the ENCRYPT_KEY text.
     */
    private static byte[] crypt(int mode, byte[] data) {
        if (encryptKey == null) {
            throw new IllegalStateException("ENCRYPT_KEY is not bound");
        }
        try {
            // The SHA-256 digest is 32 bytes, and keeping the first 16 gives an AES-128 key. The
            // same ENCRYPT_KEY text always yields the same key, so stored passwords can be read
            // back only with that same text.
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(encryptKey.getBytes(StandardCharsets.UTF_8)), 16);
            // A new Cipher is made on each call. ECB with PKCS5 padding takes no IV, so the stored
            // text alone is enough to decrypt.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // A wrong key or damaged text shows up on decryption as a GeneralSecurityException,
            // such as a padding error. It is rethrown unchecked, with a message naming the
            // direction.
            throw new IllegalStateException("Cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt")
                    + " the password", e);
        }
    }
}
