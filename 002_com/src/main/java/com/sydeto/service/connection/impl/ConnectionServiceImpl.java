/*
 * Serves database connections over JPA, and each public method runs in a transaction behind a role
 * check. Methods read or write DatabaseConnection entities through the entity manager and use the
 * security context's current project to scope or check them. A lookup by id or dotted name can
 * return a connection of another project only if the user holds a role there, while create, update
 * and delete act only within the current project. Deletion also flags the project's databases and
 * jobs linked to the connection name as deleted. Connection tests and the driver list go through
 * the connection provider, and the extra and history text comes from Groovy scripts.
 */
package com.sydeto.service.connection.impl;

import static com.sydeto.persistence.custom.api.StandardField.standard;
import static com.sydeto.persistence.custom.api.StandardField.standardNullable;
import static com.sydeto.service.core.helper.BaseServiceImpl.deleteEntity;
import static com.sydeto.service.core.helper.BaseServiceImpl.findEntityById;
import static com.sydeto.service.core.helper.BaseServiceImpl.initializeList;

import com.sydeto.dbmaster.connection.ConnectionProvider;
import com.sydeto.dbmaster.connection.Dialect;
import com.sydeto.dbmaster.connection.DriverInfo;
import com.sydeto.dbmaster.connection.JdbcDialect;
import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.model.DatabaseInfo;
import com.sydeto.inventory.model.Database;
import com.sydeto.inventory.model.Job;
import com.sydeto.inventory.model.Server;
import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.persistence.custom.api.SqlCustomSearch;
import com.sydeto.persistence.custom.api.StandardField.Type;
import com.sydeto.persistence.custom.search.search.node.Expression;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminal.Operator;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminalCustom;
import com.sydeto.persistence.custom.search.search.node.KeyCustomStrict;
import com.sydeto.persistence.custom.search.search.node.SqlCustomSearchImpl;
import com.sydeto.persistence.custom.search.search.node.ValueCustom;
import com.sydeto.persistence.custom.search.search.node.VariantValue;
import com.sydeto.persistence.util.SliceList;
import com.sydeto.scripting.DbMaster;
import com.sydeto.scripting.DbMasterImpl;
import com.sydeto.scripting.api.impl.ScriptFactoryManager;
import com.sydeto.service.base.impl.LicenseService;
import com.sydeto.service.connection.api.ConnectionService;
import com.sydeto.service.connection.api.GwtConnectionService;
import com.sydeto.service.connection.model.DatabaseConnection;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.ApiException;
import com.sydeto.service.core.exception.AuthenticationApiException;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.service.core.exception.ConstraintViolationApiException;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.service.core.exception.EntityVersionMismatchApiException;
import com.sydeto.service.core.exception.LicenseExceededApiException;
import com.sydeto.service.core.helper.BaseServiceImpl;
import com.sydeto.service.core.search.SqlBuilder;
import com.google.inject.persist.Transactional;

import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.slf4j.LoggerFactory;

public class ConnectionServiceImpl extends AbstractService implements GwtConnectionService{
 
    @Override
    @Transactional
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public DatabaseConnection findConnectionById(long connectionId) {
        DatabaseConnection entity = findEntityById(getEm(), DatabaseConnection.class, connectionId);
        
        Project project = entity.getProject();
        // Access is refused only when both tests fail: the connection is outside the current
        // project and the user holds none of the three roles in the project that owns it.
        if (project.getId()!=getContext().getCurrentProjectId()
                && !getContext().isUserInRole( project, 
                        new Role[] {Role.READONLY,Role.CONTRIBUTOR, Role.FULL_CONTROL })) {

            String userName = getContext().getCurrentUser().getUserName();
            String msg = "User " + userName+" is not allowed to access connection id "+connectionId;
            throw new AuthorizationApiException(msg);
        }
        
        return entity;
    }

    @Override
    @Transactional
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public DatabaseConnection findByName(String connectionName){
        // A null name is rejected before any query runs, so a null never reaches the named query
        // parameters.
        if (connectionName == null){
            throw new ApiException("Connection name is not defined");
        }
        try {
            ISecurityContext context = getContext();
            
            // A name without a dot is searched only in the current project. A dotted name is
            // passed whole to the full-name query, and the project of the connection it returns is
            // then checked the same way as in findConnectionById.
            if (connectionName.indexOf('.')==-1){ 
                TypedQuery<DatabaseConnection> query = getEm().createNamedQuery("Connection.find", DatabaseConnection.class);
                Long projectId = context.getCurrentProjectId();
                query.setParameter("projectId", projectId);
                query.setParameter("name", connectionName);
                // If nothing matches, getSingleResult throws NoResultException, which the catch
                // below turns into EntityNotFoundApiException. If several rows match, it throws
                // NonUniqueResultException, which is not caught here.
                return query.getSingleResult();
            } else {
                // Finding connection by project name and connection name
                TypedQuery<DatabaseConnection> query = getEm().createNamedQuery("Connection.findByFullName", DatabaseConnection.class);
                query.setParameter("name", connectionName);
                DatabaseConnection connection = query.getSingleResult();
                Project project = connection.getProject();
                if (project.getId()!=getContext().getCurrentProjectId()
                        && !getContext().isUserInRole( project, 
                                new Role[] {Role.READONLY,Role.CONTRIBUTOR, Role.FULL_CONTROL })) {

                    String userName = context.getCurrentUser().getUserName();
                    String msg = "User " + userName+" is not allowed to access connection " + connectionName;
                    throw new AuthorizationApiException(msg);
                }
                return connection;
            }
        } catch (NoResultException e) {
            // query throws NoResultException. But instead we will throw apropriate Api Exception
            throw new EntityNotFoundApiException(DatabaseConnection.class, connectionName);
        }
    }

    @Override
    @Transactional
    @CheckedAccess
    public List<DatabaseInfo> testConnection(DatabaseConnection connection) {
        // Holds the exception being thrown so that the finally block logs exactly once on either
        // failure path; on success it stays null and nothing is logged.
        ApiException catched = null;
        // Try-with-resources closes the dialect on every path, and an exception thrown while
        // closing reaches the same catch blocks as a failed connect.
        try (Dialect dialect = ConnectionProvider.get().getDialect(connection)){
            // Only a JDBC dialect can list its databases; any other dialect that opens without
            // error yields an empty list.
            if (dialect instanceof JdbcDialect) {
                return ((JdbcDialect)dialect).getDatabases();
            } else {
                return Collections.emptyList();
            }
        } catch (ApiException e) {
            // An ApiException is rethrown unchanged so callers keep its specific type, while any
            // other exception is wrapped with the connection name.
            catched = e;
            throw e;
        } catch (Exception e) {
            // The assignment inside the throw records the wrapper so the finally block can log it.
            throw catched = new ApiException("Cannot connect to "+connection.getName(), e);
        } finally {
            if (catched != null) {
                LoggerFactory.getLogger(ConnectionService.class)
                             .error("Cannot connect to {}", 
                                    connection.getName(), catched);
            }
        }
    }

    @Override
    @Transactional
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public List<DriverInfo> getDriverList() {
        return ConnectionProvider.get().getDriverInfoList();
    }

    @Override
    @Transactional
    @CheckedAccess(roles = { Role.FULL_CONTROL })
    public DatabaseConnection createConnection(DatabaseConnection connection) {
        try {
            // The license service is taken from the injector on each call, so the limit is read
            // fresh every time a connection is created.
            LicenseService licenseService = injector.getInstance(LicenseService.class);
            int avaliableConnections = licenseService.getLicensedConnection();
            // Integer.MAX_VALUE marks an unlimited license and skips the count query. With a limit
            // of 5 and 5 enabled connections, the test 5 >= 5 holds and creation is refused.
            if (avaliableConnections != Integer.MAX_VALUE){
                // The count query gets no project parameter, so the limit is checked against
                // whatever total the named query returns, not a per-project figure.
                long activeConnections = getEm().createNamedQuery("Connection.findAllEnabledCount", Long.class).getSingleResult();
                if (activeConnections >= avaliableConnections) {
                    // The boolean tells the exception whether any license is installed at all.
                    throw new LicenseExceededApiException(LicenseExceededApiException.LimitType.CONNECTION, 
                            !licenseService.getLicenseList().isEmpty(), "Your license doesn't allow to create more connections");
                }
            }

            // The project is always forced to the current one, and resetId makes persistEntity
            // insert a new row even when the caller sent an existing id.
            connection.setProject(getContext().getCurrentProject());
            connection.resetId();

            return BaseServiceImpl.persistEntity(getEm(),connection);
        } catch ( ConstraintViolationApiException e ){ 
            getEm().clear();
            connection = findByName(connection.getName());
            throw new EntityVersionMismatchApiException(connection);
        }
    }

    @Override
    @Transactional
    @CheckedAccess(roles = { Role.FULL_CONTROL })
    public DatabaseConnection updateConnection(DatabaseConnection connection) {
        // The stored copy is loaded only to check its project; the caller's object is what gets
        // merged.
        DatabaseConnection existing = findEntityById(getEm(), DatabaseConnection.class, connection.getId());
        if (existing.getProject().getId() != getContext().getCurrentProjectId()) {
            throw new AuthorizationApiException();
        }
        // Overwriting the project stops the caller from moving the connection into another project
        // through the merge.
        connection.setProject(getContext().getCurrentProject());
        return BaseServiceImpl.mergeCustomEntity(getEm(), connection, DatabaseConnection.class);
    }

    @Override
    @Transactional
    @CheckedAccess(roles = { Role.FULL_CONTROL })
    public void deleteConnection(DatabaseConnection connection) {
        // The connection is reloaded by id, so both the project check and the name used below come
        // from stored state, not from the caller's object.
        connection = findEntityById(getEm(), DatabaseConnection.class, connection.getId());
        if (connection.getProject().getId() != getContext().getCurrentProjectId()) {
            throw new AuthorizationApiException();
        }
        // The entity is removed first; its name stays readable on the loaded object and drives
        // both dependent searches below.
        deleteEntity(getEm(), DatabaseConnection.class, connection);


        // Databases in the current project tied to this connection name are soft-deleted through
        // the "Deleted" custom-data flag. Rows already flagged are skipped, so they are not merged
        // again.
        @SuppressWarnings("deprecation")
        List<Database> dbList = getEm().createNamedQuery("Database.findByServerProject", Database.class)
                .setParameter("projectId", getContext().getCurrentProjectId())
                .setParameter("connectionName", connection.getName())
                .getResultList();

        for (Database db : dbList) {
            if (!Boolean.TRUE.equals(db.getCustomData("Deleted"))) {
                db.setCustomData("Deleted", true);
                BaseServiceImpl.mergeCustomEntity(getEm(), db,Database.class);
            }
        }

        // The native query finds jobs in the current project whose ServerName custom field equals
        // the connection name, ignoring case, so a connection "Prod1" matches a job with
        // ServerName "PROD1".
        List<Job> jobList = getEm().createNativeQuery(
                "select j.* from inv_job j INNER JOIN CUSTOMFIELD_VALUE m0 ON m0.ENTITY_ID=j.id "+
                "AND m0.FIELD_NAME = :pkey0 AND m0.ENTITY_TYPE='Job' "+
                "where j.project_id = :projectId and "+
                "UPPER(m0.TEXT_VALUE) = UPPER(:ptext0)", 
                Job.class)
                .setParameter("projectId",getContext().getCurrentProjectId())
                .setParameter("pkey0","ServerName")
                .setParameter("ptext0",connection.getName())
                .getResultList();

        // Jobs are soft-deleted the same way, and only those not yet marked are merged.
        for (Job job : jobList) {
            if (!job.isDeleted()) {
                job.setDeleted(true);
                BaseServiceImpl.mergeCustomEntity(getEm(), job,Job.class);
            }
        }

    }

    @Override
    @Transactional
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public Slice<DatabaseConnection> getFullConnectionList(int offset, int limit, String queryString, boolean isFullSearch) {
        // A non-empty query outside full search jumps to a page: the count is rounded down to a
        // multiple of limit. For example, count 23 with limit 10 gives offset 20.
        if (!isFullSearch && queryString!=null && !queryString.isEmpty()) { // getting offset for search
            // The page-count query is bound with the raw text, because the % wildcards are added
            // only further down.
            TypedQuery<Long> cquery = getEm().createNamedQuery("Connection.findAllPageCount", Long.class);
            cquery.setParameter("query",queryString);
            int count = cquery.getSingleResult().intValue();
            // A limit of zero makes this integer division throw ArithmeticException.
            offset = count / limit * limit;
        }
        // Wrapped in % wildcards when present; it is bound only in full-search mode, otherwise the
        // filter is null.
        queryString=  queryString == null ? null : "%"+queryString+"%";
        TypedQuery<DatabaseConnection> query = getEm().createNamedQuery("Connection.findFullList", DatabaseConnection.class);
        // When full search is off the filter is bound as null, so the computed offset is the only
        // effect the text has on the listing.
        query.setParameter("filter", isFullSearch ? queryString : null);
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        List<DatabaseConnection> list = initializeList(getEm(), query.getResultList(), DatabaseConnection.class,
                "project");
        // The count query uses the same filter value as the list query, so the total describes the
        // same row set regardless of paging.
        TypedQuery<Long> cquery = getEm().createNamedQuery("Connection.findFullListCount", Long.class);
        cquery.setParameter("filter",isFullSearch ? queryString : null);
        Long count = cquery.getSingleResult();
        // The slice carries the possibly recomputed offset, so the caller learns which page was
        // actually returned.
        return new SliceList<DatabaseConnection>(list,offset,count.intValue());
    }

    @Override
    @Transactional
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public Slice<DatabaseConnection> getConnectionSlice(QueryRequest param,String name) {

        EntityManager em = getEm();
        // Builds an SQL CASE that turns each stored driver id into its display name, so filtering
        // and sorting on Driver compare names. An unknown id falls back to the raw stored value
        // through ELSE dbc.driver.
        StringBuilder builder = new StringBuilder();
        builder.append("(CASE dbc.driver ");

        for (DriverInfo driverInfo: getDriverList()) {
            builder.append("WHEN '"); 
            // Single quotes are doubled so that ids or names containing an apostrophe stay valid
            // SQL literals; for example it's becomes it''s.
            builder.append(driverInfo.getId().replace("'", "''"));
            builder.append("' THEN '");
            builder.append(driverInfo.getName().replace("'", "''"));
            builder.append("' ");
        }
        builder.append("ELSE dbc.driver END) AS driver");

        // The base query is limited to one project through :projectId, which must be bound again
        // on both the list query and the count query built from it.
        SqlBuilder sql = SqlBuilder.tryFromString(
                "select dbc.* from db_connection dbc where dbc.project_id=:projectId");

        // When a name is given, the page holding it is found by counting the project's connections
        // whose names sort before it and rounding down to a multiple of limit. For example, 23
        // smaller names with limit 10 give offset 20. This lands on the name only if the
        // database's < comparison agrees with the Name sort order, and a limit of zero throws
        // ArithmeticException.
        if (name != null && !name.isEmpty()) {
            int offset = param.getOffset();
            int limit = param.getLimit();
            Query query = em.createNativeQuery(
                    "select count(*) from db_connection dbc where dbc.project_id=:projectId and dbc.name < :name");
            query.setParameter("name", name);
            query.setParameter("projectId",getContext().getCurrentProjectId());
            int lessSize = ((Number)query.getSingleResult()).intValue();
            offset = (lessSize/limit)*limit;


            // A fresh request is built from only the offset, limit and ascending Name order, so
            // the caller's other request settings are not carried over in this mode.
            param = new QueryRequest(offset, limit, 
                    OrderBy.standardByAsc("Name"), null);

        } 
        // Without an explicit order, Name ascending is used, which keeps pages stable between
        // calls.
        if (!param.hasOrderBy()) {
            param.addOrderBy(OrderBy.standardByAsc("Name"));
        } 
        // Before the search is built, the caller's expression goes through
        // extendCustomAnyWithStandard with the Name and Url fields; requests without an expression
        // skip this step.
        if (param.getQueryExpression() != null) {
            param.setQueryExpression(param.getQueryExpression().as(Expression.class).extendCustomAnyWithStandard(true, 
                    standard("Name", Type.TEXT),
                    standardNullable("Url", Type.TEXT)
                    ));
        }
        // Each searchable display field is mapped to its SQL column or expression. Driver uses the
        // CASE built above, and User and Url are declared nullable.
        SqlCustomSearch<DatabaseConnection> customSearch = new SqlCustomSearchImpl<DatabaseConnection>(
                sql, param, 
                DatabaseConnection.class,
                standard("Last Change Date", "dbc.updated", Type.DATE),
                standard("Disabled", "dbc.disabled", Type.BOOLEAN),
                standard("Name", "dbc.name", Type.TEXT),
                standard("Driver", builder.toString(), Type.TEXT), 
                standardNullable("User", "dbc.username", Type.TEXT),
                standardNullable("Url", "dbc.url", Type.TEXT)
                );

        // The list query and the count query are separate Query objects, so each needs its own
        // projectId binding.
        Query query = customSearch.getQuery(em);
        query.setParameter("projectId",getContext().getCurrentProjectId());
        List<DatabaseConnection> resultList = query.getResultList();

        query = customSearch.getCountQuery(em);
        query.setParameter("projectId",getContext().getCurrentProjectId());
        int totalSize = ((Number)query.getSingleResult()).intValue();

        // param.getOffset() is the computed page offset whenever a name was given, because param
        // was replaced above.
        return new SliceList<DatabaseConnection>(resultList, param.getOffset(), totalSize);
    }
    
    @Override
    @Transactional
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public List<DatabaseConnection> getConnectionList(){
        // Returns only enabled connections of the current project, unpaged.
        TypedQuery<DatabaseConnection> query = getEm().createNamedQuery("Connection.findAllEnabledByProject",DatabaseConnection.class);
        query.setParameter("projectId", getContext().getCurrentProjectId());
        return query.getResultList();
    }

    @Override
    @Transactional
    @CheckedAccess(roles= { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public String getConnectionExtraInfo(DatabaseConnection connection) {
        // A DbMaster is created on each call and always closed in finally, even when the script
        // fails or its result cannot be cast.
        DbMaster dbMaster = DbMasterImpl.getInstance(injector);
        try {
            // The script gets the dbm, context and connection bindings and must leave a String, or
            // null, in extra_info; any other type causes a ClassCastException here.
            return (String)(new ScriptFactoryManager())
                    .scriptFromFile("connection-info-custom.groovy","connection-info.groovy")
                    .setBinding("dbm", dbMaster)
                    .setBinding("context", getContext())
                    .setBinding("connection", connection)
                    .eval()
                    .getBinding("extra_info");
        } finally {
            dbMaster.closeResources();
        }
    }

    @Override
    @Transactional
    @CheckedAccess(roles= { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public String getConnectionHistoryInfo(DatabaseConnection connection) {
        DbMaster dbMaster = DbMasterImpl.getInstance(injector);
        try {
            // Works like getConnectionExtraInfo, with the history scripts and the history_info
            // binding as the result.
            return (String)(new ScriptFactoryManager())
                    .scriptFromFile("connection-history-custom.groovy","connection-history.groovy")
                    .setBinding("dbm", dbMaster)
                    .setBinding("context", getContext())
                    .setBinding("connection", connection)
                    .eval()
                    .getBinding("history_info");
        } finally {
            dbMaster.closeResources();
        }
    }

	@Override
	@Transactional
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
	public Slice<DatabaseConnection> getConnectionSlice(QueryRequest params) {
		// A null name turns off the jump-to-name paging, so the request is used as given apart
		// from the default order and the expression extension.
		return getConnectionSlice(params, null);
	}
}
