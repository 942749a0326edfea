/*
 * Declares the inventory operations on servers, applications, installations, databases, database
 * usages, jobs, security objects and application links: create, find, save or update, delete and
 * list. Lists come in three forms: a Slice driven by a QueryRequest, a Slice capped by a limit
 * with simple name filters, and offset/limit pages of related rows. Entities are addressed by
 * numeric id or by natural keys, such as connection name plus database name. The two
 * getDatabaseListDiff methods return the database list differences as a SyncSession, writing to a
 * Logger supplied by the caller.
 */
package com.sydeto.inventory.api;

import com.sydeto.dbmaster.sync.api.SyncSession;
import com.sydeto.inventory.model.Application;
import com.sydeto.inventory.model.ApplicationLink;
import com.sydeto.inventory.model.Database;
import com.sydeto.inventory.model.DatabaseUsage;
import com.sydeto.inventory.model.Installation;
import com.sydeto.inventory.model.Job;
import com.sydeto.inventory.model.SecurityObject;
import com.sydeto.inventory.model.Server;
import com.sydeto.persistence.BaseEntity;
import com.sydeto.service.connection.model.DatabaseConnection;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

/**
 * The IT inventory of the current project: servers, applications and their installations,
 * databases and their usage, jobs, security objects and the links between them.
 */
public interface InventoryService {

    /**
     * Takes the connections to compare explicitly; the one-argument overload below gets none, so
     * its implementation has to choose them itself.
     */
    SyncSession getDatabaseListDiff(Logger logger, Collection<DatabaseConnection> connections);

    SyncSession getDatabaseListDiff(Logger logger);

    String getApplicationExtraInfo(Application application);

    /**
     * Returns every installation of one application as a plain list. The overload further down
     * that takes offset and limit returns a Slice instead.
     */
    List<Installation> findInstallationByApplication(long applicationID);

    Slice<Application> getApplicationList(QueryRequest request);

    Slice<Application> getApplicationList(String applicationName, int limit);

    Application createApplication(Application application);

    void deleteApplication(long id);

    Application updateApplication(Application application);

    Application findApplicationById(long id);

    List<Server> getServerList(String quickFilter);

    Slice<Server> getServerList(QueryRequest request);

    Slice<Server> getServerList(String name, int limit);

    Server createServer(Server server);

    List<Database> getDatabaseList();

    Slice<Database> getDatabaseList(QueryRequest request);

    Slice<Database> getDatabaseList(int limit, String serverName, String dbName);

    /**
     * There are two ways to create a usage: this one from the ids of a database and an application
     * plus a role, and the other from a prepared DatabaseUsage.
     */
    DatabaseUsage createDbUsage(long databaseId, long applicationId, String role);

    /**
     * Takes the ids of a server and an application plus an instance name.
     */
    Installation createIntallation(long serverId, long applicationId, String instanceName);

    List<Installation> findInstallationByServer(long serverID);

    List<Installation> getInstallationList();

    void deleteDatabase(long id);

    Database findDatabaseById(long id);

    Database updateDatabase(Database database);

    DatabaseUsage createDbUsage(DatabaseUsage dbUsage);

    DatabaseUsage updateDbUsage(DatabaseUsage dbUsage);

    DatabaseUsage findDbUsageById(long id);

    void deleteDbUsage(long id);

    void deleteApplicationInstance(long id);

    Installation findApplicationInstanceById(long id);

    Installation saveApplicationInstance(Installation appInstance);

    Slice<Installation> findInstallationByApplication(long applicationId, int offset, int limit);

    Slice<Installation> findInstallationByServer(long serverId, int offset, int limit);

    void deleteServer(long id);

    Server findServerById(long id);

    Server saveServer(Server s);

    /**
     * Finds usages through the database's natural key, connection name plus database name, the
     * same key findDatabaseByConnectionNameDbName uses for the database itself. Offset and limit
     * select the page.
     */
    Slice<DatabaseUsage> findDBUsageByConnectionNameDbName(String connectionName, String dbName, int offset, int limit);

    Database findDatabaseByConnectionNameDbName(String connectionName, String dbName);

    Slice<DatabaseUsage> findDBUsageByApplicationName(String appName, int offset, int limit);

    Application findApplicationByName(String name);

    Server findServerByName(String serverName);

    List<DatabaseUsage> getDBUsageList();

    Slice<Job> getJobList(QueryRequest request);

    Slice<Job> getJobList(String jobName, String jobType, String serverName, int limit);

    List<Server> getJobList(String jobName, String jobType, String serverName);

    String getJobExtraInfo(Job job);

    Job createJob(Job job);

    void deleteJob(long jobId);

    Job findJobById(long jobId);

    /**
     * Jobs are identified by name, type and server name together; the same three values serve as
     * filters in the getJobList overloads.
     */
    Job findJobByKey(String jobName, String jobType, String serverName);

    Job saveJob(Job job);

    ApplicationLink createApplicationLink(ApplicationLink link);

    void deleteApplicationLink(long applicationLinkId);

    ApplicationLink saveApplicationLink(ApplicationLink applicationLink);

    ApplicationLink findApplicationLinkById(long applicationLinkId);

    /**
     * Lists the links attached to one entity, which can be any BaseEntity, paged by the
     * QueryRequest. The variant below returns all links for a given entity class.
     */
    Slice<ApplicationLink> findApplicationLinkListByObject(BaseEntity obj, QueryRequest request);

    List<ApplicationLink> findApplicationLinkListByObjectClass(Class<? extends BaseEntity> objClass);

    String getDatabaseExtraInfo(Database database);

    String getServerExtraInfo(Server server);

    String getSecurityObjectExtraInfo(SecurityObject securityObject);

    String getDatabaseHistoryInfo(Database database);

    String getJobHistoryInfo(Job job);

    String getSecurityObjectHistoryInfo(SecurityObject securityObject);

    SecurityObject findSecurityObjectById(long securityObjectId);

    /**
     * A security object's natural key is its source, server name and id string, which is separate
     * from the numeric id used by findSecurityObjectById.
     */
    SecurityObject findSecurityObjectByKey(String source, String serverName, String id);

    SecurityObject createSecurityObject(SecurityObject so);

    SecurityObject saveSecurityObject(SecurityObject so);

    void deleteSecurityObject(long id);

    Slice<SecurityObject> getSecurityObjectList(String source, String serverName, String id, int limit);

    Slice<SecurityObject> getSecurityObjectList(QueryRequest request);
}
