/*
 * JPA entity that records one applied patch script, one row per patch. PatchScriptProcessor reads
 * all rows with ScriptVersion.findAll and skips any patch whose toString equals a row's
 * getVersion. Once a script has run, it persists a new row built from that PatchEntry in the same
 * transaction.
 */
package com.sydeto.deployment.script;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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

/**
 * The unique constraint rejects a second row with the same name and version triple, even when the
 * engine differs.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "SCRIPT_VERSION", uniqueConstraints = @UniqueConstraint(columnNames = {
        "NAME", "MAJOR_VERSION", "MINOR_VERSION", "REVISION" }))
@NamedQueries(value = @NamedQuery(name = "ScriptVersion.findAll", query = "from ScriptVersion d"))
public class ScriptVersion {
    public static enum ScriptEngine {
        @SuppressWarnings("unused")
        GROOVY
    };

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    long id;

    @Column(name = "name", nullable = false, length = 64, updatable = false)
    String name;

    @Column(name = "major_version", updatable = false)
    int majorVersion;

    @Column(name = "minor_version", updatable = false)
    int minorVersion;

    @Column(name = "revision", updatable = false)
    int revision;

    @Column(name = "engine", updatable = false, nullable = false)
    @Enumerated(EnumType.STRING)
    ScriptEngine engine;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(updatable = false, nullable = false)
    Date created;
    
    // Stamps the time when the row is first persisted; the column cannot be updated afterwards.
    @SuppressWarnings("unused")
    @PrePersist
    final void pesist() {
        created = new Date();
    }
    

    // No-argument constructor that JPA uses to build rows loaded from the table.
    public ScriptVersion() {
    }
    
    ScriptVersion(PatchEntry patch) {
        name = patch.getName();
        majorVersion = patch.getMajor();
        minorVersion = patch.getMinor();
        revision = patch.getRevision();
        engine = patch.getEngine();
    }

    // Uses the same format as the lookup key built in PatchScriptProcessor: name users, version
    // 1.0.2 and GROOVY give 'users~1.0.2 GROOVY'.
    public String getVersion() {
        return name + "~" + majorVersion + "." + minorVersion + "."
                + revision + " " + engine;
    }
}
