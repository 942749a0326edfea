/*
 * Describes a request to test a database connection and the shape of its reply. The action is
 * built either from a saved connection's name or from an unsaved UIConnectionInfo. Each public
 * constructor fills only its own field, so the other getter returns null. The reply is a list
 * result of DatabaseInfo entries, each holding a name and a state string.
 */
package com.sydeto.dbmaster.gwt.module.connection.client.command;

import com.sydeto.dbmaster.gwt.module.connection.client.model.UIConnectionInfo;
import com.sydeto.gwt.dispatch.shared.AbstractListResult;
import com.sydeto.gwt.dispatch.shared.Action;

import java.io.Serializable;
import java.util.ArrayList;

public class TestConnectionAction implements Action<TestConnectionAction.DatabaseInfoListResult> {
    /**
     * Set only by the UIConnectionInfo constructor; it stays null when the action was built from a
     * connection name.
     */
    private UIConnectionInfo info;

    private String connectionName;

    // Serialization Only
    TestConnectionAction() {
    }

    public TestConnectionAction(String connectionName) {
        this.connectionName = connectionName;
    }

    public TestConnectionAction(UIConnectionInfo info) {
        this.info = info;
    }
    public UIConnectionInfo getInfo() {
        return info;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public static class DatabaseInfoListResult extends AbstractListResult<DatabaseInfoListResult.DatabaseInfo> {

        public static class DatabaseInfo implements Serializable {
            private String name;
            private String state;

            // Serialization Only
            DatabaseInfo() {
            }

            /**
             * The status argument is stored in the state field and read back through getState.
             */
            public DatabaseInfo(String name, String status) {
                this.name = name;
                this.state = status;
            }

            public String getName() {
                return name;
            }

            public String getState() {
                return state;
            }
        }

        // Serialization Only
        DatabaseInfoListResult() {
        }

        public DatabaseInfoListResult(ArrayList<DatabaseInfo> result) {
            super(result);
        }
    }
}
