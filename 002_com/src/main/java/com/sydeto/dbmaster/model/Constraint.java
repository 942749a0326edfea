/*
 * Persists one constraint of a model object in DB_CONSTRAINT: its name, its definition text of up
 * to 4000 characters, and whether it is disabled.
 */
package com.sydeto.dbmaster.model;

import com.sydeto.persistence.BaseEntity;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * A check or other constraint of a table, with its definition as the database shows it.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "DB_CONSTRAINT")
public class Constraint extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The owner is loaded lazily, so reading it outside an open session can fail. ON DELETE
     * CASCADE removes the row when the owner row is deleted. ModelObject's constraints list maps
     * onto this field through mappedBy, so this field decides OWNER_ID when saving, and an item
     * added to that list needs its owner set here too.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "OWNER_ID")
    ModelObject owner;

    @Column(name = "name", length = 255)
    String name;

    @Column(name = "definition", length = 4000)
    String definition;

    @Column(name = "disabled")
    boolean disabled;

    public ModelObject getOwner() {
        return owner;
    }

    public void setOwner(ModelObject owner) {
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
