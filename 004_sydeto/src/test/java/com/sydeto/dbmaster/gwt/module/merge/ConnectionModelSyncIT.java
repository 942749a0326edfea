/*
 * Drives the started program through GWT RPC actions and checks the results in two ways: through
 * its stores, and with direct JDBC on the PostgreSQL and MariaDB test databases. start() appends a
 * driver entry, starts the program, logs the shared client in as admin and creates an inventory
 * project whose id every later action carries. It then rebuilds the j17 schema objects and
 * registers the pg and maria connections. The tests run in name order on shared state:
 * a_connections ends with both connections present again, b_inventorySnapshot relies on them, and
 * c_models creates and resyncs the j17 model that d_merge later merges database changes into.
 */
package com.sydeto.dbmaster.gwt.module.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydeto.dbmaster.boot.RunningApp;
import com.sydeto.dbmaster.gwt.module.bulk.client.action.BulkSelectAction;
import com.sydeto.dbmaster.gwt.module.connection.client.command.TestConnectionAction;
import com.sydeto.dbmaster.gwt.module.connection.client.model.DriverNotFoundDispatchException;
import com.sydeto.dbmaster.gwt.module.connection.client.model.UIConnectionInfo;
import com.sydeto.dbmaster.gwt.module.connection.client.model.UIDriverInfo;
import com.sydeto.dbmaster.gwt.module.database.client.history.action.LoadSyncSessionHistoryHtmlAction;
import com.sydeto.dbmaster.gwt.module.database.client.history.model.UIDataSourceSyncHistory;
import com.sydeto.dbmaster.gwt.module.database.client.legacy.SuggestColumnAction;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIColumn;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIModel;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIModelDataSource;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIModelDataSourceObject;
import com.sydeto.dbmaster.gwt.module.license.client.model.DbMasterLicenseExceedException;
import com.sydeto.dbmaster.gwt.module.merge.client.action.ApplyRenameDetectionAction;
import com.sydeto.dbmaster.gwt.module.merge.client.action.CompleteSyncAction;
import com.sydeto.dbmaster.gwt.module.merge.client.action.GeneratePreviewAction;
import com.sydeto.dbmaster.gwt.module.merge.client.action.ManualMapAction;
import com.sydeto.dbmaster.gwt.module.merge.client.action.SelectMatchPairAction;
import com.sydeto.dbmaster.gwt.module.merge.client.action.SelectSyncAttributePairAction;
import com.sydeto.dbmaster.gwt.module.merge.client.action.SelectSyncPairAction;
import com.sydeto.dbmaster.gwt.module.merge.client.model.UIMatchSyncPair;
import com.sydeto.dbmaster.gwt.module.merge.client.model.UISyncPair;
import com.sydeto.dbmaster.gwt.module.merge.client.model.UISyncPairAttribute;
import com.sydeto.dbmaster.gwt.module.merge.client.preview.action.PreviewAction;
import com.sydeto.dbmaster.gwt.module.project.client.model.UIProject;
import com.sydeto.dbmaster.rpc.GwtRpcClient;
import com.sydeto.dbmaster.wire.client.dispatch.DbMasterRequestContext;
import com.sydeto.dbmaster.wire.client.dispatch.action.LoginAction;
import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.itinventory.client.model.UIDatabase;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.persistence.shared.command.CreateEntityAction;
import com.sydeto.persistence.shared.command.DeleteEntityAction;
import com.sydeto.persistence.shared.command.PagingLoadAction;
import com.sydeto.persistence.shared.command.UpdateEntityAction;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcMap;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Connections, database models, the inventory snapshot and the merge actions
 * over GWT RPC against the started program, on the PostgreSQL and MariaDB servers of
 * .ci/databases.sh; the sync scripts come from the sync-history stand-in in the data dir's plugins.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionModelSyncIT {
    /**
     * Both URLs point at a dbm_test database; sql() opens them directly as user dbm_test, and the
     * same URLs are stored in the program's connections, so the program and the test see the same
     * schema objects.
     */
    private static final String PG_URL = "jdbc:postgresql://localhost:5432/dbm_test";
    private static final String MARIA_URL = "jdbc:mariadb://localhost:3306/dbm_test";

    /**
     * One program run serves every test in the class; its data dir is prepared in start() before
     * app.start() is called.
     */
    @ClassRule
    public static RunningApp app = new RunningApp();

    /**
     * Logged in once as admin in start(); its session carries that login for every later action in
     * every test.
     */
    private static GwtRpcClient client;
    /**
     * Holds the id of the project created in start(); execute() passes it with every action so the
     * stores work inside that project.
     */
    private static DbMasterRequestContext project;

    /**
     * The order matters: drivers.ini is appended to before app.start(), and a_connections expects
     * its db2 key among the listed drivers; the project must exist before any connection is
     * created in it.
     */
    @BeforeClass
    public static void start() throws Exception {
        // a driver entry whose JDBC driver is not installed, and a key without a driver id (ignored)
        FileUtils.writeLines(new File(app.dataDir(), "drivers.ini"), List.of("driver.db2.name=IBM Db2",
                "driver.db2.driver_class=com.ibm.db2.jcc.DB2Driver", "driver.note=x"), true);
        app.start();
        client = new GwtRpcClient(app.url(""));
        // Login and project creation go through client.execute without a project context, since
        // the project does not exist yet.
        client.execute(new LoginAction("admin", "secret", false));
        UIProject p = new UIProject();
        p.setName("sync");
        // The extra map sent with the create carries type=inventory; the returned status holds the
        // new project's id.
        RpcMap type = new RpcMap();
        type.put("type", "inventory");
        project = new DbMasterRequestContext(client.execute(new CreateEntityAction<>("projects", p, type)).getModel().getId());
        // Dropping with CASCADE also removes the view, so each run starts from the same schema;
        // dbm_j16 is dropped in case an earlier run stopped before b_inventorySnapshot dropped it.
        sql(PG_URL, "DROP SCHEMA IF EXISTS j17 CASCADE", "CREATE SCHEMA j17",
                "CREATE TABLE j17.customer (id INTEGER PRIMARY KEY, full_name VARCHAR(40), email VARCHAR(40))",
                "CREATE VIEW j17.customer_names AS SELECT full_name FROM j17.customer", "DROP DATABASE IF EXISTS dbm_j16");
        // The MariaDB table only has to exist; c_models looks for it among the objects of
        // maria-ds.
        sql(MARIA_URL, "DROP TABLE IF EXISTS j17_item", "CREATE TABLE j17_item (id INTEGER PRIMARY KEY, title VARCHAR(20))");
        // Two enabled connections fill the limit that a_connections runs into when it tries a
        // third one.
        create("connections", connection("pg", "postgresql", PG_URL, "dbm_test"));
        create("connections", connection("maria", "mariadb", MARIA_URL, "dbm_test"));
    }

    @Test
    public void a_connections() throws Exception {
        // Sorting the keys makes the check independent of store order; exactly four keys means the
        // entry without a driver id added none.
        assertEquals("[db2, mariadb, postgresql, sqlserver]", load("drivers", null).stream()
                .map(d -> ((UIDriverInfo) d).getKey()).sorted().collect(Collectors.toList()).toString());
        // The create must be refused, and the exception must report the connection count as
        // exceeded rather than some other licence limit.
        try {
            create("connections", connection("third", "postgresql", PG_URL, "dbm_test"));
            fail("a third enabled connection without a licence");
        } catch (DbMasterLicenseExceedException e) {
            assertTrue(e.isConnectionExceed());
        }
        // With filter false the all-connection store still holds only the two created connections,
        // so the refused third one left no row behind.
        assertEquals(2, load("all-connection", Map.of("filter", false)).size());
        // a search jumps to the page of that full name: the second one-row page holds sync.pg
        BasePagingLoadConfig page = new BasePagingLoadConfig(1, 1);
        page.set("query", "sync.pg");
        page.set("filter", false);
        List<UIBaseEntity> found = execute(new PagingLoadAction<UIBaseEntity>("all-connection", page)).getData();
        assertEquals("sync.pg", ((UIConnectionInfo) found.get(0)).getName());
        // The connections store does not send the stored password back; it sends the
        // PASSWORD_EXIST marker in its place.
        UIConnectionInfo pg = connection("pg");
        assertEquals(UIConnectionInfo.PASSWORD_EXIST, pg.getPassword());
        // Testing by name uses the stored credentials and returns the server's database list;
        // postgres is the server's own default database, so both names must be present.
        List<String> databases = execute(new TestConnectionAction("pg")).getValue().stream()
                .map(TestConnectionAction.DatabaseInfoListResult.DatabaseInfo::getName).collect(Collectors.toList());
        assertTrue(databases.toString(), databases.contains("dbm_test") && databases.contains("postgres"));
        try {
            // A connection object that was never saved can be tested too; the server's
            // authentication error text reaches the client in the exception message.
            execute(new TestConnectionAction(connection("x", "postgresql", PG_URL, "wrong")));
            fail("wrong password");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("password authentication failed"));
        }
        try {
            // db2 is a known driver key from drivers.ini, but its driver class cannot be loaded,
            // which gives the dedicated DriverNotFoundDispatchException instead of a generic
            // failure.
            execute(new TestConnectionAction(connection("x", "db2", "jdbc:db2://localhost:50000/x", "x")));
            fail("driver not installed");
        } catch (DriverNotFoundDispatchException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("jdbc driver is not installed"));
        }

        // The update changes only the URL; the checks below read the program's repository database
        // directly to see what was saved.
        pg.setUrl(PG_URL + "?ApplicationName=j15");
        execute(new UpdateEntityAction<>("connections", pg, new RpcMap(), new RpcMap()));
        // config.ini holds the repository's JDBC URL under connection.url; the test opens that
        // database as sa with an empty password and reads the saved pg row.
        Properties config = new Properties();
        try (Reader in = new FileReader(new File(app.dataDir(), "config.ini"))) {
            config.load(in);
        }
        try (Connection c = DriverManager.getConnection(config.getProperty("connection.url"), "sa", "");
                ResultSet rs = c.createStatement().executeQuery("SELECT url, password FROM db_connection WHERE name = 'pg'")) {
            assertTrue(rs.next());
            // The saved URL ends with the new ApplicationName value, and the stored password
            // column does not hold the plain text dbm_test.
            assertTrue(rs.getString(1).endsWith("j15"));
            assertFalse(rs.getString(2).contains("dbm_test"));
        }
        // a deleted connection frees its place under the limit
        execute(new DeleteEntityAction<>("connections", connection("maria"), new RpcMap()));
        // After deleting maria only pg is left; maria is created again at once because
        // b_inventorySnapshot and c_models need both connections.
        assertEquals(1, load("connections", null).size());
        create("connections", connection("maria", "mariadb", MARIA_URL, "dbm_test"));
    }

    @Test
    public void b_inventorySnapshot() throws Exception {
        // A new database on the PostgreSQL server gives the snapshot something to add; it is
        // dropped again further down.
        sql(PG_URL, "CREATE DATABASE dbm_j16");
        // The preview returns an HTML log with <br/> between the lines of each connection, maria
        // before pg; only maria's database count is fixed by the check.
        String log = execute(new PreviewAction("inv-db", null, false)).getValue();
        assertTrue(log, log.startsWith("Connection maria: 2 database(s)<br/>Connection pg: "));
        // Nothing reaches the inventory until CompleteSyncAction; afterwards both databases are
        // listed with a false Deleted flag.
        execute(new CompleteSyncAction(false));
        assertEquals(Boolean.FALSE, inventory().get("pg.dbm_j16"));
        assertEquals(Boolean.FALSE, inventory().get("maria.dbm_test"));

        // snapshot of the connections selected in bulk: only pg
        sql(PG_URL, "DROP DATABASE dbm_j16");
        // Loading the connections with bulk=snapshot-take comes before the selection call, which
        // then passes maria's id with false so that pg is the only connection left for the
        // snapshot.
        load("connections", Map.of("bulk", "snapshot-take"));
        execute(new BulkSelectAction("connections", new long[] {connection("maria").getId()}, false));
        // With a null type and the flag true the preview works on the bulk selection, and the log
        // starting with pg confirms it.
        assertTrue(execute(new PreviewAction(null, null, true)).getValue().startsWith("Connection pg: "));
        execute(new CompleteSyncAction(false));
        // null, not FALSE: inventory() maps a missing Deleted flag to FALSE, so null means the
        // database has no entry at all any more.
        assertNull(inventory().get("pg.dbm_j16"));
    }

    @Test
    public void c_models() throws Exception {
        // The model gets one data source per server; the order matters, since later code takes
        // data source 0 as pg-ds and 1 as maria-ds.
        UIModelDataSource ds = new UIModelDataSource();
        ds.setName("pg-ds");
        ds.setConnectionName("pg");
        ds.setDatabase("dbm_test");
        UIModelDataSource maria = new UIModelDataSource();
        maria.setName("maria-ds");
        maria.setConnectionName("maria");
        maria.setDatabase("dbm_test");
        UIModel model = new UIModel();
        model.setName("j17");
        model.setDataSources(new ArrayList<>(List.of(ds, maria)));
        // The created model comes back with ids, which the forced resync below needs.
        model = create("models", model);
        // A name filter that matches no model gives an empty list rather than all models.
        assertTrue(load("models", Map.of("name", "nomatch")).isEmpty());
        assertTrue(load("objects", Map.of("name", "j17", "ds", "maria-ds")).stream()
                .anyMatch(o -> ((UIModelDataSourceObject) o).getName().equals("j17_item")));
        // Columns come back in table order, so the list comparison checks the order too.
        assertEquals(List.of("id", "full_name", "email"), columns("j17.customer"));
        assertTrue(objects().contains("j17.customer_names"));
        // Suggestions carry the qualified column name with the matched text wrapped in <b>; mail
        // matches inside email.
        assertTrue(execute(new SuggestColumnAction("mail")).getValue().stream()
                .anyMatch(s -> s.getText().equals("j17.customer.e<b>mail</b>")));

        // The column is added straight in the database, and the model only learns of it through
        // the forced resync below.
        sql(PG_URL, "ALTER TABLE j17.customer ADD COLUMN phone VARCHAR(20)");
        // The data source from the create result is used because it carries the id that forceSync
        // names.
        ds = model.getDataSources().get(0);
        ds.setConfig("resync");
        // updateModel and forceSync travel in the second map of the update; forceSync holds the
        // ids of the data sources to resync, here only pg-ds.
        RpcMap config = new RpcMap();
        config.put("updateModel", true);
        config.put("forceSync", new Long[] {ds.getId()});
        execute(new UpdateEntityAction<>("models", model, new RpcMap(), config));
        assertEquals(List.of("id", "full_name", "email", "phone"), columns("j17.customer"));
        // The resync wrote exactly one history entry; its session id loads the HTML report that
        // lists phone as NEW.
        List<UIBaseEntity> history = load("ds-sync-history", null);
        assertEquals(1, history.size());
        String html = execute(new LoadSyncSessionHistoryHtmlAction(((UIDataSourceSyncHistory) history.get(0)).getSessionId())).getValue();
        assertTrue(html, html.contains("phone") && html.contains("NEW"));
    }

    @Test
    public void d_merge() throws Exception {
        // Three changes for the merge: a column rename, a wider phone column (20 to 30) and a view
        // rename, none of them known to the model yet.
        sql(PG_URL, "ALTER TABLE j17.customer RENAME COLUMN email TO email_address",
                "ALTER TABLE j17.customer ALTER COLUMN phone TYPE VARCHAR(30)",
                "ALTER VIEW j17.customer_names RENAME TO customer_list");
        // Data source 0 of the only model is pg-ds, as created in c_models.
        long dsId = ((UIModel) load("models", null).get(0)).getDataSources().get(0).getId();
        // The modeling preview builds the tree of sync pairs that pairs() reads.
        execute(new PreviewAction("modeling", dsId, false));
        // The empty path gives the root pair; its children include the j17.customer pair.
        UISyncPair root = (UISyncPair) pairs(new Long[0]).get(0);
        UISyncPair customer = find(pairs(new Long[] {root.getId()}), "j17.customer");
        // Selection NONE on the root clears its children too, as the customer pair shows; ALL then
        // selects everything again before single choices are made.
        execute(new SelectSyncPairAction(root.getId(), SelectSyncPairAction.Selection.NONE, false));
        assertFalse(find(pairs(new Long[] {root.getId()}), "j17.customer").isSelected());
        execute(new SelectSyncPairAction(root.getId(), SelectSyncPairAction.Selection.ALL, false));

        // keep the stored size of phone
        UISyncPair phone = find(pairs(new Long[] {root.getId(), customer.getId()}), "phone");
        // The phone pair's attributes are sorted by property name and the Size one is picked;
        // selecting it keeps the model's 20 instead of the database's 30, which the size check
        // after the merge shows.
        UISyncPairAttribute size = (UISyncPairAttribute) load("changePropertyStore", Map.of("changeId", phone.getId(), "sortField", "propertyName")).stream()
                .filter(a -> ((UISyncPairAttribute) a).getPropertyName().equals("Size")).findFirst().get();
        execute(new SelectSyncAttributePairAction(phone.getId(), size.getId()));

        // email was renamed to email_address
        UIMatchSyncPair match = (UIMatchSyncPair) load("detectRenamesStore",
                Map.of("changeId", customer.getId(), "deletedOnly", true, "similarity", 50)).get(0);
        assertEquals("email_address", match.getTargetName());
        // selecting on another pair keeps the detection of customer
        execute(new SelectSyncPairAction(root.getId(), SelectSyncPairAction.Selection.ALL, false));
        // The match is selected and then applied as a rename instead of a delete plus an add.
        execute(new SelectMatchPairAction(match.getId()));
        execute(new ApplyRenameDetectionAction());

        // the view was renamed: mapped by hand
        UIBaseEntity source = load("manualMappingStore", Map.of("source", true, "query", "customer_names")).get(0);
        UIBaseEntity target = load("manualMappingStore", Map.of("source", false, "query", "customer_list")).get(0);
        execute(new ManualMapAction(source.getId(), target.getId()));

        // The preview HTML shows the rename with the &rarr; entity and contains the word COPIED.
        String preview = execute(new GeneratePreviewAction(0)).getValue();
        assertTrue(preview, preview.contains("email &rarr; email_address") && preview.contains("COPIED"));
        execute(new CompleteSyncAction(false));
        // The merge kept the column position: email_address sits where email was, not at the end.
        assertEquals(List.of("id", "full_name", "email_address", "phone"), columns("j17.customer"));
        // Index 3 is phone, the fourth column; its size is still 20 because the Size attribute
        // choice kept the stored value.
        assertEquals(Integer.valueOf(20), ((UIColumn) load("columns", Map.of("name", "j17", "ds", "pg-ds",
                "object", "j17.customer", "type", 0)).get(3)).getSize());
        // The manual mapping turned the view into customer_list and left no object under the old
        // name.
        assertTrue(objects().contains("j17.customer_list"));
        assertFalse(objects().contains("j17.customer_names"));

        // a data source deleted from the models list leaves the model with the other one
        UIModel model = (UIModel) load("models", null).get(0);
        execute(new DeleteEntityAction<>("models", model.getDataSources().get(1), new RpcMap()));
        assertEquals(List.of(model.getDataSources().get(0).getId()), ((UIModel) load("models", null).get(0))
                .getDataSources().stream().map(UIModelDataSource::getId).collect(Collectors.toList()));
    }

    /**
     * Names of the pg-ds objects in model j17, with any public. prefix removed before the tests
     * compare them.
     */
    private static List<String> objects() throws Exception {
        return load("objects", Map.of("name", "j17", "ds", "pg-ds")).stream()
                .map(o -> ((UIModelDataSourceObject) o).getName().replace("public.", "")).collect(Collectors.toList());
    }

    /**
     * Column names of one object of pg-ds, in the order the columns store returns them.
     */
    private static List<String> columns(String table) throws Exception {
        return load("columns", Map.of("name", "j17", "ds", "pg-ds", "object", table, "type", 0)).stream()
                .map(c -> ((UIColumn) c).getName()).collect(Collectors.toList());
    }

    /** the pairs below the path of pair ids (from the root); the root itself for an empty path */
    private static List<UIBaseEntity> pairs(Long[] into) throws Exception {
        // Each id in the path goes one level deeper: {root} lists the root's children, {root,
        // customer} the pairs under customer, as d_merge uses it.
        return load("refershChangeStore", Map.of("parent", true, "into", into));
    }

    private static UISyncPair find(List<UIBaseEntity> pairs, String name) {
        // Gives the first pair whose source name matches; get() throws NoSuchElementException when
        // none does, which fails the test.
        return (UISyncPair) pairs.stream().filter(p -> name.equals(((UISyncPair) p).getSourceName())).findFirst().get();
    }

    /** connection.database -> Deleted flag of the inventory's databases */
    private static Map<String, Object> inventory() throws Exception {
        // Keys join the connection and database names, as pg.dbm_test; Collectors.toMap throws on
        // a duplicate key, and only a Deleted value of Boolean.TRUE gives true.
        return load("inv_database_store", null).stream().map(d -> (UIDatabase) d).collect(Collectors.toMap(
                d -> d.getConnectionName() + "." + d.getDatabaseName(), d -> Boolean.TRUE.equals(d.getCustomData("Deleted"))));
    }

    private static UIConnectionInfo connection(String name) throws Exception {
        // Searches the first page of the connections store; get() throws when the name is absent.
        return (UIConnectionInfo) load("connections", null).stream()
                .filter(c -> ((UIConnectionInfo) c).getName().equals(name)).findFirst().get();
    }

    /**
     * Builds an unsaved connection; the user name is always dbm_test and only the password varies,
     * as with wrong in a_connections.
     */
    private static UIConnectionInfo connection(String name, String driver, String url, String password) {
        UIConnectionInfo c = new UIConnectionInfo();
        c.setName(name);
        c.setDriver(driver);
        c.setUrl(url);
        c.setUsername("dbm_test");
        c.setPassword(password);
        return c;
    }

    private static <R extends Result> R execute(Action<R> action) throws Exception {
        // Every action goes to the project created in start().
        return client.execute(project, action);
    }

    private static <T extends UIBaseEntity> T create(String store, T model) throws Exception {
        // The extra map is empty; returns the stored entity, with its id, from the status.
        return execute(new CreateEntityAction<T>(store, model, new RpcMap())).getModel();
    }

    private static List<UIBaseEntity> load(String store, Map<String, Object> config) throws Exception {
        // Only the first page of up to 100 rows is read, sorted by type; each config entry is then
        // set on the load config as a property, which is where the stores read their filters from.
        BasePagingLoadConfig loadConfig = new BasePagingLoadConfig(0, 100);
        loadConfig.setSortField("type");
        if (config != null) {
            config.forEach(loadConfig::set);
        }
        ExPagingLoadResult<UIBaseEntity> result = execute(new PagingLoadAction<UIBaseEntity>(store, loadConfig));
        return result.getData();
    }

    private static void sql(String url, String... statements) throws Exception {
        // JDBC connections start in auto-commit mode, so each statement commits on its own, which
        // PostgreSQL needs for CREATE and DROP DATABASE; a failing statement throws and the rest
        // are skipped.
        try (Connection c = DriverManager.getConnection(url, "dbm_test", "dbm_test"); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }
}
