/*
 * Implements the inventory service: create, read, update, delete and listing for applications,
 * servers, databases, database usages, installations, jobs, application links, security objects
 * and security object links. Most queries are limited to the current project from getContext().
 * Listings wrap a base SQL in an SqlCustomSearchImpl, run a page query and a count query from that
 * same search object, and return both as a SliceList. The name-positioned overloads count the rows
 * that sort before a key, round that count down to a page boundary, and then call the
 * request-based listing. Extra text, history text and the database sync diff come from Groovy
 * scripts that are given a DbMaster, which is closed afterwards.
 */
package com.sydeto.inventory.impl;

import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.dbmaster.plugin.event.EventManager;
import com.sydeto.dbmaster.sync.api.SyncSession;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.Application;
import com.sydeto.inventory.model.ApplicationLink;
import com.sydeto.inventory.model.Contact;
import com.sydeto.inventory.model.Database;
import com.sydeto.inventory.model.DatabaseUsage;
import com.sydeto.inventory.model.Installation;
import com.sydeto.inventory.model.Job;
import com.sydeto.inventory.model.SecurityObject;
import com.sydeto.inventory.model.SecurityObjectLink;
import com.sydeto.inventory.model.Server;
import com.sydeto.persistence.BaseEntity;
import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.persistence.custom.api.QueryExpression;
import com.sydeto.persistence.custom.api.SqlCustomSearch;
import com.sydeto.persistence.custom.api.StandardField;
import com.sydeto.persistence.custom.api.StandardField.Type;
import com.sydeto.persistence.custom.search.search.node.CustomSearchDialect;
import com.sydeto.persistence.custom.search.search.node.Expression;
import com.sydeto.persistence.custom.search.search.node.ExpressionExtension;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminal.Operator;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminalCustom;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminalStandard;
import com.sydeto.persistence.custom.search.search.node.KeyCustomStrict;
import com.sydeto.persistence.custom.search.search.node.KeyStandard;
import com.sydeto.persistence.custom.search.search.node.SqlCustomSearchImpl;
import com.sydeto.persistence.custom.search.search.node.ValueCustom;
import com.sydeto.persistence.custom.search.search.node.ValueStandard;
import com.sydeto.persistence.custom.search.search.node.VariantValue;
import com.sydeto.persistence.util.SliceList;
import com.sydeto.scripting.DbMaster;
import com.sydeto.scripting.DbMasterImpl;
import com.sydeto.scripting.api.impl.ScriptFactoryManager;
import com.sydeto.service.connection.model.DatabaseConnection;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.service.core.helper.BaseServiceImpl;
import com.sydeto.service.core.search.SqlBuilder;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.tools.osgi.OsgiToolBootstrapper;
import com.google.inject.Inject;
import com.google.inject.persist.Transactional;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;

public class InventoryServiceImpl extends AbstractService implements InventoryService {

    /**
     * Injected event bus. Only createApplication uses it.
     */
    @Inject
    protected EventManager eventManager;

    /**
     * Builds a sync session by running the database-sync-session.groovy script shipped in the
     * "sync-history" tool bundle. Needs FULL_CONTROL. The script receives the DbMaster, the
     * service context, the caller's logger and the connection collection, which may be null. It
     * must leave its result in the sync_session binding.
     */
    @Transactional
    @CheckedAccess(roles = Role.FULL_CONTROL)
    public SyncSession getDatabaseListDiff(Logger logger,Collection<DatabaseConnection> connections) {
        // Obtained before the try block so that the finally clause can always close it, including
        // when the tool or script lookup throws.
        DbMaster dbMaster = DbMasterImpl.getInstance(injector);
        try {
            // A missing "sync-history" tool is reported as EntityNotFoundApiException and not as a
            // null session. The finally block still runs.
            ToolConfig toolConfig=injector.getInstance(OsgiToolBootstrapper.class).getToolConfig("sync-history");
            if (toolConfig==null) {
                throw new EntityNotFoundApiException(ToolConfig.class, "sync-history");
            }
            // The script is read from the tool's bundle at this fixed path. A null entry is turned
            // into a not-found error that names the path.
            URL scriptUrl=toolConfig.getBundle().getEntry("/database-sync-session.groovy");
            if (scriptUrl==null) {
                throw new EntityNotFoundApiException(File.class, "/database-sync-session.groovy");
            }
            // Binding names are the contract with the script. The sync_session binding is cast to
            // SyncSession, so a script that stores some other type there makes this line throw
            // ClassCastException.
            return (SyncSession) new ScriptFactoryManager().scriptFromUrl(scriptUrl)
                    .setBinding("dbm", dbMaster)
                    .setBinding("context", getContext())
                    .setBinding("logger",logger)
                    .setBinding("connections",connections)
                    .eval()
                    .getBinding("sync_session");
        } finally {
            // Releases whatever the DbMaster opened while the script ran, on both the success and
            // the exception path.
            dbMaster.closeResources();
        }
    }
    
    /**
     * Convenience overload. It passes null as the connection collection, leaving the choice of
     * connections to the script.
     */
    public SyncSession getDatabaseListDiff(Logger logger) {
        return getDatabaseListDiff(logger,null);
	}

    /**
     * Returns script-generated extra text for an application. The script sees dbm, context and
     * application, and must set extra_info to a String, or ClassCastException follows.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public String getApplicationExtraInfo(Application application) {
        DbMaster dbMaster = DbMasterImpl.getInstance(injector);
        try {
            // Passes two file names with the "-custom" name first. The DbMaster is closed in
            // finally whatever the script does.
            return (String) new ScriptFactoryManager().scriptFromFile(
                            new String[]{"application-info-custom.groovy","application-info.groovy"})
                  .setBinding("dbm", dbMaster)
                  .setBinding("context",getContext())
                  .setBinding("application", application).eval()
                  .getBinding("extra_info");
        } finally {
            dbMaster.closeResources();
        }
    }
	
    /**
     * Unpaged list of installations for one application, through the
     * Installation.findByApplication named query. The paged overload further down uses the same
     * named query.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public List<Installation> findInstallationByApplication(long applicationID) {
        TypedQuery<Installation> query = getEm().createNamedQuery("Installation.findByApplication",Installation.class);
        query.setParameter("application_id", applicationID);
        return query.getResultList();
    }

    /**
     * Pages applications for a QueryRequest. An ExpressionExtension wrapper selects a different
     * base SQL. In both cases the page and the total count come from the same SqlCustomSearch, so
     * filters and joins stay identical between them.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Slice<Application> getApplicationList(QueryRequest request) {
        SqlCustomSearch<Application> customSearch;
        // Unwraps the extension and writes the inner expression back into the caller's request.
        // The request object is therefore changed by this call.
        if (request.getQueryExpression() instanceof ExpressionExtension) {
            ExpressionExtension extension = (ExpressionExtension)request.getQueryExpression().as(ExpressionExtension.class);
            request.setQueryExpression(extension.getExpression());
            if ("contact".equals(extension.getExtension())) {
                // Joins through contact links, so one application linked to several contacts would
                // appear once per contact. DISTINCT collapses those duplicate rows.
                SqlBuilder sql = SqlBuilder.tryFromString(
                        "SELECT DISTINCT a.* FROM inv_application a INNER JOIN inv_contact_link cl ON a.id = cl.application_id INNER JOIN inv_contact c ON cl.contact_id = c.id WHERE a.project_id=:projectId");
                // Gives the joined contact table alias "c" and the Contact class to the search,
                // along with "Last Change Date" mapped to a.updated as a DATE standard field.
                customSearch = new SqlCustomSearchImpl<>(sql, "c", Contact.class, request, Application.class,
                        StandardField.standard("Last Change Date", "a.updated", Type.DATE));
            } else {
                // Any extension name other than "contact" is rejected with a plain
                // IllegalArgumentException.
                throw new IllegalArgumentException();
            }
        } else {        
            SqlBuilder sql = SqlBuilder.tryFromString("select a.* from inv_application a where a.project_id=:projectId");
            customSearch = new SqlCustomSearchImpl<>(sql, request, Application.class, 
                    StandardField.standard("Last Change Date", "a.updated", Type.DATE));
        }
        // Both the page query and the count query contain the :projectId placeholder from the base
        // SQL, so each needs the current project id bound separately.
        EntityManager em = getEm();
        Query query = customSearch.getQuery(em);
        query.setParameter("projectId", getContext().getCurrentProjectId());
        @SuppressWarnings("unchecked")
        List<Application> resultList = query.getResultList();
        query = customSearch.getCountQuery(em);
        query.setParameter("projectId", getContext().getCurrentProjectId());
        // Native count results are cast through Number because the concrete numeric type depends
        // on the JDBC driver. Long, BigInteger and BigDecimal all convert with intValue().
        int totalSize = ((Number)query.getSingleResult()).intValue();
        // The slice holds this page, the offset it starts at, and the total number of matches, so
        // callers can page on.
        return new SliceList<>(resultList, request.getOffset(), totalSize);
    }

    
    /**
     * Returns the page of applications, in ascending ApplicationName order, that contains the
     * given name. It counts the applications whose name sorts before it, rounds down to a multiple
     * of limit, and calls the request-based listing. limit must be above zero, since the integer
     * division throws ArithmeticException on zero.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Slice<Application> getApplicationList(String applicationName, int limit) {

        SqlBuilder sql = SqlBuilder.tryFromString("select a.* from inv_application a where a.project_id=:projectId");
        EntityManager em = getEm();
        // Calculate offset
        QueryRequest qr = new QueryRequest();
        // Strict custom-field comparison ApplicationName < applicationName. Only its count is
        // used, as the position of the name in sorted order.
        qr.setQueryExpression(new ExpressionTerminalCustom(new KeyCustomStrict("ApplicationName"), Operator.LT, new ValueCustom(new VariantValue(applicationName), true)));
        SqlCustomSearch<Application> customSearch = new SqlCustomSearchImpl<>(sql, qr, Application.class);
                
        Query query = customSearch.getCountQuery(em);
        query.setParameter("projectId", getContext().getCurrentProjectId());
        int lessSize = ((Number)query.getSingleResult()).intValue();
        // Rounds down to the start of the page. For example, 23 names sort before it with limit
        // 10: 23/10 = 2, times 10 gives offset 20, so the returned page covers positions 20 to 29
        // and includes position 23.
        int offset = (lessSize/limit)*limit;
        // The order must be the same ascending ApplicationName order the count assumed, or the
        // computed offset would point at the wrong page.
        QueryRequest request = new QueryRequest(offset, limit, OrderBy.customByAsc("ApplicationName"), null);
        return getApplicationList(request);
    }

    
    /**
     * Attaches the new application to the current project and persists it. It then fires
     * "create-app" with the persisted entity, so listeners see the stored instance and not the
     * caller's argument.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public Application createApplication(Application application) {
        application.setProject(getContext().getCurrentProject());
        Application entity=BaseServiceImpl.persistEntity(getEm(), application);
        eventManager.fireEvent("create-app", entity);
        return entity;
    }

    /**
     * Hard delete by id. Unlike databases, jobs and security objects, applications have no
     * soft-delete flag here.
     */
    @Transactional
    @CheckedAccess(roles=Role.FULL_CONTROL)
    public void deleteApplication(long id) {
        BaseServiceImpl.deleteEntity(getEm(), Application.class, id); 
    }

    /**
     * Loads the stored application first and copies its project onto the incoming object. A caller
     * therefore cannot move an application to another project through an update.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public Application updateApplication(Application application) {
        Application context = BaseServiceImpl.findEntityById(getEm(), Application.class, application.getId());
        application.setProject(context.getProject());
        return BaseServiceImpl.mergeCustomEntity(getEm(), application, Application.class);
    }
    
    @Transactional
    public Application findApplicationById(long id) {
        return BaseServiceImpl.findEntityById(getEm(), Application.class, id);
    }
    
    /**
     * Unpaged usages for one installation. The paged overload reuses the same
     * DBUsage.findByInstallation named query.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public List<DatabaseUsage> findDBUsageByInstanceId(long installationID) {
        TypedQuery<DatabaseUsage> query = getEm().createNamedQuery("DBUsage.findByInstallation", DatabaseUsage.class);
        query.setParameter("installation_id", installationID);
        return query.getResultList();
    }
    
    /**
     * Wraps the quick filter in a QueryRequest and returns the resulting Slice as a plain List.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL, Role.READONLY})
    public List<Server> getServerList(String quickFilter) {
        return getServerList(new QueryRequest(quickFilter));
    }

    /**
     * Same structure as getApplicationList(QueryRequest), over inv_server. The "contact" extension
     * joins through cl.server_id, and the caller's request has its expression replaced by the
     * unwrapped one.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL, Role.READONLY})
    public Slice<Server> getServerList(QueryRequest request) {
        SqlCustomSearch<Server> customSearch;
        if (request.getQueryExpression() instanceof ExpressionExtension) {
            ExpressionExtension extension = (ExpressionExtension)request.getQueryExpression().as(ExpressionExtension.class);
            request.setQueryExpression(extension.getExpression());
            if ("contact".equals(extension.getExtension())) {
                // DISTINCT removes the repeated server rows produced when a server has several
                // contact links.
                SqlBuilder sql = SqlBuilder.tryFromString(
                        "SELECT DISTINCT s.* FROM inv_server s INNER JOIN inv_contact_link cl ON s.id = cl.server_id INNER JOIN inv_contact c ON cl.contact_id = c.id WHERE s.project_id=:projectId");
                customSearch = new SqlCustomSearchImpl<>(sql, "c", Contact.class, request, Server.class,
                        StandardField.standard("Last Change Date", "s.updated", Type.DATE));
            } else {
                throw new IllegalArgumentException();
            }
        } else {        
            SqlBuilder sql = SqlBuilder.tryFromString("SELECT s.* FROM inv_server s WHERE s.project_id=:projectId");
            customSearch = new SqlCustomSearchImpl<>(sql, request, Server.class, 
                    StandardField.standard("Last Change Date", "s.updated", Type.DATE));
        }
        EntityManager em = getEm();
        Query query = customSearch.getQuery(em);
        query.setParameter("projectId", getContext().getCurrentProjectId());
        @SuppressWarnings("unchecked")
        List<Server> resultList = query.getResultList();
        query = customSearch.getCountQuery(em);
        query.setParameter("projectId", getContext().getCurrentProjectId());
        int totalSize = ((Number)query.getSingleResult()).intValue();
        return new SliceList<>(resultList, request.getOffset(), totalSize);
    }

    /**
     * Server version of the name-positioned page. It counts ServerName values below the given
     * name, rounds down to a multiple of limit (limit must be above zero), and lists in ascending
     * ServerName order. Example: 9 names before it with limit 5 gives offset 5.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL, Role.READONLY})
    public Slice<Server> getServerList(String name, int limit) { 
        SqlBuilder sql = SqlBuilder.tryFromString("select s.* from inv_server s where s.project_id=:projectId");
        EntityManager em = getEm();
        // Calculate offset
        QueryRequest qr = new QueryRequest();
        qr.setQueryExpression(new ExpressionTerminalCustom(new KeyCustomStrict("ServerName"), Operator.LT, new ValueCustom(new VariantValue(name), true)));
        SqlCustomSearch<Server> customSearch = new SqlCustomSearchImpl<>(sql, qr, Server.class);
         
        Query query = customSearch.getCountQuery(em);
        query.setParameter("projectId", getContext().getCurrentProjectId());
        int lessSize = ((Number)query.getSingleResult()).intValue();
        int offset = (lessSize/limit)*limit;
        QueryRequest request = new QueryRequest(offset, limit, OrderBy.customByAsc("ServerName"), null);
        return getServerList(request);
    }

    
    /**
     * Always sets the current project before persisting, whatever project the argument carried.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Server createServer(Server server) {
        server.setProject(getContext().getCurrentProject());
        return BaseServiceImpl.persistEntity(getEm(), server);
    }

    /**
     * Lists databases with an empty request. The not-deleted filter and the ordering rules of the
     * request-based overload still apply.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public List<Database> getDatabaseList() {
        return getDatabaseList(new QueryRequest());
    }
    
    /**
     * Pages databases with three default rules. A free-text search also matches the ConnectionName
     * field. Databases flagged Deleted are hidden unless the caller filters on Deleted itself. A
     * ConnectionName ordering gets DatabaseName as a tie-breaker. The caller's request is changed
     * in place.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Slice<Database> getDatabaseList(QueryRequest request) {
        Expression before = (Expression) request.getQueryExpression();
        // adding default ConnectionName 
        if (before!=null && before.isFreeTextSearch()!=null) {
                // Extends the free-text term so it also searches the nullable ConnectionName
                // standard field, which is mapped below to the DATABASE_SERVER column.
                before = before.extendCustomAnyWithStandard(true,
                        StandardField.standardNullable("ConnectionName", Type.TEXT)
                );
        request.setQueryExpression(before);
        }
        // adding default "deleted!=true"
        boolean addDeletedCondition = true;
        if (before!=null) {
            // A caller who puts any Deleted condition in the expression, for example to list
            // deleted databases, keeps full control. The default filter is then skipped.
            addDeletedCondition = !before.hasCustomKey("Deleted");
        }
        
        if (addDeletedCondition) {
            // Uses Deleted != true rather than Deleted = false.
            Expression exp = new ExpressionTerminalCustom(new KeyCustomStrict("Deleted"), Operator.NEQ, new ValueCustom(new VariantValue(Boolean.TRUE), true));
            if (before==null) {
                before = exp;
            } else {
                before = before.and(exp);
            }
            request.setQueryExpression(before);
        }
        
        // fix default order by connection name
        if (request.hasOrderBy()) {
            for(OrderBy orderBy:request.getOrderByList()) {
                if (orderBy.getField().equals("ConnectionName")) {
                    request.addOrderBy(OrderBy.customByAsc("DatabaseName"));
                    break;
                }
            }
        }

        // "limit" is property in QueryRequest
        SqlBuilder sql = SqlBuilder.tryFromString("select d.* from inv_database d where d.project_id=:projectId");
        EntityManager em = getEm();
        // ConnectionName maps to the DATABASE_SERVER column as a nullable text field. "Last Change
        // Date" maps to d.updated. All other keys are resolved as custom fields.
        SqlCustomSearch<Database> customSearch = new SqlCustomSearchImpl<>(sql, request, Database.class,
                StandardField.standardNullable("ConnectionName", "DATABASE_SERVER", Type.TEXT),
                StandardField.standard("Last Change Date", "d.updated", Type.DATE)
        );
        Query query = customSearch.getQuery(em);
        query.setParameter("projectId", getContext().getCurrentProjectId());
        @SuppressWarnings("unchecked")
        List<Database> resultList = query.getResultList();
        query = customSearch.getCountQuery(em);//use the same custom search objects
        query.setParameter("projectId", getContext().getCurrentProjectId());
        int totalSize = ((Number)query.getSingleResult()).intValue();
        return new SliceList<>(resultList, request.getOffset(), totalSize);
    }

    /**
     * Returns the page containing the database identified by server and database name, in
     * (ConnectionName, DatabaseName) order. It counts the non-deleted databases of the project
     * that sort before the pair, without regard to case, and then calls
     * getDatabaseList(QueryRequest) at the page offset. limit must be above zero.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Slice<Database> getDatabaseList(int limit, String serverName, String dbName) {
        
        // Calculate offset
        String SQL = 
                  "SELECT"
                + "         COUNT(DISTINCT d.id)"
                + " FROM"
                + "     inv_database d"
                + " INNER JOIN"
                + "     CUSTOMFIELD_VALUE m0 ON"
                + "     m0.ENTITY_ID=d.id"
                + "       AND m0.FIELD_NAME = :deleted"
                + "       AND m0.ENTITY_TYPE = 'Database'"
                + "       AND m0.FLAG_VALUE <> :true"
                + " INNER JOIN"
                + "     CUSTOMFIELD_VALUE m1 ON"
                + "     m1.ENTITY_ID=d.id"
                + "     AND m1.ENTITY_TYPE='Database'"
                + "     AND m1.FIELD_NAME = :databaseKey"
                + " WHERE"
                + "     d.project_id=:projectId"
                + "     AND"
                + "     ("
                + "        UPPER(d.DATABASE_SERVER)<UPPER(:serverName)"
                + "        OR  ("
                + "           UPPER(d.DATABASE_SERVER)=UPPER(:serverName)"
                + "           AND UPPER(m1.TEXT_VALUE) < UPPER(:databaseName) "
                + "           )"
                + "     )";
        
        // The native count needs the Deleted custom value (m0) and the DatabaseName custom value
        // (m1) of each database. Both are inner joins, so a database lacking either row is not
        // counted. COUNT(DISTINCT d.id) keeps a database from being counted twice through those
        // joins.
        Query cq = getEm().createNativeQuery(SQL);
        cq.setParameter("projectId",getContext().getCurrentProjectId());
        // The custom field names go in as parameters. The boolean bound to :true is compared with
        // FLAG_VALUE, so the count only includes rows whose Deleted flag is not true.
        cq.setParameter("deleted","Deleted");
        cq.setParameter("serverName",serverName);
        cq.setParameter("databaseKey","DatabaseName");
        cq.setParameter("databaseName",dbName);
        cq.setParameter("true",Boolean.TRUE);
        // Example: server "B", db "sales". The rows counted are every database on a server below
        // "B", plus those on "B" whose name is below "sales". Say there are 12, with limit 5: 12/5
        // = 2, so offset is 10.
        int lessSize = ((Number)cq.getSingleResult()).intValue();
        
        int offset = (lessSize/limit)*limit;
        
        // The request is built fresh, so its expression is null here and the Deleted != true term
        // always becomes the whole expression.
        QueryRequest request = new QueryRequest(offset, limit, OrderBy.customByAsc("ConnectionName"), null);
        Expression before = (Expression) request.getQueryExpression();
        boolean addDeletedCondition = true;
        if (before!=null) {
            addDeletedCondition = !before.hasCustomKey("Deleted");
        }
        
        if (addDeletedCondition) {
            Expression exp = new ExpressionTerminalCustom(new KeyCustomStrict("Deleted"), Operator.NEQ, new ValueCustom(new VariantValue(Boolean.TRUE), true));
            if (before==null) {
                before = exp;
            } else {
                before = before.and(exp);
            }
            request.setQueryExpression(before);
        }
        // The delegate sees the Deleted key and adds no second filter. Because ConnectionName is
        // in the ordering, it also appends DatabaseName, which matches the two-level order the
        // count assumed.
        return getDatabaseList(request);
    }
    
    /**
     * Creates a usage linking a database and an application by id, storing the role text in the
     * UsageRoles custom field. EntityManager.find returns null for an unknown id, so an unknown id
     * leaves that side of the link null.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public DatabaseUsage createDbUsage(long databaseId, long applicationId, String role) {
        DatabaseUsage dbUsage = new DatabaseUsage();
        dbUsage.setCustomData("UsageRoles", role);
        Database database = getEm().find(Database.class, databaseId);
        dbUsage.setDatabase(database);
        Application app = getEm().find(Application.class, applicationId);
        dbUsage.setApplication(app);
        return BaseServiceImpl.persistEntity(getEm(), dbUsage);
    }

    /**
     * Links an application to a server as a named instance. Both entities are loaded through
     * BaseServiceImpl.findEntityById, and the instance name goes into the InstanceName custom
     * field.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Installation createIntallation(long serverId, long applicationId, String instanceName){
        EntityManager em = getEm();
        Installation installation = new Installation();
        installation.setCustomData("InstanceName", instanceName);
        Application application = BaseServiceImpl.findEntityById(em, Application.class, applicationId);
        installation.setApplication(application);
        Server server = BaseServiceImpl.findEntityById(em, Server.class, serverId);
        installation.setServer(server);
        return BaseServiceImpl.persistEntity(em, installation);
    }
    
    /**
     * Unpaged installations on one server, through the Installation.findByServer named query.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public List<Installation> findInstallationByServer(long serverID) {
        TypedQuery<Installation> query = getEm().createNamedQuery("Installation.findByServer",Installation.class);
        query.setParameter("server_id", serverID);
        return query.getResultList();
    }
    
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public List<Installation> getInstallationList(){
        TypedQuery<Installation> query = getEm().createNamedQuery("Installation.findByProject",Installation.class);
        query.setParameter("projectId", getContext().getCurrentProjectId());
        return query.getResultList();
    }

    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    @Transactional
    public List<com.sydeto.inventory.model.Database> findDatabaseByServer(String databaseServer) {
        TypedQuery<com.sydeto.inventory.model.Database> query = getEm().createNamedQuery("Database.findByServerProject",Database.class);
        query.setParameter("projectId", getContext().getCurrentProjectId());
        query.setParameter("connectionName", databaseServer);
        return query.getResultList();
    }

    /**
     * Creates a database in the current project through a merge. Unlike createServer and
     * createJob, it does not use persist.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Database createDatabase(Database database) {
        database.setProject(getContext().getCurrentProject());
        // Gives a new database an explicit Deleted=false when none was supplied. The positioning
        // count in getDatabaseList(int, String, String) inner-joins the Deleted custom value, so a
        // database without that value would not be counted there.
        if (database.getCustomData("Deleted")==null) { database.setCustomData("Deleted", false); }
        return BaseServiceImpl.mergeCustomEntity(getEm(), database, Database.class);
    }

    /**
     * Deprecated substring search over installations. A row matches when the filter occurs,
     * without regard to case, in the application name, the server name or the instance name. The
     * instance name is left-joined, so installations without one still match on the other two.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    @Deprecated
    public List<Installation> searchInstallations(String filter) {
        String sql;
        sql = "select i.* from inv_application a " +
        "inner join CUSTOMFIELD_VALUE v1 on v1.ENTITY_ID=a.id and v1.FIELD_NAME='ApplicationName' and v1.ENTITY_TYPE='Application' "+
        "inner join inv_app_instance as i on a.id=i.application_id "+
        "inner join inv_server as s on i.server_id=s.id "+
        "inner join CUSTOMFIELD_VALUE as v2 on v2.ENTITY_ID=s.id and v2.FIELD_NAME='ServerName' and v2.ENTITY_TYPE='Server' "+
        "left join CUSTOMFIELD_VALUE as v3 on v3.ENTITY_ID=i.id and v3.FIELD_NAME='InstanceName' and v3.ENTITY_TYPE='Installation' "+
        "where upper(v1.TEXT_VALUE) like upper(?) escape '!' or upper(v2.TEXT_VALUE) like upper(?) escape '!' or upper(v3.TEXT_VALUE) like upper(?) escape '!'";

        // The dialect escapes LIKE wildcards in the user text. The SQL declares ! as the escape
        // character.
        CustomSearchDialect dialect = injector.getInstance(CustomSearchDialect.class);
        
        Query query = getEm().createNativeQuery(sql,Installation.class);
        // Each of the three positional parameters gets the same pattern: the escaped filter
        // wrapped in %, so it matches anywhere in the text. For example, filter "web" becomes
        // "%web%".
        query.setParameter(1, '%'+dialect.escapeLike(filter)+'%');
        query.setParameter(2, '%'+dialect.escapeLike(filter)+'%');
        query.setParameter(3, '%'+dialect.escapeLike(filter)+'%');
        return (List<Installation>)query.getResultList();
    }

    /**
     * Soft delete. The database is kept and its Deleted custom field is set to true, which the
     * default list filters then hide.
     */
    @Transactional
    @CheckedAccess(roles=Role.FULL_CONTROL)
    public void deleteDatabase(long id) {
        Database database = BaseServiceImpl.findEntityById(getEm(), Database.class, id);
        database.setCustomData("Deleted", true);
        BaseServiceImpl.mergeCustomEntity(getEm(), database, Database.class);
    }

    /**
     * Looks up by id with no role check.
     */
    @Transactional
    public Database findDatabaseById(long id) {
        return BaseServiceImpl.findEntityById(getEm(), Database.class, id);
    }

    /**
     * Merges the caller's database as given. Unlike createDatabase, it does not touch the project
     * or the Deleted flag.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Database updateDatabase(Database database) {
        return BaseServiceImpl.mergeCustomEntity(getEm(), database, Database.class);
    }
    
    /**
     * Has the same body as updateDbUsage: both merge the given usage.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public DatabaseUsage createDbUsage(DatabaseUsage dbUsage) {
        return BaseServiceImpl.mergeCustomEntity(getEm(), dbUsage, DatabaseUsage.class);
    }

    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public DatabaseUsage updateDbUsage(DatabaseUsage dbUsage) {
        return BaseServiceImpl.mergeCustomEntity(getEm(), dbUsage, DatabaseUsage.class);
    }

    @Transactional
    public DatabaseUsage findDbUsageById(long id) {
        return BaseServiceImpl.findEntityById(getEm(), DatabaseUsage.class, id);
    }

    /**
     * Paged usages for an installation. It reads the total from a separate count named query, then
     * fetches the page window with setFirstResult and setMaxResults.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Slice<DatabaseUsage> findDBUsageByInstanceId(long installationId, int offset, int limit) {
        TypedQuery<Long> cquery = getEm().createNamedQuery("DBUsage.findCountByInstallation", Long.class);
        cquery.setParameter("installation_id", installationId);
        int totalSize = ((Long)cquery.getSingleResult()).intValue();
        TypedQuery<DatabaseUsage> query = getEm().createNamedQuery("DBUsage.findByInstallation", DatabaseUsage.class);
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        query.setParameter("installation_id", installationId);        
        return new SliceList<>(query.getResultList(), offset, totalSize);
    }

    /**
     * Hard delete of a usage by id.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public void deleteDbUsage(long id) {
        BaseServiceImpl.deleteEntity(getEm(), DatabaseUsage.class, id);
    }

    /**
     * Hard delete of an installation by id.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public void deleteApplicationInstance(long id) {
        BaseServiceImpl.deleteEntity(getEm(), Installation.class, id);
    }

    @Transactional
    public Installation findApplicationInstanceById(long id) {
        return BaseServiceImpl.findEntityById(getEm(), Installation.class, id);
    }

    /**
     * Creates or updates an installation by merge.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Installation saveApplicationInstance(Installation appInstance) {
        return BaseServiceImpl.mergeCustomEntity(getEm(), appInstance, Installation.class);
    }

    /**
     * Paged installations for an application. It counts first, then fetches the window starting at
     * offset with at most limit rows.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Slice<Installation> findInstallationByApplication(long applicationId, int offset, int limit) {
        EntityManager em = getEm();
        TypedQuery<Long> cquery = em.createNamedQuery("Installation.findCountByApplication", Long.class);
        cquery.setParameter("application_id", applicationId);
        int totalSize = ((Long)cquery.getSingleResult()).intValue();
        TypedQuery<Installation> query = em.createNamedQuery("Installation.findByApplication",Installation.class);
        query.setParameter("application_id", applicationId);
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return new SliceList<>(query.getResultList(), offset, totalSize);
    }
    
    /**
     * Paged installations on a server, in the same count-then-window order as the application
     * variant.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Slice<Installation> findInstallationByServer(long serverId, int offset, int limit) {
        EntityManager em = getEm();
        TypedQuery<Long> cquery = em.createNamedQuery("Installation.findCountByServer", Long.class);
        cquery.setParameter("server_id", serverId);
        int totalSize = ((Long)cquery.getSingleResult()).intValue();
        TypedQuery<Installation> query = em.createNamedQuery("Installation.findByServer",Installation.class);
        query.setParameter("server_id", serverId);
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return new SliceList<>(query.getResultList(), offset, totalSize);
    }
    
    /**
     * Deprecated paged substring search. It counts and then fetches through the
     * customfieldentity_map tables. The filter is placed between % signs without escaping, so % or
     * _ inside it act as LIKE wildcards. For example, "db" becomes "%db%".
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    @Deprecated
    public Slice<Installation> searchInstallations(String filter, int offset, int limit) {
        String csql = "select count(i.id) from inv_application a "
                + "inner join customfieldentity_map v1 on a.custom_id=v1.customfieldentity_id and v1.map_key='ApplicationName' "
                + "inner join inv_app_instance as i on a.id=i.application_id "
                + "inner join inv_server as s on i.server_id=s.id "
                + "inner join customfieldentity_map as v2 on s.custom_id=v2.customfieldentity_id and v2.map_key='ServerName' "
                + "left join customfieldentity_map as v3 on s.custom_id=v3.customfieldentity_id and v3.map_key='InstanceName' "
                + "where upper(v1.text) like upper(?) or upper(v2.text) like upper(?)"
                + "or upper(v3.text) like upper(?)";
        
        Query cquery = getEm().createNativeQuery(csql);
        cquery.setParameter(1, "%"+filter+"%");
        cquery.setParameter(2, "%"+filter+"%");
        cquery.setParameter(3, "%"+filter+"%");
        int totalSize = ((Number)cquery.getSingleResult()).intValue();

        String sql = "select i.* from inv_application a "
                + "inner join customfieldentity_map v1 on a.custom_id=v1.customfieldentity_id and v1.map_key='ApplicationName' "
                + "inner join inv_app_instance as i on a.id=i.application_id "
                + "inner join inv_server as s on i.server_id=s.id "
                + "inner join customfieldentity_map as v2 on s.custom_id=v2.customfieldentity_id and v2.map_key='ServerName' "
                + "left join customfieldentity_map as v3 on s.custom_id=v3.customfieldentity_id and v3.map_key='InstanceName' "
                + "where upper(v1.text) like upper(?) or upper(v2.text) like upper(?)"
                + "or upper(v3.text) like upper(?)";
               
        // Same joins and filter as the count query, so the total and the window describe the same
        // set of rows.
        Query query = getEm().createNativeQuery(sql, Installation.class);
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        query.setParameter(1, "%"+filter+"%");
        query.setParameter(2, "%"+filter+"%");
        query.setParameter(3, "%"+filter+"%");
        
        List<Installation> resultList = query.getResultList();
        return new SliceList<>(resultList, offset, totalSize);
    }
    /**
     * Hard delete of a server by id.
     */
    @Transactional
    @CheckedAccess(roles=Role.FULL_CONTROL)
    public void deleteServer(long id) {
        BaseServiceImpl.deleteEntity(getEm(), Server.class, id);
    }

    @Transactional
    public Server findServerById(long id) {
        return BaseServiceImpl.findEntityById(getEm(), Server.class, id);
    }

    /**
     * Keeps an existing project on the server and fills in the current project only when none is
     * set.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Server saveServer(Server s) {
        if (s.getProject()==null) { s.setProject(getContext().getCurrentProject()); }
        return BaseServiceImpl.mergeCustomEntity(getEm(),s, Server.class);
    }

    /**
     * Resolves the database first, so an unknown connection and name pair fails with
     * EntityNotFoundApiException before any usage query runs. It then fetches a window of usages
     * and their total count.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL,Role.READONLY})
    public Slice<DatabaseUsage> findDBUsageByConnectionNameDbName(String connectionName, String dbName, int offset, int limit) {
        Database db = findDatabaseByConnectionNameDbName(connectionName, dbName);
        TypedQuery<DatabaseUsage> query = getEm()
                .createNamedQuery("DBUsage.findByDatabase", DatabaseUsage.class);
        query.setParameter("databaseId", db.getId());
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        List<DatabaseUsage> result = query.getResultList();
        
        TypedQuery<Long> cquery = getEm()
                .createNamedQuery("DBUsage.findCountByDatabase", Long.class);
        cquery.setParameter("databaseId", db.getId());
        int totalSize = (cquery.getSingleResult()).intValue();
        return new SliceList<>(result, offset, totalSize);
    }

    /**
     * Exact, case-sensitive match on DATABASE_SERVER and on the DatabaseName custom value within
     * the current project. The application and server lookups below compare in upper case instead.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL,Role.READONLY})
    public Database findDatabaseByConnectionNameDbName(String connectionName, String dbName) {
        String sql = "select d.* from inv_database d "
                + "inner join CUSTOMFIELD_VALUE v1 on d.id=v1.ENTITY_ID and v1.FIELD_NAME=:key and v1.ENTITY_TYPE='Database' "
                + "where d.project_id=:projectId and d.database_server=:connectionName and v1.TEXT_VALUE=:value";
        try {
            Query query = getEm().createNativeQuery(sql,Database.class);
            query.setParameter("key", "DatabaseName");
            query.setParameter("value", dbName);
            query.setParameter("projectId",getContext().getCurrentProjectId());
            query.setParameter("connectionName", connectionName);        
            return (Database)query.getSingleResult();
        } catch (NonUniqueResultException e) {
            // More than one match is passed to the caller unchanged.
            throw e;
        } catch (NoResultException e) {
            // No match becomes a not-found error keyed "connection.database". For example, "srv1"
            // and "sales" give "srv1.sales".
            throw new EntityNotFoundApiException(Database.class,connectionName+"."+dbName);
        }
    }

    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL,Role.READONLY})
    public Slice<DatabaseUsage> findDBUsageByApplicationName(String appName,int offset, int limit) {
        Application app=findApplicationByName(appName);
        String sql = "SELECT DISTINCT du.* FROM "
                 + " inv_database_usage du INNER JOIN inv_database d"
                 + " ON du.database_id=d.id LEFT JOIN CUSTOMFIELD_VALUE m ON d.id=m.ENTITY_ID and m.ENTITY_TYPE='Database'"
                 + " WHERE du.application_id=:applicationId"
                 + " AND UPPER(m.FIELD_NAME)=UPPER('Deleted')"
                 + " AND (m.FLAG_VALUE <> :true or m.FLAG_VALUE IS NULL)";
        
        // DISTINCT keeps one row per usage.
        Query query = getEm().createNativeQuery(sql,DatabaseUsage.class);
        query.setParameter("true", Boolean.TRUE);
        query.setParameter("applicationId", app.getId());
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        @SuppressWarnings("unchecked")
        List<DatabaseUsage> result = query.getResultList();
        
        String csql = "SELECT count(DISTINCT du.id) FROM "
                + " inv_database_usage du INNER JOIN inv_database d"
                + " ON du.database_id=d.id LEFT JOIN CUSTOMFIELD_VALUE m ON d.id=m.ENTITY_ID and m.ENTITY_TYPE='Database'"
                + " WHERE du.application_id=:applicationId"
                + " AND UPPER(m.FIELD_NAME)=UPPER('Deleted')"
                + " AND (m.FLAG_VALUE <> :true or m.FLAG_VALUE IS NULL)";
       
       // Uses the same joins and conditions as the page query, with COUNT(DISTINCT du.id), so the
       // total matches the deduplicated page.
       Query cquery = getEm().createNativeQuery(csql);
       cquery.setParameter("true", Boolean.TRUE);
       cquery.setParameter("applicationId", app.getId());
       int totalSize = ((Number)cquery.getSingleResult()).intValue();
       return new SliceList<>(result, offset, totalSize);
    }
    
    /**
     * Matches ApplicationName in upper case within the current project. No match becomes
     * EntityNotFoundApiException. Several matches leave NonUniqueResultException to propagate.
     */
    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL,Role.READONLY})
    public Application findApplicationByName(String name) {
        String sql = "select a.* from inv_application a "
                   + "inner join CUSTOMFIELD_VALUE v1 on a.id=v1.ENTITY_ID and v1.FIELD_NAME=:key and v1.ENTITY_TYPE='Application' "
                   + "where a.project_id=:projectId and UPPER(v1.TEXT_VALUE)=UPPER(:value)";
        try {
            Query query = getEm().createNativeQuery(sql,Application.class);
            query.setParameter("key", "ApplicationName");
            query.setParameter("value", name);       
            query.setParameter("projectId",getContext().getCurrentProjectId());
            return (Application)query.getSingleResult();
        } catch (NoResultException e) {
            throw new EntityNotFoundApiException(Application.class,name);
        }
    }
    
    /**
     * Case-insensitive lookup by ServerName in the current project. No match becomes
     * EntityNotFoundApiException, and several matches throw NonUniqueResultException.
     */
    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL,Role.READONLY})
    public Server findServerByName(String serverName) {
        String sql = "select s.* from inv_server s "
                + "inner join CUSTOMFIELD_VALUE v1 on s.id=v1.ENTITY_ID and v1.FIELD_NAME=:key and v1.ENTITY_TYPE='Server' "
                + "where s.project_id=:projectId and UPPER(v1.TEXT_VALUE)=UPPER(:value)";
        try {
            Query query = getEm().createNativeQuery(sql,Server.class);
            query.setParameter("key", "ServerName");
            query.setParameter("value", serverName);       
            query.setParameter("projectId",getContext().getCurrentProjectId());
            return (Server)query.getSingleResult();
        } catch (NoResultException e) {
            throw new EntityNotFoundApiException(Server.class,serverName);
        }
    }

    /**
     * Returns every usage in the project except those whose database is flagged deleted. The
     * filtering happens in memory after the named query.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
	public List<DatabaseUsage> getDBUsageList() {
        TypedQuery<DatabaseUsage> query = getEm().createNamedQuery("DBUsage.findByProject", DatabaseUsage.class);
        query.setParameter("projectId",getContext().getCurrentProjectId());
        List<DatabaseUsage> resultList = query.getResultList();
        // Removes through the iterator so the list can be pruned while it is being walked without
        // ConcurrentModificationException.
        for(Iterator<DatabaseUsage> it = resultList.iterator();it.hasNext();) {
            DatabaseUsage dbUsage = it.next();
            if (dbUsage.getDatabase().isDeleted()) {
                it.remove();
            }
        }
        return resultList;		
	}
	
    /*-------------- back compatibility --------------*/ 
    
    @Deprecated
    public com.sydeto.inventory.model.Database findDatabaseByServerNameDbName(String serverName, String dbName) {
        // Old name for the database lookup, passed straight to findDatabaseByConnectionNameDbName.
        return findDatabaseByConnectionNameDbName(serverName,dbName);
    }
    
    @Deprecated
    public Slice<DatabaseUsage> findDBUsageByServerNameDbName(String serverName, String dbName, int offset, int limit) {
        // Old name for the usage lookup by connection and database name.
        return findDBUsageByConnectionNameDbName(serverName, dbName,offset,limit);
    }

    /**
     * Pages jobs for a QueryRequest. Jobs carry Deleted as a real column (j.deleted), not a custom
     * field, so the default filter is a standard-key term. A "contact" extension switches to a
     * contact-join SQL, and any other extension is rejected.
     */
    @Transactional
    @CheckedAccess(roles = {Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Slice<Job> getJobList(QueryRequest request) {
        // adding default "deleted!=true"
        QueryExpression queryExp = request.getQueryExpression();
        // The default Deleted = false term is added only to plain expressions. An extension keeps
        // its own filtering through its SQL below.
        if (queryExp==null || queryExp.as(ExpressionExtension.class)==null) {
            Expression unwrappedExp = (Expression)queryExp;
            boolean addDeletedCondition = true;
            if (unwrappedExp!=null) {
                // A caller's own Deleted standard-key condition suppresses the default term.
                addDeletedCondition = !unwrappedExp.hasStandardKey("Deleted");
            }
            
            if (addDeletedCondition) {
                // The KeyStandard "Deleted" is matched by the StandardField of the same name
                // declared below, which maps it to j.deleted.
                Expression deleteDexp = new ExpressionTerminalStandard(new KeyStandard("Deleted",false),
                        Operator.EQ, new ValueStandard(new VariantValue(Boolean.FALSE), true));
                if (queryExp==null) {
                    queryExp = deleteDexp;
                } else {
                    queryExp = unwrappedExp.and(deleteDexp);
                }
                request.setQueryExpression(queryExp);
            }
        }

        SqlCustomSearch<Job> customSearch;
        if (queryExp!=null && queryExp.as(ExpressionExtension.class)!=null) {
            ExpressionExtension extension = (ExpressionExtension)queryExp.as(ExpressionExtension.class);
            request.setQueryExpression(extension.getExpression());
            if ("contact".equals(extension.getExtension())) {
                // The contact-join SQL filters j.deleted = :false itself. That value is bound once
                // on the search object, so the page query and the count query both carry it.
                SqlBuilder sql = SqlBuilder.tryFromString("SELECT DISTINCT j.* FROM inv_job j "
                        + "INNER JOIN inv_contact_link cl ON j.id = cl.job_id INNER JOIN inv_contact c ON cl.contact_id = c.id WHERE j.project_id=:projectId AND j.deleted = :false");
                // DISTINCT removes repeated job rows when a job links to several contacts.
                customSearch = new SqlCustomSearchImpl<>(sql, "c", Contact.class, request, Job.class,
                        StandardField.standard("Last Change Date", "j.updated", Type.DATE),
                        StandardField.standard("Deleted", "j.deleted", Type.BOOLEAN)).setParameter("false", Boolean.FALSE);
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            SqlBuilder sql = SqlBuilder.tryFromString("SELECT j.* FROM inv_job j WHERE j.project_id=:projectId");
            customSearch = new SqlCustomSearchImpl<>(sql, request, Job.class,
                    StandardField.standard("Last Change Date", "j.updated", Type.DATE),
                    StandardField.standard("Deleted", "j.deleted", Type.BOOLEAN));
        }

        // Appends ascending DatabaseName once if the ordering names ConnectionName. This runs
        // after the search object was built from the same request.
        if (request.hasOrderBy()) {
            for(OrderBy orderBy:request.getOrderByList()) {
                if (orderBy.getField().equals("ConnectionName")) {
                    request.addOrderBy(OrderBy.customByAsc("DatabaseName"));
                    break;
                }
            }            
        }
        EntityManager em = getEm();
        Query query = customSearch.getQuery(em);
        query.setParameter("projectId", getContext().getCurrentProjectId());
        @SuppressWarnings("unchecked")
        List<Job> resultList = query.getResultList();
        query = customSearch.getCountQuery(em);
        query.setParameter("projectId", getContext().getCurrentProjectId());
        int totalSize = ((Number)query.getSingleResult()).intValue();
        return new SliceList<>(resultList, request.getOffset(), totalSize);
    }

    /**
     * Returns the page of live jobs containing the job keyed by server, type and name, in that
     * sort order. It counts the jobs before the key and rounds down to a multiple of limit, which
     * must be above zero. Jobs lacking any one of the three custom fields are left out of the
     * count by the inner joins.
     */
    @Transactional
    @CheckedAccess(roles = {Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Slice<Job> getJobList(String jobName, String jobType, String serverName, int limit) {
        // Counts rows in three OR'ed groups, compared in upper case: server name below the given
        // one; server at or below with job type below; server and type at or below with job name
        // below.
        String sql =
                  "SELECT"
                + "     COUNT(j.id)"
                + " FROM"
                + "     inv_job j"
                + " INNER JOIN"
                + "     CUSTOMFIELD_VALUE m0 ON"
                + "     m0.ENTITY_ID=j.id"
                + "     AND m0.FIELD_NAME = :pkey0"
                + "     AND m0.ENTITY_TYPE='Job'"
                + " INNER JOIN"
                + "     CUSTOMFIELD_VALUE m1 ON"
                + "     m1.ENTITY_ID=j.id"
                + "     AND m1.FIELD_NAME = :pkey1"
                + "     AND m1.ENTITY_TYPE='Job'"
                + " INNER JOIN"
                + "     CUSTOMFIELD_VALUE m2 ON"
                + "     m2.ENTITY_ID=j.id"
                + "     AND m2.FIELD_NAME = :pkey2"
                + "     AND m2.ENTITY_TYPE='Job'"
                + " WHERE"
                + "     j.deleted = :false"
                + " AND j.project_id=:projectId"
                + " AND ("
                + "        ("
                + "             UPPER(m0.TEXT_VALUE)     <  UPPER(:ptext0)"
                + "        ) OR ("
                + "              UPPER(m0.TEXT_VALUE)     <= UPPER(:ptext0)"
                + "              AND UPPER(m1.TEXT_VALUE) <  UPPER(:ptext1)"
                + "        ) OR("
                + "              UPPER(m0.TEXT_VALUE)     <=  UPPER(:ptext0)"
                + "              AND UPPER(m1.TEXT_VALUE) <=  UPPER(:ptext1)"
                + "              AND UPPER(m2.TEXT_VALUE) <   UPPER(:ptext2)"
                + "        )"
                + "     )";
        
        Query cq = getEm().createNativeQuery(sql);
        cq.setParameter("projectId", getContext().getCurrentProjectId());
        cq.setParameter("pkey0", "ServerName");
        cq.setParameter("ptext0", serverName);
        cq.setParameter("pkey1", "JobType");
        cq.setParameter("ptext1", jobType);
        cq.setParameter("pkey2", "JobName");
        cq.setParameter("ptext2", jobName);
        // The boolean bound to :false limits the count to jobs not marked deleted.
        cq.setParameter("false", Boolean.FALSE);
        // Example: 7 jobs sort before the key, with limit 5: 7/5 = 1, so offset is 5 and the page
        // holds positions 5 to 9.
        int lessSize = ((Number)cq.getSingleResult()).intValue();
        int offset = (lessSize/limit)*limit;

        // A null order is replaced by three ascending keys, ServerName, JobType and JobName, in
        // the same priority the count used.
        QueryRequest request = new QueryRequest(offset, limit,(OrderBy)null, null);
        request.addOrderBy(OrderBy.customByAsc("ServerName"));
        request.addOrderBy(OrderBy.customByAsc("JobType"));
        request.addOrderBy(OrderBy.customByAsc("JobName"));
        return getJobList(request);
    }

    public List<Server> getJobList(String jobName, String jobType, String serverName) {
        return null;
    }

    /**
     * Returns script-generated extra text for a job. The script sees dbm, context and job and must
     * set extra_info. The DbMaster is closed in finally.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public String getJobExtraInfo(Job job) {
        DbMaster dbMaster = DbMasterImpl.getInstance(injector);
        try {
            return (String) new ScriptFactoryManager().scriptFromFile(
                            new String[]{"job-info-custom.groovy","job-info.groovy"})
                  .setBinding("dbm", dbMaster)
                  .setBinding("context",getContext())
                  .setBinding("job", job).eval()
                  .getBinding("extra_info");
        } finally {
            dbMaster.closeResources();
        }
    }
    
    /**
     * New jobs always start in the current project with deleted=false, whatever the caller passed.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Job createJob(Job job) {
        job.setProject(getContext().getCurrentProject());
        job.setDeleted(false);
        return BaseServiceImpl.persistEntity(getEm(), job);
    }
    
    /**
     * Soft delete of a job through its deleted flag, followed by a merge.
     */
    @Transactional
    @CheckedAccess(roles=Role.FULL_CONTROL)
    public void deleteJob(long jobId) {
        Job job = BaseServiceImpl.findEntityById(getEm(), Job.class, jobId);
        job.setDeleted(true);
        BaseServiceImpl.mergeCustomEntity(getEm(), job, Job.class);
        
    }

    /**
     * Looks up a job by id with no role check.
     */
    @Transactional
    public Job findJobById(long jobId) {
        return BaseServiceImpl.findEntityById(getEm(), Job.class, jobId);
    }

    /**
     * Finds the single live job in the current project matching name, type and server exactly. It
     * combines three strict custom-field equalities with the standard Deleted = false term.
     */
    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL,Role.READONLY})
    public Job findJobByKey(String jobName, String jobType, String serverName) {
        SqlBuilder sql = SqlBuilder.tryFromString("select j.* from inv_job j where j.project_id=:projectId");
        EntityManager em = getEm();

        Expression ex1 = new ExpressionTerminalCustom(new KeyCustomStrict("JobName"), Operator.EQ, new ValueCustom(new VariantValue(jobName), true));
        Expression ex2 = new ExpressionTerminalCustom(new KeyCustomStrict("JobType"), Operator.EQ, new ValueCustom(new VariantValue(jobType), true));
        Expression ex3 = new ExpressionTerminalCustom(new KeyCustomStrict("ServerName"),Operator.EQ, new ValueCustom(new VariantValue(serverName), true));
        Expression ex4 = new ExpressionTerminalStandard(new KeyStandard("Deleted", false), Operator.EQ, new ValueStandard(new VariantValue(Boolean.FALSE), true));
        QueryRequest request = new QueryRequest();
        request.setQueryExpression( ex1.and(ex2).and(ex3).and(ex4) );
        // Only "Deleted" is declared as a standard field, mapped to j.deleted. JobName, JobType
        // and ServerName resolve as custom fields.
        SqlCustomSearch<Job> customSearch = new SqlCustomSearchImpl<>(sql, request, Job.class,
                StandardField.standard("Deleted", "j.deleted", Type.BOOLEAN));
        Query query = customSearch.getQuery(em);
        query.setParameter("projectId", getContext().getCurrentProjectId());

        try {
            // No match becomes EntityNotFoundApiException carrying the three key parts. Several
            // matches leave NonUniqueResultException to propagate.
            return (Job)query.getSingleResult();
        } catch (NoResultException e) {
            throw new EntityNotFoundApiException(Job.class,new Object[]{jobName,jobType,serverName});
        }
    }

    /**
     * Clears the deleted flag before merging, so saving a soft-deleted job also restores it.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Job saveJob(Job job) {
        job.setDeleted(false);
        return BaseServiceImpl.mergeCustomEntity(getEm(), job, Job.class);
    }
    
    /**
     * Persists the link as given. No project is assigned here.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public ApplicationLink createApplicationLink(ApplicationLink link) {
        return BaseServiceImpl.persistEntity(getEm(),link);
    }

    /**
     * Hard delete of an application link by id.
     */
    @Transactional
    @CheckedAccess(roles=Role.FULL_CONTROL)
    public void deleteApplicationLink(long applicationLinkId) {
        BaseServiceImpl.deleteEntity(getEm(), ApplicationLink.class, applicationLinkId);
    }

    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public ApplicationLink saveApplicationLink(ApplicationLink applicationLink) {
        return BaseServiceImpl.mergeCustomEntity(getEm(), applicationLink, ApplicationLink.class);
    }

    @Transactional
    public ApplicationLink findApplicationLinkById(long applicationLinkId) {
        return BaseServiceImpl.findEntityById(getEm(), ApplicationLink.class, applicationLinkId);
    }

    /**
     * Pages the application links pointing at a job or a security object. The JPQL path follows
     * the object's runtime type (instanceof), so subclasses match too. Any other type raises
     * IllegalArgumentApiException.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Slice<ApplicationLink> findApplicationLinkListByObject(BaseEntity obj, QueryRequest request) {
        String relation = null;
        if (obj instanceof Job) {
            relation = "job";
        } else if (obj instanceof SecurityObject) {
            relation = "securityObject";
        } else {
            throw new IllegalArgumentApiException("Unknown object type");
        }
        // Shared FROM/WHERE tail for the page query and the count query. For a Job with id 7 the
        // page query is "select al from ApplicationLink al where al.job.id=:id", with 7 bound to
        // :id.
        String queryStr="from "+ApplicationLink.class.getSimpleName()+" al where al."+relation+".id=:id";
        TypedQuery<ApplicationLink> query = getEm().createQuery("select al "+queryStr, ApplicationLink.class);
        query.setParameter("id", obj.getId());
        query.setFirstResult(request.getOffset());
        // The offset is always applied. The row cap is set only when the request has a limit,
        // otherwise every row from the offset on is returned.
        if (request.hasLimit()) {
            query.setMaxResults(request.getLimit());
        }

        TypedQuery<Long> cquery = getEm().createQuery("select count(al) "+queryStr,Long.class);
        cquery.setParameter("id", obj.getId());
        int totalSize = (cquery.getSingleResult()).intValue();
        return new SliceList<>(query.getResultList(),request.getOffset(), totalSize);
    }

    /**
     * Lists all links that have any job, or any security object, depending on the class given. The
     * check uses ==, so only Job.class or SecurityObject.class itself is accepted, not subclasses.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public List<ApplicationLink> findApplicationLinkListByObjectClass(Class<? extends BaseEntity> objClass) {
        String relation;
        if (objClass==Job.class) {
            relation = "job";
        } else if (objClass==SecurityObject.class) {
            relation = "securityObject";
        } else {
            throw new IllegalArgumentApiException();
        }
        String queryStr="from "+ApplicationLink.class.getSimpleName()+" al where al."+relation+" is not null";
        TypedQuery<ApplicationLink> query = getEm().createQuery("select al "+queryStr, ApplicationLink.class);
        return query.getResultList();
    }

    /**
     * Returns script-generated extra text for a database. It passes the database under the binding
     * name "database", reads extra_info, and closes the DbMaster in finally.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public String getDatabaseExtraInfo(Database database) {
        DbMaster dbMaster = DbMasterImpl.getInstance(injector);
        try {
            return (String) new ScriptFactoryManager().scriptFromFile(
                  new String[]{"database-info-custom.groovy","database-info.groovy"})
                  .setBinding("dbm",dbMaster)
                  .setBinding("context",getContext())
                  .setBinding("database",database)
                  .eval()
                  .getBinding("extra_info");            
        } finally {
            dbMaster.closeResources();
        }
    }
    
    /**
     * Returns script-generated extra text for a server, bound as "server". The result is read from
     * extra_info and cast to String.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public String getServerExtraInfo(Server server) {
        DbMaster dbMaster = DbMasterImpl.getInstance(injector);
        try {
            return (String) new ScriptFactoryManager().scriptFromFile(
                  new String[]{"server-info-custom.groovy","server-info.groovy"})
                  .setBinding("dbm",dbMaster)
                  .setBinding("context",getContext())
                  .setBinding("server",server)
                  .eval()
                  .getBinding("extra_info");            
        } finally {
            dbMaster.closeResources();
        }
    }
    
    /**
     * Returns script-generated extra text for a security object, bound as "securityobject". The
     * result is read from extra_info.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public String getSecurityObjectExtraInfo(SecurityObject securityObject) {
        DbMaster dbMaster = DbMasterImpl.getInstance(injector);
        try {
            return (String) new ScriptFactoryManager().scriptFromFile(
                  new String[]{"securityobject-info-custom.groovy","securityobject-info.groovy"})
                  .setBinding("dbm",dbMaster)
                  .setBinding("context",getContext())
                  .setBinding("securityobject",securityObject)
                  .eval()
                  .getBinding("extra_info");            
        } finally {
            dbMaster.closeResources();
        }
    }

    /**
     * Returns script-generated history text for a database. This script family sets history_info
     * rather than extra_info.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public String getDatabaseHistoryInfo(Database database) {
        DbMaster dbMaster = DbMasterImpl.getInstance(injector);
        try {
            return (String) new ScriptFactoryManager().scriptFromFile(
                  new String[]{"database-history-custom.groovy","database-history.groovy"})
                  .setBinding("dbm",dbMaster)
                  .setBinding("context",getContext())
                  .setBinding("database",database)
                  .eval()
                  .getBinding("history_info");            
        } finally {
            dbMaster.closeResources();
        }
    }
    
    /**
     * Returns script-generated history text for a job, read from the history_info binding. The
     * DbMaster is closed on every path.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public String getJobHistoryInfo(Job job) {
        DbMaster dbMaster = DbMasterImpl.getInstance(injector);
        try {
            return (String) new ScriptFactoryManager().scriptFromFile(
                  new String[]{"job-history-custom.groovy","job-history.groovy"})
                  .setBinding("dbm",dbMaster)
                  .setBinding("context",getContext())
                  .setBinding("job",job)
                  .eval()
                  .getBinding("history_info");            
        } finally {
            dbMaster.closeResources();
        }
    }
    
    /**
     * Returns script-generated history text for a security object. The result is read from the
     * securityobject_info binding, so the script must set that name.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public String getSecurityObjectHistoryInfo(SecurityObject securityObject) {
        DbMaster dbMaster = DbMasterImpl.getInstance(injector);
        try {
            return (String) new ScriptFactoryManager().scriptFromFile(
                  new String[]{"securityobject-history-custom.groovy","securityobject-history.groovy"})
                  .setBinding("dbm",dbMaster)
                  .setBinding("context",getContext())
                  .setBinding("securityobject",securityObject)
                  .eval()
                  .getBinding("securityobject_info");            
        } finally {
            dbMaster.closeResources();
        }
    }

    @Transactional
    public SecurityObject findSecurityObjectById(long securityObjectId) {
        return BaseServiceImpl.findEntityById(getEm(), SecurityObject.class, securityObjectId);
    }

    /**
     * Looks up one security object by Source, ServerName and Id, compared in upper case within the
     * current project. All three custom values must exist because of the inner joins. No match
     * becomes EntityNotFoundApiException carrying the three parts.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL,Role.READONLY})
    public SecurityObject findSecurityObjectByKey(String source, String serverName, String id) {
        String sql = "select so.* from inv_security_object so "
                + "inner join CUSTOMFIELD_VALUE v1 on so.id=v1.ENTITY_ID and v1.FIELD_NAME=:key1 AND v1.ENTITY_TYPE='SecurityObject' "
                + "inner join CUSTOMFIELD_VALUE v2 on so.id=v2.ENTITY_ID and v2.FIELD_NAME=:key2 AND v2.ENTITY_TYPE='SecurityObject' "
                + "inner join CUSTOMFIELD_VALUE v3 on so.id=v3.ENTITY_ID and v3.FIELD_NAME=:key3 AND v3.ENTITY_TYPE='SecurityObject' "
                + "where so.project_id=:projectId and UPPER(v1.TEXT_VALUE)=UPPER(:value1) and UPPER(v2.TEXT_VALUE)=UPPER(:value2) and UPPER(v3.TEXT_VALUE)=UPPER(:value3)";
        try {
            Query query = getEm().createNativeQuery(sql, SecurityObject.class);
            query.setParameter("key1", "Source");
            query.setParameter("value1", source);       
            query.setParameter("key2", "ServerName");
            query.setParameter("value2", serverName);       
            query.setParameter("key3", "Id");
            query.setParameter("value3", id);       
            query.setParameter("projectId",getContext().getCurrentProjectId());
            return (SecurityObject)query.getSingleResult();
        } catch (NoResultException e) {
            throw new EntityNotFoundApiException(SecurityObject.class, new Object[]{source,serverName, id});
        }
    }

    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public SecurityObject createSecurityObject(SecurityObject so) {
        // Always assigns the current project before persisting.
        so.setProject(getContext().getCurrentProject());
        return BaseServiceImpl.persistEntity(getEm(), so);
    }

    /**
     * Overwrites the project with the current one on every save, unlike saveServer, which only
     * fills a missing project.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public SecurityObject saveSecurityObject(SecurityObject so) {
        so.setProject(getContext().getCurrentProject());
        return BaseServiceImpl.mergeCustomEntity(getEm(), so, SecurityObject.class);
    }

    /**
     * Soft delete through the deleted flag, followed by a merge.
     */
    @Transactional
    @CheckedAccess(roles=Role.FULL_CONTROL)
    public void deleteSecurityObject(long id) {
        SecurityObject so = BaseServiceImpl.findEntityById(getEm(), SecurityObject.class, id);
        so.setDeleted(true);
        BaseServiceImpl.mergeCustomEntity(getEm(), so, SecurityObject.class);
    }

    /**
     * Returns the page of non-deleted security objects containing the key (Source, ServerName,
     * Id). It uses the same three-level, case-insensitive counting scheme as the job variant, then
     * calls the request-based list ordered by those three fields ascending. limit must be above
     * zero.
     */
    @Transactional
    @CheckedAccess(roles = {Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Slice<SecurityObject> getSecurityObjectList(String source, String serverName, String id, int limit) {
        String sql =
                  "SELECT"
                + "     COUNT(so.id)"
                + " FROM"
                + "     inv_security_object so"
                + " INNER JOIN"
                + "     CUSTOMFIELD_VALUE m0 ON"
                + "     m0.ENTITY_ID=so.id"
                + "     AND m0.FIELD_NAME = :pkey0"
                + "     AND m0.ENTITY_TYPE = 'SecurityObject'"
                + " INNER JOIN"
                + "     CUSTOMFIELD_VALUE m1 ON"
                + "     m1.ENTITY_ID=so.id"
                + "     AND m1.FIELD_NAME = :pkey1"
                + "     AND m1.ENTITY_TYPE = 'SecurityObject'"
                + " INNER JOIN"
                + "     CUSTOMFIELD_VALUE m2 ON"
                + "     m2.ENTITY_ID=so.id"
                + "     AND m2.FIELD_NAME = :pkey2"
                + "     AND m2.ENTITY_TYPE = 'SecurityObject'"
                + " WHERE"
                + "     so.project_id=:projectId"
                + " AND (so.deleted <> :true)"
                + " AND ("
                + "        ("
                + "             UPPER(m0.TEXT_VALUE)     <  UPPER(:ptext0)"
                + "        ) OR ("
                + "              UPPER(m0.TEXT_VALUE)     <= UPPER(:ptext0)"
                + "              AND UPPER(m1.TEXT_VALUE) <  UPPER(:ptext1)"
                + "        ) OR("
                + "              UPPER(m0.TEXT_VALUE)     <=  UPPER(:ptext0)"
                + "              AND UPPER(m1.TEXT_VALUE) <=  UPPER(:ptext1)"
                + "              AND UPPER(m2.TEXT_VALUE) <   UPPER(:ptext2)"
                + "        )"
                + "     )";
        
        Query cq = getEm().createNativeQuery(sql);
        cq.setParameter("projectId", getContext().getCurrentProjectId());
        cq.setParameter("pkey0", "Source");
        cq.setParameter("ptext0", source);
        cq.setParameter("pkey1", "ServerName");
        cq.setParameter("ptext1", serverName);
        cq.setParameter("pkey2", "Id");
        cq.setParameter("ptext2", id);
        // Binds the boolean used in "so.deleted <> :true", so soft-deleted objects are not counted
        // before the key.
        cq.setParameter("true", Boolean.TRUE);
        int lessSize = ((Number)cq.getSingleResult()).intValue();
        // Example: 30 objects sort before the key, with limit 10: 30/10 = 3, so offset is 30 and
        // the key's own row is the first on that page.
        int offset = (lessSize/limit)*limit;

        QueryRequest request = new QueryRequest(offset, limit,(OrderBy)null, null);
        request.addOrderBy(OrderBy.customByAsc("Source"));
        request.addOrderBy(OrderBy.customByAsc("ServerName"));
        request.addOrderBy(OrderBy.customByAsc("Id"));
        return getSecurityObjectList(request);
    }

    /**
     * Pages security objects. Deleted is declared here as a standard field mapped to so.deleted,
     * yet the default filter is a strict custom-key term Deleted != true. It is added only when
     * the caller's expression has no custom Deleted key.
     */
    @Transactional
    @CheckedAccess(roles = {Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public Slice<SecurityObject> getSecurityObjectList(QueryRequest request) {
        // adding default "deleted!=true"
        Expression before = (Expression) request.getQueryExpression();
        boolean addDeletedCondition = true;
        if (before!=null) {
            addDeletedCondition = !before.hasCustomKey("Deleted");
        }
        
        if (addDeletedCondition) {
            Expression exp = new ExpressionTerminalCustom(new KeyCustomStrict("Deleted"), Operator.NEQ, new ValueCustom(new VariantValue(Boolean.TRUE), true));
            if (before==null) {
                before = exp;
            } else {
                before = before.and(exp);
            }
            request.setQueryExpression(before);
        }

        SqlBuilder sql = SqlBuilder.tryFromString("select so.* from inv_security_object so where so.project_id=:projectId");
        EntityManager em = getEm();
        // The standard field list maps Deleted to so.deleted and "Last Change Date" to so.updated.
        // Other keys are resolved as custom fields.
        SqlCustomSearch<SecurityObject> customSearch = new SqlCustomSearchImpl<>(sql, request, SecurityObject.class,
                StandardField.standard("Deleted", "so.deleted", Type.BOOLEAN),
                StandardField.standard("Last Change Date", "so.updated", Type.DATE));
        Query query = customSearch.getQuery(em);
        query.setParameter("projectId", getContext().getCurrentProjectId());
        @SuppressWarnings("unchecked")
        List<SecurityObject> resultList = query.getResultList();
        query = customSearch.getCountQuery(em);//use the same custom search objects
        query.setParameter("projectId", getContext().getCurrentProjectId());
        int totalSize = ((Number)query.getSingleResult()).intValue();
        return new SliceList<>(resultList, request.getOffset(), totalSize);
    }

    /**
     * Looks up a security object link by id with no project check.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public SecurityObjectLink findSecurityObjectLinkById(long securityObjectLinkId) {
        return BaseServiceImpl.findEntityById(getEm(), SecurityObjectLink.class, securityObjectLinkId);
    }

    /**
     * Always assigns the current project before persisting the link.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public SecurityObjectLink createSecurityObjectLink(SecurityObjectLink sol) {
        sol.setProject(getContext().getCurrentProject());
        return BaseServiceImpl.persistEntity(getEm(),sol);
    }

    /**
     * Forces the current project on every update before merging.
     */
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public SecurityObjectLink updateSecurityObjectLink(SecurityObjectLink sol) {
        sol.setProject(getContext().getCurrentProject());
        return BaseServiceImpl.mergeCustomEntity(getEm(), sol, SecurityObjectLink.class);
    }

    /**
     * Soft delete of a link through its deleted flag.
     */
    @Transactional
    @CheckedAccess(roles=Role.FULL_CONTROL)
    public void deleteSecurityObjectLink(long id) {
        SecurityObjectLink so = BaseServiceImpl.findEntityById(getEm(), SecurityObjectLink.class, id);
        so.setDeleted(true);
        BaseServiceImpl.mergeCustomEntity(getEm(), so, SecurityObjectLink.class);
    }

    /**
     * All security object links of the current project, through a named query.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public List<SecurityObjectLink> getSecurityObjectLinkList() {

        List<SecurityObjectLink> list = getEm().createNamedQuery("SecurityObjectLink.findAllByProject",SecurityObjectLink.class)
                .setParameter("projectId", getContext().getCurrentProjectId())
                .getResultList();

        return list;
    }

    /**
     * Links of the current project touching one security object, either all of them or only active
     * ones. In both branches projectId and id are set afterwards, so the named query must declare
     * both parameters.
     */
    @Transactional
    @CheckedAccess(roles={Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public List<SecurityObjectLink> getSecurityObjectLinkList(long id, boolean onlyActive) {

        // With onlyActive, the named query also receives :active=true. Without it, the inline JPQL
        // returns every link where the object is the source or the target, ordered by link id.
        TypedQuery<SecurityObjectLink> query = onlyActive
                ? getEm().createNamedQuery("SecurityObjectLink.findActiveAllByProjectId",SecurityObjectLink.class)
                        .setParameter("active", onlyActive)
                : getEm().createQuery("select l from SecurityObjectLink l where l.project.id=:projectId "
                        + "and (l.source.id=:id or l.target.id=:id) order by l.id", SecurityObjectLink.class);
        List<SecurityObjectLink> list = query
                .setParameter("projectId", getContext().getCurrentProjectId())
                .setParameter("id",id)
                .getResultList();

        return list;
    }

}
