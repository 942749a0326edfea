/*
 * JPA entity holding how one custom field is shown in one editor: width, flags, position and
 * column span. A row with a user belongs to that user, and a row without one is the project
 * default. The named queries fetch either kind for a project in index order, optionally narrowed
 * to one editor and field class.
 */
package com.sydeto.dbmaster.custom;

import com.sydeto.dbmaster.core.User;
import com.sydeto.persistence.BaseEntity;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * Field access makes the provider read and write the fields directly, so the getters and setters
 * are not part of the mapping. The unique constraint allows one row per user, field config and
 * editor.
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames={"user_id", "config_id", "editorId"}),name="customfield_config_display")
@Access(AccessType.FIELD)
@NamedQueries({
    // The find and find-default queries differ only in matching a given user versus rows with no
    // user; projectId is reached through the field config's project.
    @NamedQuery(name = DisplayCustomFieldConfig.QUERY_DISPLAY_FIND, 
            query = "select d from DisplayCustomFieldConfig d where d.user.id=:userId and d.config.project.id=:projectId order by d.index"),
    @NamedQuery(name = DisplayCustomFieldConfig.QUERY_DISPLAY_FIND_DEFAULT, 
            query = "select d from DisplayCustomFieldConfig d where d.user.id is null and d.config.project.id=:projectId order by d.index"),
    @NamedQuery(name = DisplayCustomFieldConfig.QUERY_DISPLAY_FIND_BY_EDITOR_CLASS, 
            query = "select d from DisplayCustomFieldConfig d where d.user.id=:userId and d.config.project.id=:projectId and d.editorId=:editorId and lower(d.config.clazz)=:clazz order by d.index"),
    @NamedQuery(name = DisplayCustomFieldConfig.QUERY_DISPLAY_FIND_DEFAUL_BY_EDITOR_CLASS, 
            query = "select d from DisplayCustomFieldConfig d where d.user.id is null and d.config.project.id=:projectId and d.editorId=:editorId and lower(d.config.clazz)=:clazz order by d.index"),
})
public class DisplayCustomFieldConfig extends BaseEntity {
    public static final String QUERY_DISPLAY_FIND_DEFAUL_BY_EDITOR_CLASS = "DisplayCustomFieldConfig.findDefaulByEditorClass";
    public static final String QUERY_DISPLAY_FIND_BY_EDITOR_CLASS = "DisplayCustomFieldConfig.findByEditorClass";
    public static final String QUERY_DISPLAY_FIND_DEFAULT = "DisplayCustomFieldConfig.findDefault";
    public static final String QUERY_DISPLAY_FIND = "DisplayCustomFieldConfig.find";
    
    
    // Required and loaded lazily, so outside an open session it may be an uninitialized proxy.
    // Deleting the field config makes the database delete these rows.
    @ManyToOne(optional = false, fetch=FetchType.LAZY)
    @OnDelete(action=OnDeleteAction.CASCADE )
    @JoinColumn(name = "config_id")
    CustomFieldConfig config;
    
    // Null marks a project default row; deleting the user makes the database delete that user's
    // rows.
    @ManyToOne (fetch=FetchType.LAZY)
    @OnDelete(action=OnDeleteAction.CASCADE)
    @JoinColumn(name = "user_id")
    User user;
    
    // Part of the uniqueness key, so one user can keep different settings for each editor.
    @Column(name = "editorId", nullable = false, length = 255)
    String editorId;
    
    // Nullable, unlike the primitive settings below, which are false or 0 when unset.
    @Column(name = "width")
    Integer width;
    
    @Column(name = "fixed")
    boolean fixed;
    
    @Column(name = "sortable")
    boolean sortable;
    
    @Column(name = "show")
    boolean show;
    
    @Column(name = "editable")
    boolean editable;
    
    // Sort key for every named query, stored in column indx.
    @Column(name = "indx")
    int index;
    
    // A new entity starts at 0, which fails @Min(1) whenever bean validation runs, so this must be
    // set to a value from 1 to 5.
    @Column(name = "col_span")
    @Min(1) @Max(5)
    byte colSpan;

    public CustomFieldConfig getConfig() {
        return config;
    }

    public void setConfig(CustomFieldConfig config) {
        this.config = config;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getEditorId() {
        return editorId;
    }

    public void setEditorId(String editorId) {
        this.editorId = editorId;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public byte getColSpan() {
        return colSpan;
    }

    public void setColSpan(byte colSpan) {
        this.colSpan = colSpan;
    }
}
