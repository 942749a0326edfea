/*
 * Before any test runs, start() launches the update server process and reads its port from the
 * first line it prints. It points update.url there before starting the app, logs in the admin, and
 * creates the "admin-jobs" project whose id inProject() sends with project calls. All tests share
 * the static admin client and project. The second user is created by the first bob() call and
 * reused after that, so a test that changes bob's password, role or enabled state sets it back
 * before it ends. HTTP checks use get and body, with Basic credentials, a sid query parameter or
 * an API key header.
 */
package com.sydeto.dbmaster.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.extjs.gxt.ui.client.data.BaseListLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.sydeto.dbmaster.boot.RunningApp;
import com.sydeto.dbmaster.custom.field.client.editor.command.LoadCustomEditorConfigAction;
import com.sydeto.dbmaster.custom.field.client.editor.command.SaveCustomEditorConfigAction;
import com.sydeto.dbmaster.custom.field.client.editor.model.UIDisplayCustomFieldConfig;
import com.sydeto.dbmaster.custom.field.client.model.UICustomFieldConfig;
import com.sydeto.dbmaster.custom.field.client.model.UICustomObjectType;
import com.sydeto.dbmaster.gwt.module.bulk.client.action.BulkOperationAction;
import com.sydeto.dbmaster.gwt.module.bulk.client.action.BulkSelectAction;
import com.sydeto.dbmaster.gwt.module.files.client.model.UIFile;
import com.sydeto.dbmaster.gwt.module.permission.client.model.UIPermission;
import com.sydeto.dbmaster.gwt.module.project.client.model.UIProject;
import com.sydeto.dbmaster.gwt.log.shared.DbMasterRemoteLoggingService;
import com.sydeto.dbmaster.gwt.module.systemlog.client.action.ReconfigureSystemLogAction;
import com.sydeto.dbmaster.gwt.module.systemlog.client.action.ReconfigureSystemLogAction.SystemLogReconfigurationResult;
import com.sydeto.dbmaster.gwt.module.user.client.command.SuggestUserAction;
import com.sydeto.dbmaster.gwt.module.user.client.command.UserApiKeyAction;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.dbmaster.grid.client.IColumnConfigState;
import com.sydeto.dbmaster.grid.client.command.LoadGridStateAction;
import com.sydeto.dbmaster.grid.client.command.SaveGridStateAction;
import com.sydeto.dbmaster.grid.client.model.ColumnConfigState;
import com.sydeto.dbmaster.rpc.GwtRpcClient;
import com.sydeto.dbmaster.wire.client.dispatch.DbMasterRequestContext;
import com.sydeto.dbmaster.wire.client.dispatch.action.CheckUpdateAction;
import com.sydeto.dbmaster.wire.client.dispatch.action.GetContextAction;
import com.sydeto.dbmaster.wire.client.dispatch.action.LoginAction;
import com.sydeto.dbmaster.gwt.module.license.client.model.DbMasterLicenseExceedException;
import com.sydeto.gwt.suggestion.client.SuggestionAction;
import com.sydeto.gwt.suggestion.client.model.ISuggestionModel;
import com.sydeto.itinventory.client.model.UIFeedItem;
import com.sydeto.itinventory.client.model.UIJob;
import com.sydeto.itinventory.client.model.UIServer;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.persistence.shared.Status;
import com.sydeto.persistence.shared.command.CreateEntityAction;
import com.sydeto.persistence.shared.command.DeleteEntityAction;
import com.sydeto.persistence.shared.command.ListLoadAction;
import com.sydeto.persistence.shared.command.PagingLoadAction;
import com.sydeto.persistence.shared.command.UpdateEntityAction;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.sydeto.persistence.shared.entity.UICustomObjectEntity;
import com.sydeto.util.VersionHelper;

import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The administration and helper jobs on the started program, as the admin (and a second user) over
 * GWT RPC and plain HTTP: custom fields, projects, users and permissions, files, system log, update
 * check against the stand-in of stubs/update-server, suggestions, grid state, news feed.
 */
public class AdminJobsIT {
    /**
     * Used by the admin and by every user created here. The password test switches bob to another
     * one and then restores this one, so later bob() logins still work.
     */
    private static final String PASSWORD = "secret";
    /**
     * Shared by all tests. start() configures it and only then calls start on it, since update.url
     * has to be known when the app starts.
     */
    @ClassRule
    public static final RunningApp app = new RunningApp();
    /**
     * The update server process runs for the whole class and is destroyed in stop().
     */
    private static Process updateServer;
    /**
     * Temporary file whose content the update server reports as the latest version; checkUpdate
     * rewrites it between calls.
     */
    private static File latestVersion;
    private static GwtRpcClient admin;
    /**
     * The admin's own id, needed to ask for the admin's API key in customFieldOnServers.
     */
    private static Long adminId;
    /**
     * Id of the "admin-jobs" project that inProject() and the file upload form send with each
     * call.
     */
    private static Long projectId;

    @BeforeClass
    public static void start() throws Exception {
        latestVersion = File.createTempFile("latest-version", ".txt");
        // The server is a single-file Java source run by the same JDK that runs the tests. The
        // working directory is the parent of RunningApp.DIST, so the relative source path resolves
        // there. Error output is merged so the one line read below is never blocked behind unread
        // stderr.
        updateServer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/update-server/UpdateServer.java", "0", latestVersion.getPath())
                .directory(RunningApp.DIST.getParentFile()).redirectErrorStream(true).start();
        // The first line is read once; its text must begin with "port ", so for example "port
        // 41234" yields "41234" below.
        String line = new BufferedReader(new InputStreamReader(updateServer.getInputStream(), StandardCharsets.UTF_8)).readLine();
        app.setting("update.url", "http://localhost:" + line.substring("port ".length()) + "/");
        app.start();
        admin = new GwtRpcClient(app.url(""));
        adminId = ((UIUser) admin.execute(new LoginAction("admin", PASSWORD, false))).getId();
        UIProject project = new UIProject();
        project.setName("admin-jobs");
        // The "type" config entry makes the new project an inventory project, which the server,
        // job and custom object tests need.
        projectId = admin.execute(new CreateEntityAction<>("projects", project, config("type", "inventory"))).getModel().getId();
    }

    @AfterClass
    public static void stop() throws Exception {
        updateServer.destroy();
        latestVersion.delete();
    }

    /**
     * Builds the one-entry config map that several actions take, for example type=inventory for a
     * new project.
     */
    private static RpcMap config(String key, Object value) {
        RpcMap map = new RpcMap();
        map.put(key, value);
        return map;
    }

    private static DbMasterRequestContext inProject() {
        return new DbMasterRequestContext(projectId);
    }

    /** A page of the store in the project; keyValues: config entries, key then value. */
    private static <T extends UIBaseEntity> List<T> page(GwtRpcClient client, String store, Object... keyValues) throws Exception {
        // Reads rows 0 to 99, so a store holding more than 100 rows is cut off here. The bob()
        // existence check relies on this too.
        BasePagingLoadConfig config = new BasePagingLoadConfig(0, 100);
        // keyValues is read in pairs; an odd count makes the last key read past the end and throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            config.set((String) keyValues[i], keyValues[i + 1]);
        }
        return client.execute(inProject(), new PagingLoadAction<T>(store, config)).getData();
    }

    /** The first page, of limit rows, of the store in the given project. */
    private static <T extends UIBaseEntity> ExPagingLoadResult<T> load(GwtRpcClient client, Long project, String store, int limit) throws Exception {
        // Unlike page, this takes an explicit project and limit and returns the whole result, so
        // tests can check the total length against the rows returned.
        return client.execute(new DbMasterRequestContext(project), new PagingLoadAction<T>(store, new BasePagingLoadConfig(0, limit)));
    }

    /** A second user, with CONTRIBUTOR in the project: made once, shared by the tests. */
    private static synchronized GwtRpcClient bob() throws Exception {
        // The check, together with synchronized, makes the user and permission be created no more
        // than once whatever the test order. Every call still logs in on a new client, so each
        // test gets its own session.
        if (page(admin, "users").stream().noneMatch(u -> "bob".equals(((UIUser) u).getUserName()))) {
            admin.execute(new CreateEntityAction<>("users", user("bob"), null));
            UIPermission permission = new UIPermission();
            permission.setUserName("bob");
            permission.setRole(UIPermission.UIRole.CONTRIBUTOR);
            // The permission is made in the admin-jobs project only; bob has no rights in projects
            // created later unless a test adds them.
            admin.execute(inProject(), new CreateEntityAction<>("permissions", permission, null));
        }
        GwtRpcClient bob = new GwtRpcClient(app.url(""));
        bob.execute(new LoginAction("bob", PASSWORD, false));
        return bob;
    }

    private static UIUser user(String name) {
        UIUser user = new UIUser();
        user.setUserName(name);
        user.setPassword(PASSWORD);
        return user;
    }

    /**
     * The authorization argument is "user:password", sent as HTTP Basic after Base64 encoding of
     * its UTF-8 bytes; null sends no header.
     */
    private static HttpURLConnection get(String path, String authorization) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(app.url(path)).openConnection();
        if (authorization != null) {
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(authorization.getBytes(StandardCharsets.UTF_8)));
        }
        return con;
    }

    private static String body(HttpURLConnection con) throws Exception {
        // For error statuses getInputStream throws, so this is only called where a successful
        // answer is expected.
        return IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
    }

    @Test
    public void customFieldOnServers() throws Exception {
        // A project-level string field for servers, added through the custom-field store.
        admin.execute(inProject(), new CreateEntityAction<>("custom-field", field(UIServer.RPC_ID, "Rack"), null));
        // a name is taken once per class in a project: again refused, for another class or project taken
        assertEquals(Status.Error.ADDED, admin.execute(inProject(), new CreateEntityAction<>("custom-field", field(UIServer.RPC_ID, "Rack"), null)).getError());
        // Same name for the job class is accepted, so the uniqueness check is per class.
        assertNull(admin.execute(inProject(), new CreateEntityAction<>("custom-field", field(UIJob.RPC_ID, "Rack"), null)).getError());
        UIProject other = new UIProject();
        other.setName("other-racks");
        Long otherId = admin.execute(new CreateEntityAction<>("projects", other, config("type", "inventory"))).getModel().getId();
        // The same field in another project is also accepted, so the name is unique only within
        // one project.
        assertNull(admin.execute(new DbMasterRequestContext(otherId), new CreateEntityAction<>("custom-field", field(UIServer.RPC_ID, "Rack"), null)).getError());
        UIServer server = new UIServer();
        // Custom field values travel under "custom-" plus the field name, standard fields like the
        // server name included.
        server.set("custom-" + UIServer.SERVER_NAME, "racked-srv");
        server.set("custom-Rack", "R7");
        admin.execute(inProject(), new CreateEntityAction<>(UIServer.STORE, server, null));
        assertTrue(page(admin, UIServer.STORE).stream().anyMatch(s -> "R7".equals(s.get("custom-Rack"))));
        // the admin's personal field: bob, a contributor, can neither make it project-wide nor delete it
        UICustomFieldConfig personal = field(UIServer.RPC_ID, "Shelf");
        personal.setLevel(UICustomFieldConfig.Level.PERSONAL);
        personal = admin.execute(inProject(), new CreateEntityAction<>("custom-field", personal, null)).getModel();
        personal.setLevel(UICustomFieldConfig.Level.PROJECT);
        GwtRpcClient bob = bob();
        try {
            // Bob is a contributor in the project, yet changing the level of the admin's personal
            // field must fail.
            bob.execute(inProject(), new UpdateEntityAction<>("custom-field", personal, null, null));
            fail("contributor made another user's field project-wide");
        } catch (Exception e) {
            // expected
        }
        try {
            bob.execute(inProject(), new DeleteEntityAction<>("custom-field", personal, null));
            fail("contributor deleted another user's field");
        } catch (Exception e) {
            // expected
        }

        // The key belongs to the admin and is sent in the X-Api-Key header below; the REST path
        // names the project by its name rather than its id.
        String key = admin.execute(new UserApiKeyAction(adminId, true)).getApiKey();
        HttpURLConnection fields = get("/api/projects/admin-jobs/fields", null);
        fields.setRequestProperty("X-Api-Key", key);
        // The body is the project's field list as JSON text; the check only looks for the field
        // name in it.
        assertTrue(body(fields).contains("Rack"));
    }

    @Test
    public void templatesTypesObjectsAndEditors() throws Exception {
        // a template field is copied into each new project
        admin.execute(new CreateEntityAction<>("template-field", field(UIServer.RPC_ID, "Owner"), config("id", "inventory")));
        UIProject project = new UIProject();
        project.setName("templated");
        Long templated = admin.execute(new CreateEntityAction<>("projects", project, config("type", "inventory"))).getModel().getId();
        // Fields are read with an unpaged list load in the new project's context, where the copied
        // template field must appear.
        List<UICustomFieldConfig> fields = admin.execute(new DbMasterRequestContext(templated),
                new ListLoadAction<UICustomFieldConfig>("custom-field", new BaseListLoadConfig())).getData();
        assertTrue(fields.stream().anyMatch(f -> "Owner".equals(f.getName())));

        // a custom type with a field, two objects, removed by the bulk delete
        UICustomObjectType type = new UICustomObjectType();
        // The type's class name is also the rpc id that custom objects and fields of this type
        // carry.
        type.setClazz("rack");
        type.setCaption("Racks");
        type.setCreate(true);
        type.setUpdate(true);
        type.setDelete(true);
        admin.execute(inProject(), new CreateEntityAction<>("custom-type", type, null));
        admin.execute(inProject(), new CreateEntityAction<>("custom-field", field("rack", "Label"), null));
        for (String label : new String[] {"r1", "r2"}) {
            UICustomObjectEntity object = new UICustomObjectEntity();
            // A custom object names its type only through its rpc id, so this must equal the class
            // set on the type.
            object.setRpcId("rack");
            object.set("custom-Label", label);
            admin.execute(inProject(), new CreateEntityAction<>("custom-object", object, null));
        }
        // The "type" entry restricts the page to objects of the rack type.
        List<UICustomObjectEntity> racks = page(admin, "custom-object", "type", "rack");
        assertEquals(2, racks.size());
        // the page that holds a given object is found among the objects that the query leaves
        long r2 = racks.stream().filter(r -> "r2".equals(r.get("custom-Label"))).findFirst().get().getId();
        // With name r2, query Label=r2 and limit 1, the returned page is exactly the one holding
        // r2 among the filtered objects, so only r2's id comes back.
        assertEquals(List.of(r2), page(admin, "custom-object", "type", "rack", "name", r2, "query", "Label=r2", "limit", 1)
                .stream().map(UIBaseEntity::getId).collect(Collectors.toList()));
        // The export is a plain download: the session travels as the sid parameter and the project
        // by name; the q and s parameters are left empty.
        HttpURLConnection export = get("/rpc/download/export_custom_object?sid=" + admin.getSid()
                + "&project=admin-jobs&t=rack&a=Label&q=&s=", null);
        assertEquals(200, export.getResponseCode());
        assertTrue(IOUtils.toByteArray(export.getInputStream()).length > 0);
        // the snapshot selects all; one is unselected, the other deleted
        page(admin, "custom-object", "type", "rack", "bulk", "snapshot-take");
        assertEquals(1, admin.execute(inProject(), new BulkSelectAction("custom-object", new long[] {racks.get(0).getId()}, false)).getValue());
        // The delete runs on the selection left in the snapshot, so only r2 is removed, as the
        // checks below show.
        admin.execute(inProject(), new BulkOperationAction("custom-object", null, "customobject-delete", new RpcMap()));
        List<UICustomObjectEntity> left = page(admin, "custom-object", "type", "rack");
        assertEquals(1, left.size());
        assertEquals(racks.get(0).getId(), left.get(0).getId());
        // a snapshot of this project's racks, run under another project: none deleted
        page(admin, "custom-object", "type", "rack", "bulk", "snapshot-take");
        // The snapshot was taken for admin-jobs, but the delete runs in the templated project's
        // context, and the rack must survive.
        admin.execute(new DbMasterRequestContext(templated), new BulkOperationAction("custom-object", null, "customobject-delete", new RpcMap()));
        assertEquals(1, page(admin, "custom-object", "type", "rack").size());

        // the editor layout of the type's fields, saved and read back
        List<UIDisplayCustomFieldConfig> layout = admin.execute(inProject(), new LoadCustomEditorConfigAction("ed",
                new ArrayList<>(List.of("rack")))).getValue().get("rack");
        layout.get(0).setWidth(333);
        admin.execute(inProject(), new SaveCustomEditorConfigAction("ed", "rack", false, layout));
        // The saved width is read back through a fresh load, so it must come from the server, not
        // from the local list.
        assertEquals(333, admin.execute(inProject(), new LoadCustomEditorConfigAction("ed",
                new ArrayList<>(List.of("rack")))).getValue().get("rack").get(0).getWidth().intValue());
    }

    /**
     * Every field made by this helper is a project-level string field; callers change the level
     * where they need it.
     */
    private static UICustomFieldConfig field(String rpcId, String name) {
        UICustomFieldConfig field = new UICustomFieldConfig();
        field.setName(name);
        field.setRpcId(rpcId);
        field.setType(UICustomFieldConfig.UICustomType.STRING);
        field.setLevel(UICustomFieldConfig.Level.PROJECT);
        return field;
    }

    @Test
    public void projectsUsersPermissions() throws Exception {
        // a load with name and type selects the project: the project-scoped user list answers
        List<UIProject> projects = page(admin, "projects", "name", "admin-jobs", "type", "inventory");
        assertEquals(1, projects.size());
        // Creating bob uses the second user seat, which the licence check below counts on.
        GwtRpcClient bob = bob();
        // the licence allows two active users: a third is refused until one is disabled
        try {
            admin.execute(new CreateEntityAction<>("users", user("carol"), null));
            fail("third active user");
        } catch (DbMasterLicenseExceedException e) {
            // expected
        }
        // Disabling bob frees an active seat so that carol can be created.
        UIUser bobUser = (UIUser) page(admin, "users").stream().filter(u -> "bob".equals(((UIUser) u).getUserName())).findFirst().get();
        bobUser.setDisabled(true);
        admin.execute(new UpdateEntityAction<>("users", bobUser, null, null));
        UIUser carol = admin.execute(new CreateEntityAction<>("users", user("carol"), null)).getModel();
        // The prefix "caro" matches carol alone; the three false flags are passed unchanged.
        assertEquals(1, admin.execute(new SuggestUserAction("caro", false, false, false)).getValue().size());
        // Carol is removed and bob enabled again so the seat count and bob's access are as before
        // for other tests.
        admin.execute(new DeleteEntityAction<>("users", carol, null));
        bobUser.setDisabled(false);
        admin.execute(new UpdateEntityAction<>("users", bobUser, null, null));
        // bob changes his own password from his profile (a config): the new one logs in
        UIUser me = (UIUser) bob.execute(new GetContextAction());
        me.setPassword("secret2");
        // A non-null config map is passed with bob's own user object, unlike the admin's updates
        // above that pass null.
        bob.execute(new UpdateEntityAction<>("users", me, null, new RpcMap()));
        // The login on a new client throws if the password did not change, failing the test.
        new GwtRpcClient(app.url("")).execute(new LoginAction("bob", "secret2", false));
        me.setPassword(PASSWORD);
        bob.execute(new UpdateEntityAction<>("users", me, null, new RpcMap()));
        // bob is a contributor: he sees the project's users and reads the permissions, but can't change them
        assertTrue(page(bob, "user-permissions", "p", true).stream().anyMatch(u -> "bob".equals(((UIUser) u).getUserName())));
        List<UIPermission> permissions = page(bob, "permissions");
        // Two permissions exist in the project, and bob, though only a contributor, may read both.
        assertEquals(2, permissions.size());
        // With limit 1 the page holds one row while the total length still counts both
        // permissions.
        ExPagingLoadResult<UIPermission> first = load(bob, projectId, "permissions", 1);
        assertEquals(1, first.getData().size());
        assertEquals(2, first.getTotalLength());
        UIPermission own = permissions.stream().filter(p -> "bob".equals(p.getUserName())).findFirst().get();
        own.setRole(UIPermission.UIRole.FULL_CONTROL);
        try {
            bob.execute(inProject(), new UpdateEntityAction<>("permissions", own, null, null));
            fail("contributor changed a permission");
        } catch (Exception e) {
            // expected
        }
        // The admin may grant full control, and bob then reads that role back as his own.
        admin.execute(inProject(), new UpdateEntityAction<>("permissions", own, null, null));
        assertEquals(UIPermission.UIRole.FULL_CONTROL, ((UIPermission) page(bob, "permissions").stream()
                .filter(p -> "bob".equals(((UIPermission) p).getUserName())).findFirst().get()).getRole());
        // full control here gives no rights on a permission of another project
        UIProject other = new UIProject();
        other.setName("other-perms");
        Long otherId = admin.execute(new CreateEntityAction<>("projects", other, config("type", "inventory"))).getModel().getId();
        UIPermission foreign = new UIPermission();
        foreign.setUserName("bob");
        foreign.setRole(UIPermission.UIRole.READONLY);
        foreign = admin.execute(new DbMasterRequestContext(otherId), new CreateEntityAction<>("permissions", foreign, null)).getModel();
        foreign.setRole(UIPermission.UIRole.FULL_CONTROL);
        try {
            // Bob now has full control in admin-jobs, but the permission belongs to the other
            // project, where he is read-only.
            bob.execute(inProject(), new UpdateEntityAction<>("permissions", foreign, null, null));
            fail("permission of another project changed");
        } catch (Exception e) {
            // expected
        }
        // The admin reads the other project directly to confirm the permission is still READONLY.
        assertTrue(load(admin, otherId, "permissions", 100).getData().stream()
                .anyMatch(p -> "bob".equals(((UIPermission) p).getUserName()) && ((UIPermission) p).getRole() == UIPermission.UIRole.READONLY));
        // Bob goes back to contributor, because other tests expect his contributor rights to be
        // refused.
        own.setRole(UIPermission.UIRole.CONTRIBUTOR);
        admin.execute(inProject(), new UpdateEntityAction<>("permissions", own, null, null));
    }

    @Test
    public void files() throws Exception {
        // Without a sid the upload is refused with status 500.
        assertEquals(500, upload("/rpc/upload/file", "notes.txt"));
        assertEquals(200, upload("/rpc/upload/file?sid=" + admin.getSid(), "notes.txt"));
        List<UIFile> files = page(admin, "files");
        assertEquals(1, files.size());
        assertEquals("notes.txt", files.get(0).get(UIFile.NAME));
        // Downloads take the session as sid and the project by name; the content is the text the
        // upload form carried.
        assertEquals("hello files", body(get("/rpc/download/file?sid=" + admin.getSid() + "&project=admin-jobs&name=notes.txt", null)));
        admin.execute(inProject(), new DeleteEntityAction<>("files", files.get(0), null));
        assertTrue(page(admin, "files").isEmpty());
    }

    /** Posts a form with the project id, then the file part. */
    private static int upload(String path, String name) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(app.url(path)).openConnection();
        con.setDoOutput(true);
        // The boundary XyZ must match the delimiters written in the body below.
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = con.getOutputStream()) {
            // The project part comes before the file part and carries projectId; the file content
            // is always "hello files".
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"project\"\r\n\r\n" + projectId + "\r\n"
                    + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                    + "Content-Type: text/plain\r\n\r\nhello files\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        int code = con.getResponseCode();
        // Only a 200 answer is read, since reading an error response's input stream throws.
        if (code == 200) {
            assertTrue(body(con).contains("OK"));
        }
        return code;
    }

    @Test
    public void systemLog() throws Exception {
        assertEquals(401, get("/system-log", null).getResponseCode());
        // A wrong password gets 401 just like no credentials.
        assertEquals(401, get("/system-log/FILE", "admin:wrong").getResponseCode());
        // one file appender: the list is the log itself; the ETag answers 304
        HttpURLConnection log = get("/system-log/FILE", "admin:" + PASSWORD);
        assertTrue(body(log).contains("INFO"));
        HttpURLConnection again = get("/system-log/FILE?sid=" + admin.getSid(), null);
        // Sending back the ETag received earlier asks for the same log again, and an unchanged log
        // answers 304. This request is authenticated by sid, not Basic.
        again.setRequestProperty("If-None-Match", log.getHeaderField("ETag"));
        assertEquals(304, again.getResponseCode());

        SystemLogReconfigurationResult current = admin.execute(ReconfigureSystemLogAction.loadConfig());
        assertTrue(current.isPermanentConfig());
        // A second file appender is inserted just before the root logger, writing to
        // logs/second.log under the app's data directory.
        String second = current.getLoggerXmlConfig().replace("<root", "<appender name=\"SECOND\" class=\"ch.qos.logback.core.FileAppender\">"
                + "<file>" + new File(app.dataDir(), "logs/second.log").getPath() + "</file><encoder><pattern>%msg%n</pattern></encoder></appender><root");
        try {
            // The save passes the version returned by loadConfig; bob is not an admin, so the call
            // must fail.
            bob().execute(ReconfigureSystemLogAction.saveConfig(second, false, current.getVersion()));
            fail("not an admin");
        } catch (Exception e) {
            // expected
        }
        SystemLogReconfigurationResult edited = admin.execute(ReconfigureSystemLogAction.saveConfig(second, false, current.getVersion()));
        // Saving with false leaves the permanent configuration untouched, and the result reports
        // that.
        assertEquals(false, edited.isPermanentConfig());
        String list = body(get("/system-log", "admin:" + PASSWORD));
        assertTrue(list, list.contains("/system-log/FILE") && list.contains("/system-log/SECOND"));
        // Restoring passes the version of the edited configuration, and the permanent XML must
        // come back exactly as it was.
        SystemLogReconfigurationResult restored = admin.execute(ReconfigureSystemLogAction.restorePermanent(edited.getVersion()));
        assertTrue(restored.isPermanentConfig());
        assertEquals(current.getLoggerXmlConfig(), restored.getLoggerXmlConfig());

        // a client log record, over GWT RPC with no login, lands in the log
        LogRecord record = new LogRecord(Level.SEVERE, "client says hello");
        record.setLoggerName("ui");
        // The GWT RPC call is built by hand, since it is made without a login: module base,
        // permutation "none", service interface and method name come first.
        ServerSerializationStreamWriter writer = new ServerSerializationStreamWriter(RPC.getDefaultSerializationPolicy());
        writer.prepareToWrite();
        for (String s : new String[] {app.url("/repo/"), "none", DbMasterRemoteLoggingService.class.getName(), "logOnServer"}) {
            writer.writeString(s);
        }
        // Three parameters, each declared as ArrayList, then their values; the third holds the log
        // record.
        writer.writeInt(3);
        for (int i = 0; i < 3; i++) {
            writer.writeString(ArrayList.class.getName());
        }
        writer.writeObject(new ArrayList<>(List.of("/page")));
        writer.writeObject(new ArrayList<>(List.of("no-sid")));
        writer.writeObject(new ArrayList<>(List.of(record)));
        // GwtRpcClient's private static parse and toRequest turn the writer's output into a
        // request body; they are invoked with null because they are static.
        Method parse = GwtRpcClient.class.getDeclaredMethod("parse", String.class);
        Method toRequest = GwtRpcClient.class.getDeclaredMethod("toRequest", List.class);
        parse.setAccessible(true);
        toRequest.setAccessible(true);
        HttpURLConnection rpc = (HttpURLConnection) new URL(app.url("/rpc/log")).openConnection();
        rpc.setDoOutput(true);
        rpc.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
        rpc.setRequestProperty("X-GWT-Permutation", "none");
        rpc.setRequestProperty("X-GWT-Module-Base", app.url("/repo/"));
        try (OutputStream out = rpc.getOutputStream()) {
            out.write(((String) toRequest.invoke(null, parse.invoke(null, writer.toString()))).getBytes(StandardCharsets.UTF_8));
        }
        // A successful GWT RPC answer starts with "//OK".
        assertTrue(body(rpc).startsWith("//OK"));
        String text = body(get("/system-log/FILE", "admin:" + PASSWORD));
        // The record's logger name "ui" appears in the file log as "gwt:ui".
        assertTrue(text, text.contains("gwt:ui") && text.contains("client says hello"));
    }

    @Test
    public void checkUpdate() throws Exception {
        Files.write(latestVersion.toPath(), "1.0.999.0\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("1.0.999.0", admin.execute(new CheckUpdateAction()).getValue());
        Files.write(latestVersion.toPath(), VersionHelper.getAppVersion().toString().getBytes(StandardCharsets.UTF_8));
        // When the server reports the running version, there is no update and the value is null.
        assertNull(admin.execute(new CheckUpdateAction()).getValue());
        // Bob is not an admin, and for him the whole result is null rather than a value.
        assertNull(bob().execute(new CheckUpdateAction()));
    }

    @Test
    public void suggestionsAndGridState() throws Exception {
        for (String name : new String[] {"alpha-srv", "beta-srv"}) {
            UIServer server = new UIServer();
            server.set("custom-" + UIServer.SERVER_NAME, name);
            admin.execute(inProject(), new CreateEntityAction<>(UIServer.STORE, server, null));
        }
        // The suggestion for "beta" matches only the second server, and its value is the server
        // name.
        List<ISuggestionModel<Object>> found = admin.execute(inProject(), new SuggestionAction<Object>("servers", "beta")).getValue();
        assertEquals(1, found.size());
        assertEquals("beta-srv", found.get(0).getValue());

        // bob's own layout, and the admin's template that every user without one gets
        GwtRpcClient bob = bob();
        // false saves bob's personal layout of grid g1.
        bob.execute(inProject(), new SaveGridStateAction(false, "g1", columns("c1", 50)));
        // true saves the admin's layout of g2 as a template, which bob gets because he has no g2
        // layout of his own.
        admin.execute(inProject(), new SaveGridStateAction(true, "g2", columns("c2", 70)));
        assertEquals(50, bob.execute(inProject(), new LoadGridStateAction("g1")).getValue().get(0).getWidth());
        assertEquals(70, bob.execute(inProject(), new LoadGridStateAction("g2")).getValue().get(0).getWidth());
        // Bob's personal g1 layout does not show for the admin, who has none.
        assertTrue(admin.execute(inProject(), new LoadGridStateAction("g1")).getValue().isEmpty());
    }

    @Test
    public void newsFeed() throws Exception {
        // feed items come from plug-in scripts (FeedService.createFeedItem): here rows of this
        // project and of another one, written straight into the repository database
        Properties config = new Properties();
        // The connection URL of the repository database comes from the app's config.ini in its
        // data directory.
        try (FileInputStream in = new FileInputStream(new File(app.dataDir(), "config.ini"))) {
            config.load(in);
        }
        try (Connection db = DriverManager.getConnection(config.getProperty("connection.url"), "sa", "")) {
            // Rows are written with fixed high ids straight into the tables; the message is a
            // ContactName-style custom value with entity type FeedItem.
            db.createStatement().execute("INSERT INTO dbm_feed_item (id, project_id) VALUES (900001, " + projectId + ")");
            db.createStatement().execute("INSERT INTO CUSTOMFIELD_VALUE (ENTITY_ID, ENTITY_TYPE, FIELD_NAME, TEXT_VALUE)"
                    + " VALUES (900001, 'FeedItem', 'Message', 'server added')");
            // A second project with its own feed item, which the admin-jobs feed must not show.
            db.createStatement().execute("INSERT INTO project (id, name) VALUES (900002, 'other-feed')");
            db.createStatement().execute("INSERT INTO dbm_feed_item (id, project_id) VALUES (900003, 900002)");
        }
        List<UIFeedItem> feed = page(admin, UIFeedItem.STORE);
        // Only the item of this project is listed, with its message under "custom-Message".
        assertEquals(1, feed.size());
        assertEquals("server added", feed.get(0).get("custom-Message"));
    }

    /**
     * Builds a one-column layout of the given width, as SaveGridStateAction expects.
     */
    private static ArrayList<IColumnConfigState> columns(String id, int width) {
        ColumnConfigState column = new ColumnConfigState();
        column.setColumnId(id);
        column.setType("std");
        column.setWidth(width);
        ArrayList<IColumnConfigState> list = new ArrayList<>();
        list.add(column);
        return list;
    }
}
