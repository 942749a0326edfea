/*
 * Persists one row per stored sync session, linking it to its data source and keyed by the session
 * id. Both references load lazily, and database-level cascades delete the link when either the
 * session or the data source is deleted. The result set mapping lets one native query return the
 * link, its session (SS_ columns) and the data source side by side.
 */
package com.sydeto.dbmaster.model;

import com.sydeto.dbmaster.sync.model.DbmSyncSession;

import java.io.Serializable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityResult;
import javax.persistence.FetchType;
import javax.persistence.FieldResult;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * Links a stored sync session to the data source it synchronized: the sync history of a data
 * source. The session id is the key.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "DB_SYNCSESSION_DATASOURCE")
// Rows of the history query: this link, its session (columns prefixed SS_) and its data source.
@SqlResultSetMapping(name = "SyncSessionDataSourceMapping", entities = {
    @EntityResult(entityClass = SyncSessionDataSource.class, fields = {
        @FieldResult(name = "syncSessionId", column = "SYNCSESSION_ID"),
        @FieldResult(name = "syncSession", column = "SYNCSESSION_ID"),
        @FieldResult(name = "dataSource", column = "DATASOURCE_ID") }),
    @EntityResult(entityClass = DbmSyncSession.class, fields = {
        @FieldResult(name = "id", column = "SS_ID"),
        @FieldResult(name = "sessionType", column = "SS_SESSION_TYPE"),
        @FieldResult(name = "project", column = "SS_PROJECT_ID"),
        @FieldResult(name = "createAuthor", column = "SS_CREATEAUTHOR"),
        @FieldResult(name = "created", column = "SS_CREATED"),
        @FieldResult(name = "updateAuthor", column = "SS_UPDATEAUTHOR"),
        @FieldResult(name = "updated", column = "SS_UPDATED"),
        @FieldResult(name = "rootPair", column = "SS_ROOT_PAIR_ID") }),
    @EntityResult(entityClass = ModelDataSource.class)
})
public class SyncSessionDataSource implements Serializable {

    private static final long serialVersionUID = 1L;

    // The same SYNCSESSION_ID column as the syncSession join. This field is the one written to the
    // database, since the association is neither insertable nor updatable.
    @Id
    @Column(name = "SYNCSESSION_ID")
    Long syncSessionId;

    // Read-only association sharing the key column. Assigning a different session later does not
    // change syncSessionId or the stored row.
    @OneToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "SYNCSESSION_ID", insertable = false, updatable = false)
    DbmSyncSession syncSession;

    // The history of a data source goes with it.
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "DATASOURCE_ID")
    ModelDataSource dataSource;

    // No-argument constructor used by JPA when it loads rows.
    protected SyncSessionDataSource() {
    }

    // The key is copied from the session because the association itself is never written. The
    // session therefore needs its id before this link is persisted.
    public SyncSessionDataSource(ModelDataSource dataSource, DbmSyncSession syncSession) {
        this.dataSource = dataSource;
        this.syncSession = syncSession;
        this.syncSessionId = syncSession.getId();
    }

    public Long getSyncSessionId() {
        return syncSessionId;
    }

    public DbmSyncSession getSyncSession() {
        return syncSession;
    }

    public ModelDataSource getDataSource() {
        return dataSource;
    }
}
