/*
 * Tests the program's tool plug-ins end to end over GWT RPC and plain HTTP, in name order on one
 * program run whose state each test leaves for the next. start() brings up a local bundle
 * repository, an OpenID provider and a GreenMail SMTP server on free ports, and copies the social
 * jar into shared/. It then hands their ports to the program as settings, starts it, logs admin in
 * and creates the tools project. a_ ends by installing the bundle again, so later tests find its
 * tool, and b_ leaves runs in the history that bc_ counts and views. finishedRun and stopRunning
 * poll the tool history every 500 ms for up to 60 seconds, and stop() shuts the local servers
 * down.
 */
package com.sydeto.dbmaster.gwt.module.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydeto.dbmaster.boot.RunningApp;
import com.sydeto.dbmaster.gwt.module.license.client.model.DbMasterLicenseExceedException;
import com.sydeto.dbmaster.gwt.module.license.client.model.UILicense;
import com.sydeto.dbmaster.gwt.module.market.client.action.MarketOperationAction;
import com.sydeto.dbmaster.gwt.module.market.client.action.MarketOperationAction.MarketAction;
import com.sydeto.dbmaster.gwt.module.market.client.model.UIMarketPlugin;
import com.sydeto.dbmaster.gwt.module.permission.client.model.UIPermission;
import com.sydeto.dbmaster.gwt.module.project.client.model.UIProject;
import com.sydeto.dbmaster.gwt.module.tools.client.command.GenerateHtmlToolAction;
import com.sydeto.dbmaster.gwt.module.tools.client.command.StartHtmlToolAction;
import com.sydeto.dbmaster.gwt.module.tools.client.command.StopToolAction;
import com.sydeto.persistence.shared.entity.util.PrimitiveMap;
import com.sydeto.dbmaster.gwt.module.tools.client.model.ToolResultEvent;
import com.sydeto.dbmaster.gwt.module.tools.client.model.ToolSetExecutionIdEvent;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolAdhocConfig;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolConfig;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolHistory;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolJob;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolLogRecord;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolPermission;
import com.sydeto.dbmaster.gwt.module.tools.client.model.json.PrimitiveMapEncoder;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.dbmaster.rpc.GwtRpcClient;
import com.sydeto.dbmaster.wire.client.dispatch.DbMasterRequestContext;
import com.sydeto.dbmaster.wire.client.dispatch.action.LoginAction;
import com.sydeto.dbmaster.wire.client.dispatch.action.OAuthAction;
import com.sydeto.dbmaster.wire.client.dispatch.action.OpenIdAction;
import com.sydeto.dbmaster.wire.client.dispatch.exception.DbMasterAuthorizationException;
import com.sydeto.gwt.dispatch.shared.ActionException;
import com.sydeto.gwt.dispatch.shared.ServiceException;
import com.sydeto.itinventory.client.model.UIApplication;
import com.sydeto.persistence.shared.Status;
import com.sydeto.persistence.shared.command.CreateEntityAction;
import com.sydeto.persistence.shared.command.DeleteEntityAction;
import com.sydeto.persistence.shared.command.PagingLoadAction;
import com.sydeto.persistence.shared.command.UpdateEntityAction;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import de.novanic.eventservice.client.config.RemoteEventServiceConfigurationTransferable;
import de.novanic.eventservice.client.event.DomainEvent;
import de.novanic.eventservice.client.event.Event;
import de.novanic.eventservice.client.event.domain.Domain;
import de.novanic.eventservice.client.event.domain.DomainFactory;
import de.novanic.eventservice.client.event.service.EventService;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.obr.ObrStandIn;
import stub.social.OpenIdProviderStandIn;
import stub.social.StubOAuthProvider;

/**
 * The plug-in market, tools, schedules, licences and social sign-in on the Enterprise edition as the launcher runs it, over GWT RPC:
 * the market takes the stand-in tool bundle from the bundle repository stand-in, the tool runs and
 * is kept in its history with its log, pages and exports, a long run is stopped, a user without full
 * control runs it only with a tool permission, the bundle's event listener hears of a new
 * application, a schedule runs the tool with a shared shortcut and mails its success (GreenMail as
 * the SMTP server) while a third schedule is refused without a licence, no licence is listed and
 * none can be deactivated, and the OAuth and OpenID stand-ins sign a new user in. Runs in name order on one program run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PluginToolIT {
    /**
     * Symbolic name of the bundle in the market lists; a_ installs it at version 1.0.0, and the
     * tool it brings, stub-server-list, is the one the later tests run.
     */
    private static final String BUNDLE = "stub-tool-sample";

    @ClassRule
    public static RunningApp app = new RunningApp();

    /**
     * The three local servers are started in start() and stopped in stop(); their ports are only
     * known after starting.
     */
    private static HttpServer obr;
    private static HttpServer openId;
    private static GreenMail mail;
    /**
     * Admin's session, logged in once and shared by every test.
     */
    private static GwtRpcClient admin;
    private static DbMasterRequestContext project;
    /**
     * The name is needed again by the download URL, which names the project instead of passing its
     * id.
     */
    private static String projectName = "tools";

    @BeforeClass
    public static void start() throws Exception {
        // The servers' files are found in the stubs folder beside the distribution folder; port 0
        // lets the system pick a free port, read back later through getAddress().
        File stubs = new File(RunningApp.DIST.getParentFile(), "stubs");
        obr = ObrStandIn.start(0, new File(stubs, "obr-server/target/obr"));
        openId = OpenIdProviderStandIn.start(0, "bob", "Bob", "Builder", "bob@localhost");
        // dynamicPort makes GreenMail pick a free SMTP port, which is passed to the program below.
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        // the OAuth stand-in joins the web app from shared/ in the working folder, as README says
        FileUtils.copyFileToDirectory(new File(stubs, "social/target/stub-social-1.0.0.jar"),
                new File(app.dataDir().getParentFile(), "shared"));
        // All settings are set before app.start(); the repository URL ends with a slash, and the
        // mail settings point the program's outgoing mail at the GreenMail port with a fixed
        // sender address.
        app.setting("obr.url", "http://localhost:" + obr.getAddress().getPort() + "/")
                .setting("oauth.stub.provider", StubOAuthProvider.class.getName())
                .setting("oauth.stub.key", "alice")
                .setting("mail.transport.protocol", "smtp")
                .setting("mail.host", "localhost")
                .setting("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()))
                .setting("mail.smtp.sender", "dbmaster@localhost");
        app.start();
        admin = new GwtRpcClient(app.url(""));
        // Login and project creation use no project context; the returned status carries the new
        // project's id.
        admin.execute(new LoginAction("admin", "secret", false));
        UIProject created = new UIProject();
        created.setName(projectName);
        RpcMap type = new RpcMap();
        type.put("type", "inventory");
        Status<UIProject> status = admin.execute(new CreateEntityAction<>("projects", created, type));
        project = new DbMasterRequestContext(status.getModel().getId());
    }

    @AfterClass
    public static void stop() {
        // A delay of 0 makes each HTTP server stop without waiting for open exchanges to finish.
        obr.stop(0);
        openId.stop(0);
        mail.stop();
    }

    @Test
    public void a_theMarketInstallsDisablesEnablesAndUninstallsAPlugin() throws Exception {
        // Before any action the bundle is available in the market but not installed.
        assertTrue(market(false).contains(BUNDLE));
        assertFalse(market(true).contains(BUNDLE));
        // After each step the installed list holds the bundle unless the step was UNINSTALL, and
        // the tool list is empty only after DISABLE or UNINSTALL; after DISABLE, for example, the
        // bundle is still installed but offers no tool. The final INSTALL leaves the tool in place
        // for the later tests.
        for (MarketAction action : new MarketAction[] {MarketAction.INSTALL, MarketAction.DISABLE, MarketAction.ENABLE,
                MarketAction.UNINSTALL, MarketAction.INSTALL}) {
            admin.execute(new MarketOperationAction(action, BUNDLE, "1.0.0"));
            assertEquals(action.toString(), action != MarketAction.UNINSTALL, market(true).contains(BUNDLE));
            assertEquals(action.toString(), action == MarketAction.DISABLE || action == MarketAction.UNINSTALL,
                    tools().isEmpty());
        }
    }

    @Test
    public void b_theToolRunsAndItsRunIsKeptAndExported() throws Exception {
        // The first tool of the project is the bundle's tool; its version is passed with every
        // start.
        UIToolConfig tool = tools().get(0);
        assertEquals("Server list (stand-in)", tool.getReportCaption());
        // the run's events are pushed to the session that listens on its user-specific domain;
        // a session without login listens on its own and gets nothing
        GwtRpcClient anonymous = new GwtRpcClient(app.url(""));
        // Both sessions set up the event service, which reports the session id as its connection
        // id, and both register on the user-specific domain.
        for (GwtRpcClient client : new GwtRpcClient[] {admin, anonymous}) {
            RemoteEventServiceConfigurationTransferable init = (RemoteEventServiceConfigurationTransferable) client.call(
                    "/rpc/event", EventService.class, "initEventService", new Class<?>[0]);
            assertEquals(client.getSid(), init.getConnectionId());
            client.call("/rpc/event", EventService.class, "register", new Class<?>[] {Domain.class}, DomainFactory.USER_SPECIFIC_DOMAIN);
        }
        // listen blocks until events arrive, so the anonymous call runs on another thread; an
        // exception is returned as the value so the future still completes normally.
        CompletableFuture<Object> nothing = CompletableFuture.supplyAsync(() -> {
            try {
                return anonymous.call("/rpc/event", EventService.class, "listen", new Class<?>[0]);
            } catch (Exception e) {
                return e;
            }
        });
        // run1 is the client's own id for the run; it comes back in the first event together with
        // the execution id the server assigned.
        admin.execute(project, new StartHtmlToolAction("stub-server-list", "run1", new PrimitiveMap(), 0, tool.getVersion()));
        // Waits until the history shows an OK run before reading events.
        UIToolHistory run = finishedRun(admin);
        List<Event> events = new ArrayList<>();
        // Up to five listen calls collect events until a ToolResultEvent is among them; each call
        // returns a list of DomainEvents whose inner events are kept.
        for (int calls = 0; calls < 5 && events.stream().noneMatch(e -> e instanceof ToolResultEvent); calls++) {
            for (Object event : (List<?>) admin.call("/rpc/event", EventService.class, "listen", new Class<?>[0])) {
                events.add(((DomainEvent) event).getEvent());
            }
        }
        // The first event must announce the execution id, and the last must be the result of that
        // same execution.
        ToolSetExecutionIdEvent started = (ToolSetExecutionIdEvent) events.get(0);
        assertEquals("run1", started.getUid());
        assertEquals(run.getToolExecutionId(), started.getExecutionId());
        ToolResultEvent result = (ToolResultEvent) events.get(events.size() - 1);
        assertEquals(started.getExecutionId(), result.getExecutionId());
        assertTrue(result.getResult(), result.getResult().contains("Server"));
        // The anonymous listen is still waiting, so no event of admin's run reached the session
        // without login.
        assertFalse(nothing.isDone());
        // A long delay parameter keeps the second run RUNNING long enough for stopRunning to find
        // and stop it; stopping must leave it CANCELLED.
        PrimitiveMap longRun = new PrimitiveMap();
        longRun.put("delay", 600_000L);
        admin.execute(project, new StartHtmlToolAction("stub-server-list", "run2", longRun, 0, tool.getVersion()));
        assertEquals(UIToolHistory.ToolStatus.CANCELLED, stopRunning());

        // The finished run's HTML is built again from its execution id alone.
        assertTrue(admin.execute(project, new GenerateHtmlToolAction(run.getToolExecutionId(), 0)).getHtml().contains("Server"));
        BasePagingLoadConfig logConfig = new BasePagingLoadConfig(0, 50);
        // e selects the log of the first run by its execution id; that log reports that no servers
        // were found in the project.
        logConfig.set("e", run.getToolExecutionId());
        logConfig.set("b", 31);
        List<String> log = new ArrayList<>();
        for (UIToolLogRecord record : admin.execute(project, new PagingLoadAction<UIToolLogRecord>("tool-log", logConfig)).getData()) {
            log.add(record.getMessage());
        }
        assertTrue(log.toString(), log.contains("0 server(s) found"));
        // Each export type number is paired with text its file must contain: type 2 must contain
        // Server, type 1 must begin like a PDF with %PDF and type 0 like a zip archive with PK.
        // ISO-8859-1 maps every byte to one character, so binary files can be searched as text.
        for (String[] export : new String[][] {{"2", "Server"}, {"1", "%PDF"}, {"0", "PK"}}) {
            // The download URL takes the session id, project name, execution id and export type
            // from its query string.
            HttpURLConnection connection = (HttpURLConnection) new URL(app.url("/rpc/download/tool-file?sid="
                    + admin.getSid() + "&project=" + projectName + "&id=" + run.getToolExecutionId() + "&et=" + export[0]))
                    .openConnection();
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                assertTrue(export[0], new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains(export[1]));
            }
        }
    }

    @Test
    public void bb_theBundlesEventListenerGetsTheNewApplication() throws Exception {
        // Creating an application in the inventory fires an event that the bundle's listener
        // writes to the program log.
        UIApplication application = new UIApplication();
        application.setCustomData(UIApplication.APPLICATION_NAME, "crm");
        admin.execute(project, new CreateEntityAction<>(UIApplication.STORE, application, new RpcMap()));
        assertTrue(app.log().contains("stub-tool-sample got event create-app"));
    }

    @Test
    public void bc_aUserWithoutFullControlRunsTheToolOnlyWithAnExecutePermission() throws Exception {
        // carl is created without a project context and then given only the CONTRIBUTOR role in
        // the project, which the refusal below shows is not enough to run tools.
        UIUser carl = new UIUser();
        carl.setUserName("carl");
        carl.setPassword("secret");
        admin.execute(new CreateEntityAction<>("users", carl, new RpcMap()));
        UIPermission contributor = new UIPermission();
        contributor.setUserName("carl");
        contributor.setRole(UIPermission.UIRole.CONTRIBUTOR);
        admin.execute(project, new CreateEntityAction<>("permissions", contributor, new RpcMap()));
        GwtRpcClient user = new GwtRpcClient(app.url(""));
        user.execute(new LoginAction("carl", "secret", false));
        // The same start action is sent twice, refused the first time and accepted after the tool
        // permission is granted.
        StartHtmlToolAction start = new StartHtmlToolAction("stub-server-list", "run3", new PrimitiveMap(), 0,
                tools().get(0).getVersion());
        BasePagingLoadConfig firstPage = new BasePagingLoadConfig(0, 10);
        // The total count of history entries before the refused start is the baseline for the
        // check after it.
        int runs = admin.execute(project, new PagingLoadAction<UIToolHistory>("tool-history", firstPage)).getTotalLength();
        try {
            user.execute(project, start);
            fail("a run without a permission");
        } catch (DbMasterAuthorizationException e) {
            // expected
        }
        // the refused run leaves no history entry behind
        assertEquals(runs, admin.execute(project, new PagingLoadAction<UIToolHistory>("tool-history", firstPage)).getTotalLength());
        UIToolPermission execute = new UIToolPermission();
        execute.setUserName("carl");
        execute.setRole(UIToolPermission.UIToolRole.EXECUTE);
        // The tool permission names its tool through the id entry of the extra map.
        RpcMap ofTheTool = new RpcMap();
        ofTheTool.put("id", "stub-server-list");
        admin.execute(project, new CreateEntityAction<>("tool-perm", execute, ofTheTool));
        user.execute(project, start);
        // Waits until an OK run shows in carl's history.
        finishedRun(user);
        // shown admin's runs as well, carl may run the tool from any entry of its history
        UIToolPermission view = new UIToolPermission();
        view.setUserName("carl");
        view.setRole(UIToolPermission.UIToolRole.VIEW);
        // A VIEW permission is added beside EXECUTE; with it carl's first page holds more than one
        // run, and every entry has the execute flag set.
        admin.execute(project, new CreateEntityAction<>("tool-perm", view, ofTheTool));
        List<UIToolHistory> history = user.execute(project, new PagingLoadAction<UIToolHistory>("tool-history", firstPage)).getData();
        assertTrue(history.size() > 1 && history.stream().allMatch(UIToolHistory::isExecutePermission));
    }

    @Test
    public void c_aScheduleRunsTheToolWithAShortcutAndMailsItsSuccessAndAThirdScheduleIsRefused() throws Exception {
        // The shortcut's tool parameters travel encoded under entity-id in the extra map, and
        // shared marks it as a shared shortcut; the list is filtered by the tool's name.
        UIToolAdhocConfig shortcut = new UIToolAdhocConfig();
        shortcut.setToolId("stub-server-list");
        shortcut.setToolCaption("crm servers");
        PrimitiveMap parameters = new PrimitiveMap();
        parameters.put("filter", "crm");
        RpcMap shared = new RpcMap();
        shared.put("shared", true);
        shared.put("entity-id", PrimitiveMapEncoder.encode(parameters));
        admin.execute(project, new CreateEntityAction<>("adhoc", shortcut, shared));
        BasePagingLoadConfig ofTheTool = new BasePagingLoadConfig(0, 10);
        ofTheTool.set("name", "stub-server-list");
        List<String> shortcuts = new ArrayList<>();
        for (UIToolAdhocConfig listed : admin.execute(project, new PagingLoadAction<UIToolAdhocConfig>("adhoc",
                ofTheTool)).getData()) {
            shortcuts.add(listed.getShortcut());
        }
        assertEquals("[crm servers]", shortcuts.toString());

        // Three jobs fire every minute on the shortcut and mail success to ops@localhost; only
        // job1 is enabled, and the third create must fail with the schedule limit even though its
        // job is disabled.
        for (int i = 1; i <= 3; i++) {
            UIToolJob job = new UIToolJob();
            job.setJobName("job" + i);
            job.setToolId("stub-server-list");
            job.setCronSchedule("* * * * ?");
            job.setEnabled(i == 1);
            job.setShortcut("crm servers");
            job.setSuccessEmails("ops@localhost");
            CreateEntityAction<UIToolJob> create = new CreateEntityAction<>("tool-scheduler", job, new RpcMap());
            if (i < 3) {
                admin.execute(project, create);
            } else {
                try {
                    admin.execute(project, create);
                    fail("a third schedule without a licence");
                } catch (DbMasterLicenseExceedException e) {
                    assertTrue(e.isScheduleExceed());
                }
            }
        }
        // the cron trigger fires at the start of the next minute
        assertTrue("no mail", mail.waitForIncomingEmail(90_000, 1));
        MimeMessage message = mail.getReceivedMessages()[0];
        // The success mail goes to the job's success address, and its subject ends with succeeded.
        assertEquals("ops@localhost", message.getAllRecipients()[0].toString());
        assertTrue(message.getSubject(), message.getSubject().endsWith("succeeded"));

        // an update to a schedule that never fires again is refused and the old schedule is kept
        UIToolJob job1 = admin.execute(project, new PagingLoadAction<UIToolJob>("tool-scheduler", new BasePagingLoadConfig(0, 10))).getData().get(0);
        job1.setCronSchedule("0 0 1 1 ? 2000");
        try {
            admin.execute(project, new UpdateEntityAction<>("tool-scheduler", job1, new RpcMap(), new RpcMap()));
            fail("a schedule that never fires");
        } catch (ServiceException e) {
            // expected
        }
        // Reloaded after the refusal: the name, cron expression and enabled flag are unchanged.
        job1 = admin.execute(project, new PagingLoadAction<UIToolJob>("tool-scheduler", new BasePagingLoadConfig(0, 10))).getData().get(0);
        assertEquals("job1 * * * * ? true", job1.getJobName() + " " + job1.getCronSchedule() + " " + job1.isEnabled());
        // a page beyond the last schedule is empty
        assertTrue(admin.execute(project, new PagingLoadAction<UIToolJob>("tool-scheduler", new BasePagingLoadConfig(20, 10)))
                .getData().isEmpty());
    }

    @Test
    public void d_noLicenceIsListedAndNoneCanBeDeactivated() throws Exception {
        // No licence is installed, so the licence store lists nothing.
        assertTrue(admin.execute(new PagingLoadAction<UILicense>("license", new BasePagingLoadConfig(0, 10))).getData().isEmpty());
        UILicense licence = new UILicense();
        licence.setId(0L);
        try {
            admin.execute(new DeleteEntityAction<>("license", licence, new RpcMap()));
            fail("a licence was deactivated");
        } catch (ActionException e) {
            // refused before the licence server is asked: there is no licence at index 0
        }
    }

    @Test
    public void e_oauthAndOpenIdSignInCreateAndLogInAUser() throws Exception {
        // The default cookie handler is saved and restored in finally; in between, a fresh
        // accept-all CookieManager lets HttpURLConnection keep the session cookies across the
        // sign-in redirects.
        CookieHandler cookies = CookieHandler.getDefault();
        try {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            // The OAuth start ends on a page that calls oauthStatus(0); a new RPC client then
            // fetches the user the sign-in created, who is not an admin.
            assertTrue(get("/rpc/oauth/s?ap=stub").contains("oauthStatus(0)"));
            UIUser oauthUser = new GwtRpcClient(app.url("")).execute(new OAuthAction()).getUser();
            assertEquals("alice@localhost", oauthUser.getEmail());
            assertFalse(oauthUser.isAdmin());

            // A second fresh cookie manager starts the OpenID sign-in without the OAuth session;
            // the provider's address is URL-encoded into the op parameter.
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            String op = "http://localhost:" + openId.getAddress().getPort() + "/";
            assertTrue(get("/rpc/openid/s?op=" + URLEncoder.encode(op, "UTF-8")).contains("openIdStatus(0)"));
            UIUser openIdUser = new GwtRpcClient(app.url("")).execute(new OpenIdAction()).getUser();
            assertEquals("bob@localhost", openIdUser.getEmail());
        } finally {
            CookieHandler.setDefault(cookies);
        }
    }

    /** Waits for a run in the client's tool history to end well, and gives it. */
    private static UIToolHistory finishedRun(GwtRpcClient client) throws Exception {
        // The sleep sits in the for update, so the first check runs at once, and the assertion
        // fails the test after 60 seconds. Every run on the first page of ten must not be FAILED,
        // and the first OK one found is returned.
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(500)) {
            assertTrue("the run did not end", System.currentTimeMillis() < end);
            for (UIToolHistory run : client.execute(project, new PagingLoadAction<UIToolHistory>("tool-history",
                    new BasePagingLoadConfig(0, 10))).getData()) {
                assertTrue(run.getStatus() != UIToolHistory.ToolStatus.FAILED);
                if (run.getStatus() == UIToolHistory.ToolStatus.OK) {
                    return run;
                }
            }
        }
    }

    /** Stops the run that is running and gives its status once it has ended. */
    private static UIToolHistory.ToolStatus stopRunning() throws Exception {
        // running stays null until a RUNNING run shows up; that run is stopped at once with the
        // flag true, and a later poll returns its status once it is no longer RUNNING. The
        // assertion fails the test after 60 seconds without that.
        Long running = null;
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(500)) {
            assertTrue("no end of the stopped run", System.currentTimeMillis() < end);
            for (UIToolHistory run : admin.execute(project, new PagingLoadAction<UIToolHistory>("tool-history",
                    new BasePagingLoadConfig(0, 10))).getData()) {
                if (running == null && run.getStatus() == UIToolHistory.ToolStatus.RUNNING) {
                    running = run.getToolExecutionId();
                    admin.execute(project, new StopToolAction(running, true));
                } else if (running != null && running == run.getToolExecutionId()
                        && run.getStatus() != UIToolHistory.ToolStatus.RUNNING) {
                    return run.getStatus();
                }
            }
        }
    }

    /** The symbolic names of the installed or the available plug-ins. */
    private static List<String> market(boolean installed) throws Exception {
        // installed chooses between installed and available plug-ins, all=false is sent in both
        // cases, and only the first 50 are read.
        BasePagingLoadConfig config = new BasePagingLoadConfig(0, 50);
        config.set("installed", installed);
        config.set("all", false);
        List<String> names = new ArrayList<>();
        for (UIMarketPlugin plugin : admin.execute(new PagingLoadAction<UIMarketPlugin>("market", config)).getData()) {
            names.add(plugin.getSymbolicName());
        }
        return names;
    }

    private static List<UIToolConfig> tools() throws Exception {
        // Gives the first page of up to 50 tools of the project, which is empty while the bundle
        // is disabled or uninstalled.
        return admin.execute(project, new PagingLoadAction<UIToolConfig>("tools", new BasePagingLoadConfig(0, 50))).getData();
    }

    /** Follows the redirects of a sign-in, as the browser's popup does, and gives the last page. */
    private static String get(String path) throws Exception {
        // HttpURLConnection follows redirects by default, and getInputStream throws on an error
        // status, so a failed sign-in fails the test; the body is read as UTF-8.
        HttpURLConnection connection = (HttpURLConnection) new URL(app.url(path)).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
