/*
 * Starts the packaged application once for the whole class, together with an in-memory LDAP
 * directory and a separate licence server process. It then drives the application over GWT RPC and
 * plain HTTP to check login, sessions, logout, LDAP user creation, the user and connection limits,
 * and the API-key check of the REST API. All tests share one running application and its database,
 * so name order matters. Test a meets an installation with no login yet, and test b counts on
 * admin being the only user so far. The refused helper returns an expected exception so that later
 * asserts can read its flags.
 */
package com.sydeto.dbmaster.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydeto.dbmaster.boot.RunningApp;
import com.sydeto.dbmaster.gwt.module.connection.client.model.UIConnectionInfo;
import com.sydeto.dbmaster.gwt.module.license.client.model.DbMasterLicenseExceedException;
import com.sydeto.dbmaster.gwt.module.license.client.model.UILicense;
import com.sydeto.dbmaster.gwt.module.project.client.model.UIProject;
import com.sydeto.dbmaster.gwt.module.user.client.command.UserApiKeyAction;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.dbmaster.wire.client.dispatch.DbMasterRequestContext;
import com.sydeto.dbmaster.wire.client.dispatch.action.GetContextAction;
import com.sydeto.dbmaster.wire.client.dispatch.action.LoginAction;
import com.sydeto.dbmaster.wire.client.dispatch.action.LogoutAction;
import com.sydeto.dbmaster.wire.client.dispatch.exception.DbMasterAuthenticationException;
import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.ServiceException;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.persistence.shared.Status;
import com.sydeto.persistence.shared.ValidationException;
import com.sydeto.persistence.shared.command.CreateEntityAction;
import com.sydeto.persistence.shared.command.PagingLoadAction;
import com.sydeto.persistence.shared.command.UpdateEntityAction;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Login, context, logout, LDAP and the REST API with an API key on the Enterprise edition as
 * the launcher runs it, over GWT RPC with GwtRpcClient; the licence stand-in refuses activation, so
 * the unlicensed limits hold. Runs in name order: the first test is the first run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginIT {
    @ClassRule
    public static RunningApp app = new RunningApp();

    /**
     * Directory shared by the whole class: built and started in start(), shut down in stop().
     */
    private static InMemoryDirectoryServer ldap;
    /**
     * Child JVM that runs the licence server source file; its first output line names its port.
     */
    private static Process licenceServer;

    @BeforeClass
    public static void start() throws Exception {
        // The base DN must match ldap.userSearchBase and the entries added below. cn=reader is
        // only a bind credential, used by the application as ldap.bindDN, and is not an entry in
        // the tree.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=reader", "readerpw");
        // Port 0 lets the system pick a free loopback port; the real one is read back with
        // getListenPort() when ldap.host is set.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        // The base entry has to exist before its child entries can be added.
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        // Both users get the same password; jdoe fills the second user slot in test b, and jroe is
        // the one over the limit.
        for (String uid : new String[] {"jdoe", "jroe"}) {
            ldap.add("dn: uid=" + uid + ",dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + uid,
                    "cn: J " + uid, "givenName: J", "sn: " + uid, "mail: " + uid + "@example.com", "userPassword: ldappw");
        }
        // The directory must be listening before the application starts, since it authenticates
        // against it.
        ldap.startListening();

        // Runs the source file directly with the current JVM's java launcher, passing 0 as its
        // only argument; stderr is merged into stdout so one reader sees all output.
        licenceServer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File(RunningApp.DIST.getParentFile(), "stubs/licence-server/LicenceServer.java").getPath(), "0")
                .redirectErrorStream(true).start();
        String port = new BufferedReader(new InputStreamReader(licenceServer.getInputStream())).readLine();

        // Points activation at the child process and switches login to LDAP against the in-memory
        // directory. auto_create_user lets a successful LDAP login create an application user,
        // which test b checks.
        app.setting("activation.url", "http://localhost:" + port.substring("port ".length()) + "/license")
                .setting("authentication", "ldap")
                .setting("ldap.host", "ldap://localhost:" + ldap.getListenPort())
                .setting("ldap.userSearchBase", "dc=example,dc=com")
                .setting("ldap.userSearchFilter", "(uid={0})")
                .setting("ldap.bindDN", "cn=reader")
                .setting("ldap.bindPassword", "readerpw")
                .setting("ldap.auto_create_user", "yes");
        // Starts the application only after every setting is in place.
        app.start();
    }

    @AfterClass
    public static void stop() {
        // true also closes open client connections; the child JVM is ended after it.
        ldap.shutDown(true);
        licenceServer.destroy();
    }

    /**
     * Runs first by name. Before any login, GetContextAction is refused with an authentication
     * exception whose isCreate flag is set, and the first admin login then returns an admin user.
     * A wrong password later gives the same exception class with isCreate false.
     */
    @Test
    public void a_firstLoginCreatesTheAdminAndGivesASessionUntilLogout() throws Exception {
        GwtRpcClient client = new GwtRpcClient(app.url(""));
        assertTrue(refused(client, new GetContextAction(), DbMasterAuthenticationException.class).isCreate());
        UIUser admin = client.execute(new LoginAction("admin", "secret", false)).getUser();
        assertTrue(admin.isAdmin());
        // After login the same client is answered by GetContextAction for admin, so the session id
        // it holds is what ties its calls together.
        assertNotNull(client.getSid());
        assertEquals("admin", client.execute(new GetContextAction()).getUser().getUserName());
        // a session id is 16 random bytes, 32 hex digits
        for (int i = 0; i < 20; i++) {
            // A new client on each pass forces a fresh login and a fresh id; the id is the assert
            // message, so a mismatch prints its value.
            GwtRpcClient session = new GwtRpcClient(app.url(""));
            session.execute(new LoginAction("admin", "secret", false));
            assertTrue(session.getSid(), session.getSid().matches("[0-9a-f]{32}"));
        }

        // A separate client, so the failed login leaves the first client's session alone.
        GwtRpcClient other = new GwtRpcClient(app.url(""));
        assertFalse(refused(other, new LoginAction("admin", "wrong", false), DbMasterAuthenticationException.class).isCreate());

        // After logout, the next context call on the same client must be refused with an
        // authentication exception.
        client.execute(new LogoutAction());
        refused(client, new GetContextAction(), DbMasterAuthenticationException.class);
    }

    /**
     * Depends on test a having created admin. With admin in place, jdoe is the second and last
     * user allowed, so jroe is refused with a licence exception whose isUserExceed flag is set.
     */
    @Test
    public void b_ldapUsersLogInAndAreCreatedUpToTheUserLimit() throws Exception {
        GwtRpcClient client = new GwtRpcClient(app.url(""));
        // A wrong LDAP password must give an authentication refusal, not a licence one.
        refused(client, new LoginAction("jdoe", "wrong", false), DbMasterAuthenticationException.class);
        UIUser user = client.execute(new LoginAction("jdoe", "ldappw", false)).getUser();
        assertEquals("jdoe", user.getUserName());
        // The email comes from the LDAP mail attribute of the user created at login.
        assertEquals("jdoe@example.com", user.getEmail());
        assertFalse(user.isAdmin());
        // admin and jdoe are the 2 users allowed without a licence
        assertTrue(refused(new GwtRpcClient(app.url("")), new LoginAction("jroe", "ldappw", false),
                DbMasterLicenseExceedException.class).isUserExceed());

        // once disabled, the LDAP user is refused
        GwtRpcClient admin = new GwtRpcClient(app.url(""));
        admin.execute(new LoginAction("admin", "secret", false));
        user.setDisabled(true);
        // The user returned by jdoe's login is saved through the users store by the admin client.
        admin.execute(new UpdateEntityAction<>("users", user, null, null));
        // A new client, so no open jdoe session is involved; the refusal is a plain
        // ServiceException whose message ends with "is disabled".
        assertTrue(refused(new GwtRpcClient(app.url("")), new LoginAction("jdoe", "ldappw", false),
                ServiceException.class).getMessage().endsWith("is disabled"));
    }

    /**
     * Activation is rejected as a ValidationException, and its text comes from the licence server
     * under the key "v". The unlicensed limit of two connections therefore stays in force.
     */
    @Test
    public void c_theLicenceServerRefusesActivationAndTwoConnectionsStayTheLimit() throws Exception {
        GwtRpcClient client = new GwtRpcClient(app.url(""));
        client.execute(new LoginAction("admin", "secret", false));
        UILicense licence = new UILicense();
        licence.setLicensee("Example");
        // The licence key travels in the extra config map under "license".
        RpcMap key = new RpcMap();
        key.put("license", "KEY");
        ValidationException refusal = refused(client, new CreateEntityAction<>("license", licence, key), ValidationException.class);
        // The whole validation map is the assert message, so a different refusal shows what came
        // back.
        assertTrue(refusal.getValidation().toString(), refusal.getValidation().get("v").contains("stand-in"));

        // Connections are created in a new project, so each call below goes through its request
        // context.
        DbMasterRequestContext project = new DbMasterRequestContext(createProject(client, "limits"));
        // Passes i = 1 and 2 create connections; pass 3 must throw with isConnectionExceed set.
        for (int i = 1; i <= 3; i++) {
            UIConnectionInfo connection = new UIConnectionInfo();
            connection.setName("c" + i);
            connection.setDriver("hsqldb");
            connection.setUrl("jdbc:hsqldb:mem:c" + i);
            CreateEntityAction<UIConnectionInfo> create = new CreateEntityAction<>("connections", connection, new RpcMap());
            if (i < 3) {
                client.execute(project, create);
            } else {
                try {
                    client.execute(project, create);
                    fail("a third connection");
                } catch (DbMasterLicenseExceedException e) {
                    assertTrue(e.isConnectionExceed());
                }
            }
        }
        // the filter without text lists all connections; a name finds its page
        BasePagingLoadConfig all = new BasePagingLoadConfig(0, 100);
        all.set("filter", true);
        // Page size 100 covers them all: only the two connections within the limit exist.
        assertEquals(2, client.execute(project, new PagingLoadAction<UIConnectionInfo>("all-connection", all)).getData().size());
        BasePagingLoadConfig named = new BasePagingLoadConfig(0, 1);
        named.set("name", "c2");
        ExPagingLoadResult<UIConnectionInfo> page = client.execute(project, new PagingLoadAction<UIConnectionInfo>("connections", named));
        // A page of one with name c2 starts at offset 1, not the requested 0: c1 is at 0 and c2 at
        // 1.
        assertEquals(1, page.getOffset());
        assertEquals("c2", page.getData().get(0).getName());
    }

    /**
     * Issues an API key for admin. The project's servers list then answers 200 JSON with that key,
     * 401 with no key header and 403 with a wrong key.
     */
    @Test
    public void d_restAnswersWithTheApiKeyOnly() throws Exception {
        GwtRpcClient client = new GwtRpcClient(app.url(""));
        UIUser admin = client.execute(new LoginAction("admin", "secret", false)).getUser();
        createProject(client, "rest");
        String key = client.execute(new UserApiKeyAction(admin.getId(), true)).getApiKey();

        // The project is named in the path by its name, rest, not by its id.
        HttpURLConnection servers = get("/api/projects/rest/servers", key);
        assertEquals(200, servers.getResponseCode());
        assertTrue(servers.getContentType().startsWith("application/json"));
        assertTrue(IOUtils.toString(servers.getInputStream(), StandardCharsets.UTF_8).contains("servers"));
        // get only prepares the connection; getResponseCode sends the request.
        assertEquals(401, get("/api/projects/rest/servers", null).getResponseCode());
        assertEquals(403, get("/api/projects/rest/servers", "wrong").getResponseCode());
    }

    /**
     * Creates an inventory-type project through the projects store and returns its id from the
     * status model; the type goes in the config map.
     */
    private static Long createProject(GwtRpcClient client, String name) throws Exception {
        UIProject project = new UIProject();
        project.setName(name);
        RpcMap type = new RpcMap();
        type.put("type", "inventory");
        Status<UIProject> status = client.execute(new CreateEntityAction<>("projects", project, type));
        return status.getModel().getId();
    }

    /**
     * Prepares a GET to an application path without sending it. The X-Api-Key header is set only
     * for a non-null key, so null covers the no-key case.
     */
    private static HttpURLConnection get(String path, String apiKey) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(app.url(path)).openConnection();
        if (apiKey != null) {
            connection.setRequestProperty("X-Api-Key", apiKey);
        }
        return connection;
    }

    /**
     * Runs the action and returns the exception if it is an instance of expected. Any other
     * exception is rethrown unchanged. The AssertionError is thrown after the try, so the catch
     * never sees it, and it names the action class.
     */
    static <E extends Exception> E refused(GwtRpcClient client, Action<?> action, Class<E> expected) throws Exception {
        try {
            client.execute(action);
        } catch (Exception e) {
            if (expected.isInstance(e)) {
                return expected.cast(e);
            }
            throw e;
        }
        throw new AssertionError(action.getClass().getSimpleName() + " was not refused");
    }
}
