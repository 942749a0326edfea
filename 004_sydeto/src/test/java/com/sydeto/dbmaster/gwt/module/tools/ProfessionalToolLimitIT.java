/*
 * Starts the app in the Professional edition with a tool plug-in jar copied into its plugins
 * folder, creates a project over GWT RPC, and polls that project's tool list until the plug-in's
 * tools appear. It then checks that exactly two tool ids are listed, in a fixed order, and that
 * starting a third tool id is refused with ToolNotFoundException. The edition is set on the rule
 * before start(), and the jar is copied before start() as well.
 */
package com.sydeto.dbmaster.gwt.module.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydeto.dbmaster.boot.RunningApp;
import com.sydeto.dbmaster.gwt.module.project.client.model.UIProject;
import com.sydeto.dbmaster.gwt.module.tools.client.command.StartHtmlToolAction;
import com.sydeto.dbmaster.gwt.module.tools.client.model.ToolNotFoundException;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolConfig;
import com.sydeto.dbmaster.rpc.GwtRpcClient;
import com.sydeto.dbmaster.wire.client.dispatch.DbMasterRequestContext;
import com.sydeto.dbmaster.wire.client.dispatch.action.GetContextAction;
import com.sydeto.persistence.shared.command.CreateEntityAction;
import com.sydeto.persistence.shared.command.PagingLoadAction;
import com.sydeto.persistence.shared.entity.util.PrimitiveMap;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

/**
 * Tool runs on the Professional edition without a licence: of the three tools of the stand-in bundle
 * (dropped into the plugins folder) the first two by title are usable, the third is refused.
 */
public class ProfessionalToolLimitIT {
    @Rule
    public RunningApp app = new RunningApp().edition("Professional");

    @Test
    public void aThirdToolIsRefusedWithoutALicence() throws Exception {
        // The jar path is resolved from the parent of RunningApp.DIST and lands in the app's data
        // directory under plugins.
        FileUtils.copyFileToDirectory(new File(RunningApp.DIST.getParentFile(),
                "stubs/tool-sample/target/stub-tool-sample-1.0.0.jar"), new File(app.dataDir(), "plugins"));
        app.start();
        GwtRpcClient client = new GwtRpcClient(app.url(""));
        // The first call opens the session, and the client keeps the session id from the answer
        // for every later call.
        client.execute(new GetContextAction());
        UIProject created = new UIProject();
        created.setName("limits");
        RpcMap type = new RpcMap();
        type.put("type", "inventory");
        // The id of the new project becomes the request context that the tool list and tool start
        // calls run in.
        DbMasterRequestContext project = new DbMasterRequestContext(
                client.execute(new CreateEntityAction<>("projects", created, type)).getModel().getId());

        List<UIToolConfig> tools = new ArrayList<>();
        // This polls every 500 ms while the list is empty. Once 60 s have passed, the assertion
        // inside the loop fails the test, so an empty list never loops forever. Each poll asks for
        // rows 0 to 50.
        for (long end = System.currentTimeMillis() + 60_000; tools.isEmpty(); Thread.sleep(500)) {
            assertTrue("the plug-in's tools are not listed", System.currentTimeMillis() < end);
            tools = client.execute(project, new PagingLoadAction<UIToolConfig>("tools", new BasePagingLoadConfig(0, 50))).getData();
        }
        List<String> ids = new ArrayList<>();
        for (UIToolConfig tool : tools) {
            ids.add(tool.getToolId());
        }
        // Comparing the joined text checks the count and the order together, and the third tool
        // must be absent.
        assertEquals("[stub-server-list, stub-tool-2]", ids.toString());
        try {
            // The version of the first listed tool is reused here. Any exception other than
            // ToolNotFoundException propagates and fails the test.
            client.execute(project, new StartHtmlToolAction("stub-tool-3", "run", new PrimitiveMap(), 0, tools.get(0).getVersion()));
            fail("a third tool without a licence");
        } catch (ToolNotFoundException e) {
            // expected
        }
    }
}
