/*
 * Maps one stored file to a row of dbm_file_ref holding its name, byte size, optional tool id,
 * owning project and uploading user. The project and user are loaded lazily. Deleting the project
 * deletes its file rows through the database cascade. The named query finds a file by project id
 * and name, and the unique constraint on those two columns guarantees it matches no more than one
 * row.
 */
package com.sydeto.files.model;

import com.sydeto.dbmaster.core.Project;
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

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * Record of a stored file: its name is unique within its project; the bytes live on disk under
 * the file service directory.
 */
@Entity
@Table(name = "dbm_file_ref", uniqueConstraints = @UniqueConstraint(columnNames = {"project_id", "name"}))
@Access(AccessType.FIELD)
@NamedQueries({
    // Both parameters must be bound. Thanks to the unique constraint, the result is a single row
    // or none: a second "notes.txt" in the same project is refused by the database, while another
    // project may use that name too.
    @NamedQuery(name = "FileReference.findByName",
            query = "select f from DbmFileRef f where f.project.id = :projectId and f.name = :fileName"),
})
public class DbmFileRef extends BaseEntity {

    private static final long serialVersionUID = 2164993183315830118L;

    @Column(name = "name", nullable = false, length = 255)
    String name;

    // Held as a primitive, so a new record reads 0 until setSize is called.
    @Column(name = "size")
    long size;

    // Optional, and at most 128 characters; null when the file belongs to no tool.
    @Column(name = "toolId", length = 128)
    String toolId;

    // Files go with their project.
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "project_id")
    Project project;

    // The user who uploaded the file.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    User user;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setToolId(String toolId) {
        this.toolId = toolId;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
