/*
 * Maps one custom field definition to a row of customfield_config. The project and user references
 * set its scope, and the other columns hold its value rules: type, format, pattern, bounds, flags
 * and the select values. The named queries read definitions by scope: global templates of a
 * domain, all of a project, a project's fields plus one user's personal ones, the key field of a
 * class, or one field by project, class and name. When a referenced project, user or object type
 * row is deleted, the database deletes these rows too, without going through JPA. The select
 * values live in their own table, ordered by indx and loaded with the definition.
 */
package com.sydeto.dbmaster.custom;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.persistence.BaseEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * Definition of a custom field of a class of objects (clazz: an entity discriminator or a custom
 * object type name). Without project and user it is a global template for the projects of type
 * domain; with a project it belongs to that project, and with a user too it is that user's
 * personal field.
 */
@Entity
@Table(name = "customfield_config", uniqueConstraints = @UniqueConstraint(columnNames = {"project_id", "clazz", "name"}))
@Access(AccessType.FIELD)
@NamedQueries({
    // findKeyField binds :customObjectType to the clazz column, so it takes the type's name
    // string, not a CustomObjectTypeEntity. getPersonalProjectCustomConfig uses a left join so
    // that project fields with no user are kept while other users' personal fields are dropped.
    // The unique key (project, clazz, name) has no user column, so a personal field cannot reuse
    // the name of a project field of the same class, or of another user's personal field.
    @NamedQuery(name = "CustomFieldConfig.findKeyField", query = "select c from CustomFieldConfig c"
            + " where c.clazz = :customObjectType and c.project = :project and c.key = true"),
    @NamedQuery(name = "CustomFieldConfig.getGlobalCustomConfig", query = "select c from CustomFieldConfig c"
            + " where c.project is null and c.user is null and c.domain = :domain order by c.id"),
    @NamedQuery(name = "CustomFieldConfig.findAllForProject", query = "select c from CustomFieldConfig c"
            + " where c.project.id = :projectId order by c.id"),
    @NamedQuery(name = "CustomFieldConfig.getPersonalProjectCustomConfig", query = "select c from CustomFieldConfig c"
            + " left join c.user u where c.project.id = :projectId and (u is null or u.id = :userId) order by c.id"),
    @NamedQuery(name = "CustomFieldConfig.findByProjectClazzName", query = "select c from CustomFieldConfig c"
            + " where c.project.id = :projectId and c.clazz = :clazz and c.name = :name"),
})
public class CustomFieldConfig extends BaseEntity {

    private static final long serialVersionUID = -7419262283405040465L;

    // Stored by constant name, so renaming a constant leaves old rows unreadable, while reordering
    // the constants is harmless.
    public static enum Type {
        STRING, INTEGER, FLOAT, DATE, BOOLEAN, TEXT, HTML, FILE_REF
    }

    // The database cascade removes these rows when the project row goes, so entities already
    // loaded in memory are not told of it.
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "project_id")
    Project project;

    // getPersonalProjectCustomConfig returns rows whose user is this user or is null.
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "user_id")
    User user;

    // Deleting the object type deletes its field definitions in the database. findByProjectWithKey
    // joins on this reference while findKeyField matches clazz, so the two should name the same
    // type for the key lookups to agree.
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "object_type_id")
    CustomObjectTypeEntity customObjectType;

    // Part of the unique key together with project and name.
    @Column(name = "clazz", nullable = false, length = 255)
    String clazz;

    @Column(name = "name", nullable = false, length = 255)
    String name;

    // getGlobalCustomConfig picks the global templates (no project, no user) whose domain equals
    // its parameter.
    @Column(name = "domain_name", length = 64)
    String domain;

    @Column(name = "description", length = 4000)
    String description;

    @Enumerated(EnumType.STRING)
    @Column(name = "field_type", nullable = false, length = 32)
    Type type;

    @Column(name = "field_format", length = 255)
    String format;

    @Column(name = "regexp_value", length = 1024)
    String regexp;

    @Column(name = "suggestion", length = 255)
    String suggestion;

    // Boxed, so a missing bound is stored as null, unlike the primitive flags below, which read
    // false when unset.
    @Column(name = "max_decimal")
    Long maxDecimal;

    @Column(name = "min_decimal")
    Long minDecimal;

    // findKeyField and findByProjectWithKey select on this flag being true.
    @Column(name = "is_key")
    boolean key;

    @Column(name = "is_readonly")
    boolean readonly;

    @Column(name = "is_required")
    boolean required;

    @Column(name = "is_system")
    boolean system;

    // The values offered for a select field, in order.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "customfield_config_values", joinColumns = @JoinColumn(name = "config_id"))
    @OrderColumn(name = "indx")
    @Column(name = "text_value", length = 1024)
    List<String> textValues = new ArrayList<>();

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public CustomObjectTypeEntity getCustomObjectType() {
        return customObjectType;
    }

    public void setCustomObjectType(CustomObjectTypeEntity customObjectType) {
        this.customObjectType = customObjectType;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public Long getMaxDecimal() {
        return maxDecimal;
    }

    public void setMaxDecimal(Long maxDecimal) {
        this.maxDecimal = maxDecimal;
    }

    public Long getMinDecimal() {
        return minDecimal;
    }

    public void setMinDecimal(Long minDecimal) {
        this.minDecimal = minDecimal;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    /**
     * Never null: a null set earlier reads as an empty list.
     */
    public List<String> getTextValues() {
        // The list returned is the entity's own, so adding to it or removing from it changes the
        // stored select values.
        if (textValues == null) {
            textValues = new ArrayList<>();
        }
        return textValues;
    }

    // Keeps the given list itself, with no copy, so later changes to that list show in the entity.
    public void setTextValues(List<String> textValues) {
        this.textValues = textValues;
    }
}
