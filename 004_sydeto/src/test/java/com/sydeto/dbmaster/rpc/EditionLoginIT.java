/*
 * Starts the app in one edition per test and checks over GWT RPC that the very first
 * GetContextAction, sent without any login, already returns the user admin. In Personal, creating
 * a second user must fail with DbMasterLicenseExceedException reporting the user limit. In
 * Professional, the single user must also be an administrator. The edition is set on the rule
 * before each start().
 */
package com.sydeto.dbmaster.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydeto.dbmaster.boot.RunningApp;
import com.sydeto.dbmaster.gwt.module.license.client.model.DbMasterLicenseExceedException;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.dbmaster.wire.client.dispatch.action.GetContextAction;
import com.sydeto.persistence.shared.command.CreateEntityAction;
import com.extjs.gxt.ui.client.data.RpcMap;

import org.junit.Rule;
import org.junit.Test;

/**
 * Login in the Personal and Professional editions: no login, every new session is the single user
 * (admin, made on the first call); Personal allows that one user only.
 */
public class EditionLoginIT {
    @Rule
    public RunningApp app = new RunningApp();

    @Test
    public void personalLogsTheSingleUserInAndAllowsNoOther() throws Exception {
        // The edition has to be chosen before start(), because the rule is shared by both tests
        // and carries no edition of its own.
        app.edition("Personal").start();
        GwtRpcClient client = new GwtRpcClient(app.url(""));
        assertEquals("admin", client.execute(new GetContextAction()).getUser().getUserName());

        UIUser user = new UIUser();
        user.setUserName("second");
        user.setPassword("pw");
        // The second user is sent through the same session that already holds admin. The refusal
        // is expected as DbMasterLicenseExceedException, and its isUserExceed flag must be set.
        assertTrue(LoginIT.refused(client, new CreateEntityAction<>("users", user, new RpcMap()),
                DbMasterLicenseExceedException.class).isUserExceed());
    }

    @Test
    public void professionalLogsTheSingleUserIn() throws Exception {
        app.edition("Professional").start();
        // A fresh client with no session id is used, so this call is the first one the server
        // sees.
        UIUser user = new GwtRpcClient(app.url("")).execute(new GetContextAction()).getUser();
        assertEquals("admin", user.getUserName());
        assertTrue(user.isAdmin());
    }
}
