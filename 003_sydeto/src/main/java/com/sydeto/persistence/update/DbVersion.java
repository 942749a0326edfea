/*
 * Maps one row of the CORE_VERSION table, recording that a named component reached a given major,
 * minor and revision number. The unique constraint allows each such combination only once. Every
 * column except the id is written on insert and never updated, and the creation time is stamped
 * just before persist.
 */
package com.sydeto.persistence.update;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

@Entity
@Access(AccessType.FIELD)
@Table(name = "CORE_VERSION", uniqueConstraints = {@UniqueConstraint(columnNames = {"NAME", "MAJORVERSION", "MINORVERSION", "REVISION"})})
@NamedQueries({
        // Loads every recorded version row, with no filter or ordering.
        @NamedQuery(name = DbVersion.QUERY_DB_VERSION_ALL, query = "from DbVersion d")
})
public class DbVersion {

    public final static String QUERY_DB_VERSION_ALL         = "DbVersion.findAll"; 

    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    long id;

    @Column(name="name", nullable = false, length=64, updatable=false)
    String name;

    @Column(name = "majorVersion", updatable=false)
    int majorVersion;

    @Column(name = "minorVersion", updatable=false)
    int minorVersion;

    @Column(name="revision", updatable=false)
    int revision;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="created", updatable=false, nullable=false)
    Date created;

    // Runs as a JPA callback before the insert, so callers never set the creation time themselves;
    // the column is not nullable and this fills it.
    @PrePersist
    private void pesist() {
        created = new Date();
    }

    public DbVersion() {}

    public DbVersion(String name, int majorVersion, int minorVersion, int revision) {
        this.name = name;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.revision     = revision;
    }

    // Joins the name and the three numbers, e.g. name core with 1, 2 and 3 gives core~1.2.3.
    public String getVersion() {
        return name+"~"+majorVersion+"."+minorVersion+"."+revision;
    }

}
