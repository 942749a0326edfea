/*
 * JPA entity for a project in table project, with a required unique name, a description of up to
 * 4000 characters and an optional type.
 */
package com.sydeto.dbmaster.core;

import com.sydeto.persistence.BaseEntity;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A project groups the inventory, models and tools of a team. type names the kind of project;
 * global custom field templates apply by it.
 */
@Entity
@Table(name = "project")
@Access(AccessType.FIELD)
@NamedQueries({
    // Returns at most one project, since the name column is unique.
    @NamedQuery(name = "Project.findByName", query = "select p from Project p where p.name = :name"),
})
public class Project extends BaseEntity {

    private static final long serialVersionUID = 1905813064186347209L;

    @Column(name = "name", nullable = false, unique = true, length = 255)
    String name;

    @Column(name = "description", length = 4000)
    String description;

    // The type field maps to column project_type, up to 64 characters, and is null when no type is
    // set.
    @Column(name = "project_type", length = 64)
    String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
