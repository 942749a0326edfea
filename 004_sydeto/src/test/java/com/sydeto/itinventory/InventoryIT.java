/*
 * Starts the application once, logs in as admin and creates one inventory project. Each inventory
 * store is then tested through generic create, update, delete and paged-load helpers that all run
 * as admin in that project. Custom fields are set and read as name/value pairs, pages are sorted
 * on a custom field, and the info and history actions are checked by the HTML table rows they
 * return. Other tests reach the same program through its database directly, the Excel export
 * download, the REST API with an API key, bulk snapshot operations and a second, read-only user.
 * All tests share the one project, so data one test creates is visible to the others.
 */
package com.sydeto.itinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydeto.dbmaster.boot.RunningApp;
import com.sydeto.dbmaster.custom.field.client.model.UICustomFieldConfig;
import com.sydeto.dbmaster.gwt.module.bulk.client.action.BulkCleanupAction;
import com.sydeto.dbmaster.gwt.module.connection.client.model.UIConnectionInfo;
import com.sydeto.dbmaster.gwt.module.bulk.client.action.BulkOperationAction;
import com.sydeto.dbmaster.gwt.module.bulk.client.action.BulkSelectAction;
import com.sydeto.dbmaster.gwt.module.bulk.client.model.BulkOperationException;
import com.sydeto.dbmaster.gwt.module.permission.client.model.UIPermission;
import com.sydeto.dbmaster.gwt.module.user.client.command.UserApiKeyAction;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.itinventory.client.command.ConnectionExtraAction;
import com.sydeto.itinventory.client.command.ConnectionHistoryAction;
import com.sydeto.itinventory.client.command.DatabaseExtraAction;
import com.sydeto.itinventory.client.command.DatabaseHistoryAction;
import com.sydeto.itinventory.client.command.JobExtraAction;
import com.sydeto.itinventory.client.command.JobHistoryAction;
import com.sydeto.itinventory.client.command.SecurityObjectExtraAction;
import com.sydeto.itinventory.client.command.SecurityObjectHistoryAction;
import com.sydeto.itinventory.client.model.UIContact;
import com.sydeto.itinventory.client.model.UIContactLink;
import com.sydeto.itinventory.client.model.UIDatabase;
import com.sydeto.itinventory.client.model.UIDatabaseUsage;
import com.sydeto.itinventory.client.model.UIExternalLink;
import com.sydeto.itinventory.client.model.UIJob;
import com.sydeto.itinventory.client.model.UISecurityObject;
import com.sydeto.dbmaster.gwt.module.project.client.model.UIProject;
import com.sydeto.dbmaster.rpc.GwtRpcClient;
import com.sydeto.dbmaster.wire.client.dispatch.DbMasterRequestContext;
import com.sydeto.dbmaster.wire.client.dispatch.action.LoginAction;
import com.sydeto.dbmaster.wire.client.dispatch.exception.DbMasterAuthorizationException;
import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.itinventory.client.command.ApplicationExtraInformationAction;
import com.sydeto.itinventory.client.command.ServerExtraAction;
import com.sydeto.itinventory.client.model.UIApplication;
import com.sydeto.itinventory.client.model.UIApplicationLink;
import com.sydeto.itinventory.client.model.UIInstallation;
import com.sydeto.itinventory.client.model.UIServer;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.persistence.shared.Status;
import com.sydeto.persistence.shared.command.CreateEntityAction;
import com.sydeto.persistence.shared.command.DeleteEntityAction;
import com.sydeto.persistence.shared.command.PagingLoadAction;
import com.sydeto.persistence.shared.command.UpdateEntityAction;
import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.extjs.gxt.ui.client.Style.SortDir;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcMap;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The inventory on the started program: the grid stores and actions over
 * GWT RPC (GwtRpcClient), the exports and the REST API over HTTP, in one project of the admin.
 */
public class InventoryIT {
    /**
     * Class rule that owns the running application; it is started in start() before anything else.
     */
    @ClassRule
    public static RunningApp app = new RunningApp();

    /**
     * Admin session used by every helper; set once in start().
     */
    static GwtRpcClient admin;
    /**
     * Admin user id, used later to issue the REST API key.
     */
    static long adminId;
    /**
     * Request context holding the inventory project id; every call through call() runs in it.
     */
    static DbMasterRequestContext project;

    @BeforeClass
    public static void start() throws Exception {
        app.start();
        admin = new GwtRpcClient(app.url(""));
        adminId = ((UIUser) admin.execute(new LoginAction("admin", "secret", false))).getId();
        UIProject p = new UIProject();
        p.setName("inventory");
        RpcMap type = new RpcMap();
        type.put("type", "inventory");
        // The project is created without a project context, and its id then becomes the context of
        // all later calls.
        project = new DbMasterRequestContext(
                admin.execute(new CreateEntityAction<UIProject>("projects", p, type)).getModel().getId());
    }

    /**
     * Runs any action as admin inside the inventory project and returns its typed result.
     */
    static <R extends Result> R call(Action<R> action) throws Exception {
        return admin.execute(project, action);
    }

    /**
     * Reads config as alternating key/value pairs into the action's RpcMap: create(store, link,
     * "type", 2, "id", 5) sends {type=2, id=5}. An odd count throws on the last key, and a
     * non-String key throws ClassCastException. Returns the model from the status.
     */
    static <T extends UIBaseEntity> T create(String store, T model, Object... config) throws Exception {
        RpcMap map = new RpcMap();
        for (int i = 0; i < config.length; i += 2) {
            map.put((String) config[i], config[i + 1]);
        }
        return call(new CreateEntityAction<T>(store, model, map)).getModel();
    }

    /**
     * Sends the model with two empty RpcMaps and returns only the model of the status. A stale
     * update comes back as a Status with an error, not as an exception (see servers), so callers
     * that need the error must call UpdateEntityAction themselves.
     */
    static <T extends UIBaseEntity> T update(String store, T model) throws Exception {
        return call(new UpdateEntityAction<T>(store, model, new RpcMap(), new RpcMap())).getModel();
    }

    /**
     * Returns the whole Status, error included, without checking it.
     */
    static <T extends UIBaseEntity> Status<T> delete(String store, T model) throws Exception {
        return call(new DeleteEntityAction<T>(store, model, new RpcMap()));
    }

    /** A page sorted by the custom field sort; config is key, value, ... (e.g. "query", filter). */
    static <T extends UIBaseEntity> ExPagingLoadResult<T> page(String store, int offset, int limit, String sort,
            SortDir dir, Object... config) throws Exception {
        BasePagingLoadConfig load = new BasePagingLoadConfig(offset, limit);
        // "ServerName" becomes the sort field custom-ServerName.
        load.setSortField("custom-" + sort);
        load.setSortDir(dir);
        // Extra pairs are set on the load config unchanged, so keys such as query, name, app-name,
        // server-name or bulk go straight to the store.
        for (int i = 0; i < config.length; i += 2) {
            load.set((String) config[i], config[i + 1]);
        }
        return call(new PagingLoadAction<T>(store, load));
    }

    /**
     * Reads one custom field from each row in page order, so the list can be compared with List.of
     * in the expected sort order.
     */
    static List<Object> values(ExPagingLoadResult<? extends UIBaseCustomEntity> page, String field) {
        List<Object> list = new ArrayList<>();
        for (UIBaseCustomEntity t : page.getData()) {
            list.add(t.getCustomData(field));
        }
        return list;
    }

    /**
     * Sets alternating name/value pairs on the model and returns the same object, so it can be
     * used inline inside create calls.
     */
    static <T extends UIBaseCustomEntity> T custom(T model, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            model.setCustomData((String) fields[i], fields[i + 1]);
        }
        return model;
    }

    @Test
    public void servers() throws Exception {
        for (String name : new String[] {"srv-a", "srv-b", "srv-c"}) {
            // Owner is ops for srv-b and dev for the other two.
            create(UIServer.STORE, custom(new UIServer(), "ServerName", name, "Owner", name.equals("srv-b") ? "ops" : "dev"));
        }
        // Two per page, descending: srv-c and srv-b come first, srv-a is at offset 2, and the
        // total still counts all three matches.
        ExPagingLoadResult<UIServer> page = page(UIServer.STORE, 0, 2, "ServerName", SortDir.DESC, "query", "ServerName=srv-*");
        assertEquals(3, page.getTotalLength());
        assertEquals(List.of("srv-c", "srv-b"), values(page, "ServerName"));
        assertEquals(List.of("srv-a"), values(page(UIServer.STORE, 2, 2, "ServerName", SortDir.DESC, "query", "ServerName=srv-*"), "ServerName"));
        // Owner=ops matches srv-b only.
        page = page(UIServer.STORE, 0, 10, "ServerName", SortDir.ASC, "query", "Owner=ops");
        assertEquals(List.of("srv-b"), values(page, "ServerName"));

        // This row keeps the updated time read with the page, which makes the second update below
        // stale.
        UIServer b = page.getData().get(0);
        b.setCustomData("Owner", "dba");
        // an edit of a custom field alone moves the row's change time; one that carries the time
        // read before it is stale: refused with the stored row, and nothing changes
        assertTrue(update(UIServer.STORE, b).getUpdated().after(b.getUpdated()));
        // custom returns the same b, still carrying the time read before the first update, so this
        // is the stale call; it goes through call() to keep the Status.
        Status<UIServer> stale = call(new UpdateEntityAction<UIServer>(UIServer.STORE, custom(b, "Owner", "stale"), new RpcMap(), new RpcMap()));
        // The refusal comes back in the Status as UPDATED with the stored row, not as an
        // exception.
        assertEquals(Status.Error.UPDATED, stale.getError());
        assertEquals("dba", stale.getModel().getCustomData("Owner"));
        assertEquals(List.of("srv-b"), values(page(UIServer.STORE, 0, 10, "ServerName", SortDir.ASC, "query", "Owner=dba"), "ServerName"));
        // The server is found by name; the returned HTML lists its custom fields as table rows.
        String info = call(new ServerExtraAction("srv-b")).getValue();
        assertTrue(info, info.contains("<th>Owner</th><td>dba</td>"));

        // delete takes a loaded model, so srv-c is read by query first.
        delete(UIServer.STORE, page(UIServer.STORE, 0, 10, "ServerName", SortDir.ASC, "query", "ServerName=srv-c").getData().get(0));
        assertEquals(List.of("srv-a", "srv-b"), values(page(UIServer.STORE, 0, 10, "ServerName", SortDir.ASC, "query", "ServerName=srv-*"), "ServerName"));
    }

    @Test
    public void applicationsAndInstallations() throws Exception {
        // Two hosts, so one application can be installed twice.
        for (String host : new String[] {"app-host", "app-host-2"}) {
            create(UIServer.STORE, custom(new UIServer(), "ServerName", host));
        }
        for (String name : new String[] {"billing", "crm"}) {
            // Tier is the name length: 7 for billing and 3 for crm, which crm's info page shows
            // below.
            create(UIApplication.STORE, custom(new UIApplication(), "ApplicationName", name, "Tier", name.length()));
        }
        // A page of one in ascending order gives billing, and the total still counts both
        // applications.
        ExPagingLoadResult<UIApplication> page = page(UIApplication.STORE, 0, 1, "ApplicationName", SortDir.ASC);
        assertEquals(List.of("billing"), values(page, "ApplicationName"));
        assertEquals(2, page.getTotalLength());
        // A trailing * matches a prefix: cr* finds crm only.
        assertEquals(List.of("crm"), values(page(UIApplication.STORE, 0, 10, "ApplicationName", SortDir.ASC, "query", "ApplicationName=cr*"), "ApplicationName"));
        String info = call(new ApplicationExtraInformationAction("crm")).getValue();
        assertTrue(info, info.contains("<th>Tier</th><td>3</td>"));

        // Installations are linked by application and server name through plain setters, not
        // custom fields.
        UIInstallation installation = new UIInstallation();
        installation.setApplicationName("crm");
        installation.setServerName("app-host");
        create(UIInstallation.STORE, installation);
        // app-name filters installations by application; the sort is on ServerName.
        ExPagingLoadResult<UIInstallation> installations = page(UIInstallation.STORE, 0, 10, "ServerName", SortDir.ASC, "app-name", "crm");
        assertEquals(1, installations.getTotalLength());
        assertEquals("app-host", installations.getData().get(0).getServerName());
        // a page of one of the two installations of an application, and of a server
        installation.setServerName("app-host-2");
        create(UIInstallation.STORE, installation);
        installation.setApplicationName("billing");
        create(UIInstallation.STORE, installation);
        // Both filters match two rows: crm is on app-host and app-host-2, and app-host-2 holds crm
        // and billing. A limit of one returns one row while the total stays 2.
        for (String[] of : new String[][] {{"app-name", "crm"}, {"server-name", "app-host-2"}}) {
            ExPagingLoadResult<UIInstallation> one = page(UIInstallation.STORE, 0, 1, "ServerName", SortDir.ASC, of[0], of[1]);
            assertEquals(1, one.getData().size());
            assertEquals(2, one.getTotalLength());
        }
        // Removes the crm row on app-host read earlier, which leaves app-host with no
        // installation.
        delete(UIInstallation.STORE, installations.getData().get(0));
        assertEquals(0, page(UIInstallation.STORE, 0, 10, "ServerName", SortDir.ASC, "server-name", "app-host").getTotalLength());
    }

    @Test
    public void databasesAndUsage() throws Exception {
        long databaseId;
        Properties config = new Properties();
        // The running application's config.ini gives the JDBC URL of its database.
        try (InputStream in = new FileInputStream(app.dataDir() + "/config.ini")) {
            config.load(in);
        }
        // databases come from the inventory sync: here one row is stored as the sync does
        try (Connection db = DriverManager.getConnection(config.getProperty("connection.url"), "sa", "")) {
            // The new id is the next value of ENTITY_ID_SEQ. It is used for both the database row
            // and its custom field values.
            ResultSet id = db.createStatement().executeQuery("call next value for ENTITY_ID_SEQ");
            id.next();
            databaseId = id.getLong(1);
            // The row carries the test project's id, so the project context finds it. Its
            // DATABASE_SERVER pg1 is the server name the info and history actions take.
            db.createStatement().execute("insert into inv_database (id, created, updated, DATABASE_SERVER, project_id) values ("
                    + databaseId + ", now(), now(), 'pg1', " + project.getProjectId() + ")");
            // Custom fields are rows of CUSTOMFIELD_VALUE keyed by entity id and type Database:
            // the name goes in TEXT_VALUE and the Deleted flag in FLAG_VALUE.
            db.createStatement().execute("insert into CUSTOMFIELD_VALUE (ENTITY_ID, ENTITY_TYPE, TEXT_VALUE, FIELD_NAME) values ("
                    + databaseId + ", 'Database', 'sales', 'DatabaseName')");
            db.createStatement().execute("insert into CUSTOMFIELD_VALUE (ENTITY_ID, ENTITY_TYPE, FLAG_VALUE, FIELD_NAME) values ("
                    + databaseId + ", 'Database', false, 'Deleted')");
        }
        ExPagingLoadResult<UIDatabase> page = page(UIDatabase.STORE, 0, 10, "DatabaseName", SortDir.ASC, "query", "DatabaseName=sales");
        assertEquals(List.of("sales"), values(page, "DatabaseName"));
        // Changing a field through the application gives the history a change made by admin.
        update(UIDatabase.STORE, custom(page.getData().get(0), "UsageNotes", "month end"));
        String info = call(new DatabaseExtraAction("pg1", "sales")).getValue();
        assertTrue(info, info.contains("<th>UsageNotes</th><td>month end</td>"));
        String history = call(new DatabaseHistoryAction("pg1", "sales")).getValue();
        // (?s) lets .* cross line breaks; the history row must show a change time followed by the
        // user admin.
        assertTrue(history, history.matches("(?s).*<th>Changed</th><td>[^<]+</td><td>admin</td>.*"));
        // A connection named after the server pg1, with a Location custom field, for the
        // connection info and history actions.
        UIConnectionInfo connection = custom(new UIConnectionInfo(), "Location", "lab");
        connection.setName("pg1");
        connection.setDriver("hsqldb");
        connection.setUrl("jdbc:hsqldb:mem:pg1");
        create("connections", connection);
        assertTrue(call(new ConnectionExtraAction("pg1")).getValue().contains("<th>Location</th><td>lab</td>"));
        assertTrue(call(new ConnectionHistoryAction("pg1")).getValue().contains("<th>Created</th>"));

        // From here on, the local name app hides the class rule field in this method.
        UIApplication app = create(UIApplication.STORE, custom(new UIApplication(), "ApplicationName", "reports"));
        UIDatabaseUsage usage = custom(new UIDatabaseUsage(), "UsageRoles", "reader");
        // A usage joins the stored database id and the application id.
        usage.setDatabaseId(databaseId);
        usage.setApplicationId(app.getId());
        create(UIDatabaseUsage.STORE, usage);
        // Filters usages by the application name reports.
        ExPagingLoadResult<UIDatabaseUsage> usages = page(UIDatabaseUsage.STORE, 0, 10, "ApplicationName", SortDir.ASC, "ApplicationName", "reports");
        assertEquals(List.of("reader"), values(usages, "UsageRoles"));
        delete(UIDatabaseUsage.STORE, usages.getData().get(0));
        // After the delete, no usage is left for connection pg1 and database sales.
        assertEquals(0, page(UIDatabaseUsage.STORE, 0, 10, "ApplicationName", SortDir.ASC, "ConnectionName", "pg1", "DatabaseName", "sales").getTotalLength());
    }

    @Test
    public void jobsAndRest() throws Exception {
        // A job is named by ServerName, JobType and JobName; the info and history actions take
        // these three in that order.
        create(UIJob.STORE, custom(new UIJob(), "ServerName", "db1", "JobType", "Agent", "JobName", "backup", "Owner", "ops"));
        ExPagingLoadResult<UIJob> jobs = page(UIJob.STORE, 0, 10, "JobName", SortDir.ASC, "query", "JobName=backup");
        assertEquals(1, jobs.getTotalLength());
        assertTrue(call(new JobExtraAction("db1", "Agent", "backup")).getValue().contains("<th>Owner</th><td>ops</td>"));
        assertTrue(call(new JobHistoryAction("db1", "Agent", "backup")).getValue().contains("<th>Created</th>"));
        // the applications a job serves (inv_applications_store)
        create(UIApplication.STORE, custom(new UIApplication(), "ApplicationName", "payroll"));
        UIApplicationLink link = custom(new UIApplicationLink(), "Purpose", "nightly");
        link.setApplicationName("payroll");
        // The link type travels as the enum ordinal, both in the create config and in the page
        // filter.
        int jobLink = UIApplicationLink.ApplicationLinkType.JOB.ordinal();
        // The config carries the type and the id of the job the link attaches to.
        create(UIApplicationLink.STORE, link, "type", jobLink, "id", jobs.getData().get(0).getId());
        // The filter names the job by server, type and name rather than by id.
        ExPagingLoadResult<UIApplicationLink> links = page(UIApplicationLink.STORE, 0, 10, "ApplicationName", SortDir.ASC,
                "type", jobLink, "job-name", "backup", "job-type", "Agent", "server-name", "db1");
        assertEquals(List.of("nightly"), values(links, "Purpose"));
        update(UIApplicationLink.STORE, custom(links.getData().get(0), "Purpose", "weekly"));
        delete(UIApplicationLink.STORE, links.getData().get(0));
        assertEquals(0, page(UIApplicationLink.STORE, 0, 10, "ApplicationName", SortDir.ASC,
                "type", jobLink, "job-name", "backup", "job-type", "Agent", "server-name", "db1").getTotalLength());

        // the REST API with the admin's key; it takes the fields the project defines for jobs
        for (String name : new String[] {"ServerName", "JobType", "JobName", "Notes"}) {
            // Each field is a project-level STRING bound to jobs through UIJob.RPC_ID.
            UICustomFieldConfig field = new UICustomFieldConfig();
            field.setName(name);
            field.setType(UICustomFieldConfig.UICustomType.STRING);
            field.setLevel(UICustomFieldConfig.Level.PROJECT);
            field.setRpcId(UIJob.RPC_ID);
            create("custom-field", field);
        }
        // The key is issued for the admin id kept in start().
        String key = call(new UserApiKeyAction(adminId, true)).getApiKey();
        assertTrue(rest("POST", "/jobs", key, "{\"ServerName\":\"db1\",\"JobType\":\"Agent\",\"JobName\":\"rest-job\"}", 200)
                .contains("rest-job"));
        JsonObject created = null;
        // The list JSON holds a jobs array, and the new job is picked out by JobName. If it is
        // missing, created stays null and the next line throws.
        for (JsonValue job : Json.createReader(new StringReader(rest("GET", "/jobs", key, null, 200))).readObject().getJsonArray("jobs")) {
            if (job.asJsonObject().getString("JobName").equals("rest-job")) {
                created = job.asJsonObject();
            }
        }
        // Id is taken as its JSON text, so a numeric id prints as plain digits in the path.
        String id = created.get("Id").toString();
        assertTrue(rest("GET", "/jobs/" + id, key, null, 200).contains("rest-job"));
        // UpdatedAt is copied as JSON text, so the PUT carries the version read with the list.
        String put = "{\"UpdatedAt\":" + created.get("UpdatedAt") + ",\"Notes\":\"moved\"}";
        assertTrue(rest("PUT", "/jobs/" + id, key, put, 200).contains("moved"));
        rest("PUT", "/jobs/" + id, key, put, 409); // the UpdatedAt read before the change is stale now
        // A PUT without UpdatedAt is rejected with 400.
        rest("PUT", "/jobs/" + id, key, "{\"Notes\":\"no version\"}", 400);
        rest("DELETE", "/jobs/" + id, key, null, 200);
        // Each other list must answer 200 with the same key.
        for (String list : new String[] {"/servers", "/applications", "/databases", "/connections", "/fields"}) {
            rest("GET", list, key, null, 200);
        }
    }

    /** Calls /api/projects/inventory + path and checks the status; returns the body. */
    static String rest(String method, String path, String key, String body, int status) throws Exception {
        // Paths are appended to the project name inventory given in start().
        HttpURLConnection con = (HttpURLConnection) new URL(app.url("/api/projects/inventory" + path)).openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty("X-Api-Key", key);
        if (body != null) {
            // Output must be enabled before the body is written; it is sent as UTF-8 JSON.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request if it has not gone yet; method and path form the
        // failure message.
        assertEquals(method + " " + path, status, con.getResponseCode());
        // The stream is chosen by the expected status, which equals the real one once the assert
        // has passed. For 400 and up, getInputStream would throw, so the error stream is read. A
        // missing body gives "".
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    @Test
    public void securityObjects() throws Exception {
        // A security object is named by Source, ServerName and Id; the info and history actions
        // take these three.
        create(UISecurityObject.STORE, custom(new UISecurityObject(), "Source", "ldap", "ServerName", "dc1", "Id", "jdoe", "Kind", "login"));
        create(UISecurityObject.STORE, custom(new UISecurityObject(), "Source", "ldap", "ServerName", "dc1", "Id", "admins", "Kind", "role"));
        // Descending Id puts jdoe before admins.
        ExPagingLoadResult<UISecurityObject> page = page(UISecurityObject.STORE, 0, 10, "Id", SortDir.DESC, "query", "ServerName=dc1");
        assertEquals(List.of("jdoe", "admins"), values(page, "Id"));
        // Index 1 in that order is admins.
        update(UISecurityObject.STORE, custom(page.getData().get(1), "Kind", "group"));
        assertTrue(call(new SecurityObjectExtraAction("ldap", "dc1", "admins")).getValue().contains("<th>Kind</th><td>group</td>"));
        assertTrue(call(new SecurityObjectHistoryAction("ldap", "dc1", "admins")).getValue().contains("<th>Changed</th>"));
        // Index 0 is jdoe, so only admins is left.
        delete(UISecurityObject.STORE, page.getData().get(0));
        assertEquals(List.of("admins"), values(page(UISecurityObject.STORE, 0, 10, "Id", SortDir.DESC, "query", "ServerName=dc1"), "Id"));
    }

    @Test
    public void contactsAndLinks() throws Exception {
        UIServer server = create(UIServer.STORE, custom(new UIServer(), "ServerName", "mail1"));
        for (String name : new String[] {"Ann", "Bob", "Cid"}) {
            create(UIContact.STORE, custom(new UIContact(), "ContactName", name, "ContactEmail", name.toLowerCase() + "@example.org"));
        }
        // Descending by name, two per page: Cid and Bob out of three.
        ExPagingLoadResult<UIContact> contacts = page(UIContact.STORE, 0, 2, "ContactName", SortDir.DESC);
        assertEquals(List.of("Cid", "Bob"), values(contacts, "ContactName"));
        assertEquals(3, contacts.getTotalLength());
        // the page of a name: Cid is the third, on the second page of two
        assertEquals(List.of("Cid"), values(page(UIContact.STORE, 0, 2, "ContactName", SortDir.ASC, "name", "Cid"), "ContactName"));
        // Index 1 of the descending page is Bob.
        update(UIContact.STORE, custom(contacts.getData().get(1), "ContactPhone", "555"));
        assertEquals(List.of("Bob"), values(page(UIContact.STORE, 0, 10, "ContactName", SortDir.ASC, "query", "ContactPhone=555"), "ContactName"));

        UIContactLink link = custom(new UIContactLink(), "ContactRole", "admin");
        // The contact is named in lower case, yet the link read back below reports the stored name
        // Bob.
        link.setContactName("bob");
        // The link type is the SERVER ordinal, and id is the server's id.
        create(UIContactLink.STORE, link, "type", UIContactLink.ContactLinkType.SERVER.ordinal(), "id", server.getId());
        ExPagingLoadResult<UIContactLink> links = page(UIContactLink.STORE, 0, 10, "ContactRole", SortDir.ASC, "server-name", "mail1");
        assertEquals(List.of("admin"), values(links, "ContactRole"));
        assertEquals("Bob", links.getData().get(0).getContactName());
        update(UIContactLink.STORE, custom(links.getData().get(0), "ContactRole", "backup"));
        assertEquals(List.of("backup"), values(page(UIContactLink.STORE, 0, 10, "ContactRole", SortDir.ASC, "server-name", "mail1"), "ContactRole"));
        // Deleting the contact Bob also removes its link, so the server's links are empty
        // afterwards.
        delete(UIContact.STORE, contacts.getData().get(1));
        assertEquals(0, page(UIContactLink.STORE, 0, 10, "ContactRole", SortDir.ASC, "server-name", "mail1").getTotalLength());

        // links of an application to outside resources
        UIApplication wiki = create(UIApplication.STORE, custom(new UIApplication(), "ApplicationName", "wiki"));
        // External links attach to an application by id under appId; the page below filters them
        // by app-name.
        create(UIExternalLink.STORE, custom(new UIExternalLink(), "Url", "http://wiki/a"), "appId", wiki.getId());
        create(UIExternalLink.STORE, custom(new UIExternalLink(), "Url", "http://wiki/b"), "appId", wiki.getId());
        ExPagingLoadResult<UIExternalLink> external = page(UIExternalLink.STORE, 0, 10, "Url", SortDir.ASC, "app-name", "wiki");
        assertEquals(List.of("http://wiki/a", "http://wiki/b"), values(external, "Url"));
        // Index 0 in ascending Url order is /a, renamed to /c. Then /b is deleted, which leaves /c
        // only.
        update(UIExternalLink.STORE, custom(external.getData().get(0), "Url", "http://wiki/c"));
        delete(UIExternalLink.STORE, external.getData().get(1));
        assertEquals(List.of("http://wiki/c"), values(page(UIExternalLink.STORE, 0, 10, "Url", SortDir.ASC, "app-name", "wiki"), "Url"));
    }

    @Test
    public void exportServersToExcel() throws Exception {
        for (String name : new String[] {"xl-1", "xl-2", "other"}) {
            // Rack is a Long, so it exports as a number.
            create(UIServer.STORE, custom(new UIServer(), "ServerName", name, "Rack", 7L));
        }
        // The download takes the session id and the project name as parameters. q is the query, a
        // the newline-separated columns (two custom fields and updated), and s the sort. With this
        // s the rows come out xl-2 then xl-1.
        String url = app.url("/rpc/download/exportServers?sid=" + admin.getSid() + "&project=inventory"
                + "&q=" + URLEncoder.encode("ServerName=xl-*", "UTF-8") + "&a=" + URLEncoder.encode("custom-ServerName\ncustom-Rack\nupdated", "UTF-8")
                + "&s=" + URLEncoder.encode("custom-ServerName/2", "UTF-8"));
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream()) {
            // Row 0 holds the headers and data starts at row 1. Last row 2 means two data rows, so
            // the query leaves out other.
            Sheet sheet = WorkbookFactory.create(in).getSheetAt(0);
            assertEquals("ServerName", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("xl-2", sheet.getRow(1).getCell(0).getStringCellValue());
            // The third argument, 0, is the allowed delta of the double compare.
            assertEquals(7, sheet.getRow(1).getCell(1).getNumericCellValue(), 0);
            // a date cell takes a date format of its own; the plain numbers keep theirs
            assertEquals("General", sheet.getRow(1).getCell(1).getCellStyle().getDataFormatString());
            // Column 2 is updated, which must be date-formatted.
            assertTrue(DateUtil.isCellDateFormatted(sheet.getRow(1).getCell(2)));
            assertEquals("xl-1", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(2, sheet.getLastRowNum());
        }
    }

    @Test
    public void bulkOperations() throws Exception {
        UIContact owner = create(UIContact.STORE, custom(new UIContact(), "ContactName", "Owner"));
        for (String name : new String[] {"bulk-1", "bulk-2", "bulk-3"}) {
            create(UIServer.STORE, custom(new UIServer(), "ServerName", name));
        }
        // snapshot-take snapshots all three matches. Later pages with bulk=snapshot read from it
        // without a query.
        ExPagingLoadResult<UIServer> snapshot = page(UIServer.STORE, 0, 2, "ServerName", SortDir.ASC, "query", "ServerName=bulk-*", "bulk", "snapshot-take");
        assertEquals(3, snapshot.getTotalLength());
        // the last page of the snapshot; bulk-3 is left out of the selection
        ExPagingLoadResult<UIServer> last = page(UIServer.STORE, 2, 2, "ServerName", SortDir.ASC, "bulk", "snapshot");
        assertEquals(List.of("bulk-3"), values(last, "ServerName"));
        // false takes bulk-3 out of the selection, and 2 is the count the action returns.
        assertEquals(2, call(new BulkSelectAction(UIServer.STORE, new long[] {last.getData().get(0).getId()}, false)).getValue());

        // Config "0" holds the ids of the contacts to add, and "1" the ContactRole of each new
        // link.
        Map<String, Object> ids = new HashMap<>();
        ids.put("ids", new ArrayList<>(List.of(owner.getId())));
        Map<String, Object> role = new HashMap<>();
        role.put("ContactRole", "owner");
        RpcMap config = new RpcMap();
        config.put("0", ids);
        config.put("1", role);
        String log = call(new BulkOperationAction(UIServer.STORE, null, "server-add-contact", config)).getValue();
        // The log lists each server with its count: bulk-1 gets 1, bulk-2 gets the owner link, and
        // bulk-3 gets none.
        assertTrue(log, log.contains("Server bulk-1 add: 1"));
        assertEquals(List.of("owner"), values(page(UIContactLink.STORE, 0, 10, "ContactRole", SortDir.ASC, "server-name", "bulk-2"), "ContactRole"));
        assertEquals(0, page(UIContactLink.STORE, 0, 10, "ContactRole", SortDir.ASC, "server-name", "bulk-3").getTotalLength());

        // A name with markup, so the log must show it HTML-escaped.
        create(UIServer.STORE, custom(new UIServer(), "ServerName", "bulk-<b>x</b>"));
        // A fresh snapshot-take now covers all four bulk servers; server-delete runs over it, and
        // the query finds none left.
        page(UIServer.STORE, 0, 2, "ServerName", SortDir.ASC, "query", "ServerName=bulk-*", "bulk", "snapshot-take");
        log = call(new BulkOperationAction(UIServer.STORE, null, "server-delete", new RpcMap())).getValue();
        assertTrue(log, log.contains("Delete bulk-&lt;b&gt;x&lt;/b&gt; - OK<br>"));
        assertEquals(0, page(UIServer.STORE, 0, 10, "ServerName", SortDir.ASC, "query", "ServerName=bulk-*").getTotalLength());

        // A contact snapshot, cleared by BulkCleanupAction, after which an operation on the store
        // fails with BulkOperationException.
        page(UIContact.STORE, 0, 2, "ContactName", SortDir.ASC, "bulk", "snapshot-take");
        call(new BulkCleanupAction(UIContact.STORE));
        try {
            call(new BulkOperationAction(UIContact.STORE, null, "contact-delete", new RpcMap()));
            fail("the snapshot is gone");
        } catch (BulkOperationException expected) {
        }
    }

    @Test
    public void readOnlyUserReadsButCannotChange() throws Exception {
        UIUser viewer = new UIUser();
        viewer.setUserName("viewer");
        viewer.setPassword("viewer-pw");
        // The user and its READONLY permission are created by admin within the project context.
        create("users", viewer);
        UIPermission permission = new UIPermission();
        permission.set(UIPermission.USER, "viewer");
        permission.setRole(UIPermission.UIRole.READONLY);
        create("permissions", permission);
        create(UIServer.STORE, custom(new UIServer(), "ServerName", "ro-1"));

        GwtRpcClient client = new GwtRpcClient(app.url(""));
        client.execute(new LoginAction("viewer", "viewer-pw", false));
        BasePagingLoadConfig load = new BasePagingLoadConfig(0, 10);
        load.set("query", "ServerName=ro-*");
        // The viewer's own client runs in the same project context, and reading succeeds.
        ExPagingLoadResult<UIServer> page = client.execute(project, new PagingLoadAction<UIServer>(UIServer.STORE, load));
        assertEquals(List.of("ro-1"), values(page, "ServerName"));
        // The create, the update and the application create must each be refused with an
        // authorization exception.
        try {
            client.execute(project, new CreateEntityAction<UIServer>(UIServer.STORE, custom(new UIServer(), "ServerName", "ro-2"), new RpcMap()));
            fail("READONLY must not create");
        } catch (DbMasterAuthorizationException expected) {
        }
        try {
            client.execute(project, new UpdateEntityAction<UIServer>(UIServer.STORE, custom(page.getData().get(0), "Owner", "me"), new RpcMap(), new RpcMap()));
            fail("READONLY must not change");
        } catch (DbMasterAuthorizationException expected) {
        }
        try {
            client.execute(project, new CreateEntityAction<UIApplication>(UIApplication.STORE, custom(new UIApplication(), "ApplicationName", "ro-app"), new RpcMap()));
            fail("READONLY must not create an application");
        } catch (DbMasterAuthorizationException expected) {
        }
        // Counted as admin: still only ro-1, so none of the refused creates stored anything.
        assertEquals(1, page(UIServer.STORE, 0, 10, "ServerName", SortDir.ASC, "query", "ServerName=ro-*").getTotalLength());
    }
}
