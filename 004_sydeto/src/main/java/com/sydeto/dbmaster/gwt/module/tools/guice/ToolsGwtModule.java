/*
 * Guice configuration that registers the tools module's server-side handlers by installing three
 * handler modules. Each is an anonymous subclass whose configureHandlers holds its bindings.
 * Together they bind a download callback for tool export files and handlers for the start, stop
 * and generate HTML tool commands. They also bind persistence backend handlers, each paired with a
 * client model class and a string name.
 */
package com.sydeto.dbmaster.gwt.module.tools.guice;

import com.sydeto.dbmaster.gwt.module.tools.client.command.GenerateHtmlToolAction;
import com.sydeto.dbmaster.gwt.module.tools.client.command.StartHtmlToolAction;
import com.sydeto.dbmaster.gwt.module.tools.client.command.StopToolAction;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolAdhocConfig;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolConfig;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolHistory;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolJob;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolLogRecord;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolPermission;
import com.sydeto.dbmaster.gwt.module.tools.handler.GenerateHtmlToolActionHandler;
import com.sydeto.dbmaster.gwt.module.tools.handler.StartHtmlToolActionHandler;
import com.sydeto.dbmaster.gwt.module.tools.handler.StopToolActionHandler;
import com.sydeto.dbmaster.gwt.module.tools.handler.ToolExportDownloadCallback;
import com.sydeto.dbmaster.gwt.module.tools.handler.ToolHistoryBackendHandler;
import com.sydeto.dbmaster.gwt.module.tools.handler.ToolListBackendHandler;
import com.sydeto.dbmaster.gwt.module.tools.handler.ToolLogEntityBackendHandler;
import com.sydeto.dbmaster.gwt.module.tools.handler.ToolPermissionBackendHandler;
import com.sydeto.dbmaster.gwt.module.tools.handler.ToolSchedulerBackendHandler;
import com.sydeto.dbmaster.gwt.module.tools.handler.ToolsAdhocBackendHandler;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.gwt.dispatch.server.guice.ActionHandlerModule;
import com.sydeto.gwt.files.guice.FilesHandlerModule;
import com.sydeto.persistence.server.guice.PersistenceHandlerModule;

public final class ToolsGwtModule extends AbstractSingletonModule {

    /**
     * configure only installs sub-modules; it binds nothing directly itself.
     */
    @Override
    protected void configure() {
        // Only one download handler is bound, so tool-file is the single download name this module
        // adds.
        install(new FilesHandlerModule() {
            @Override
            protected void configureHandlers() {
               bindDownloadHandler("tool-file", ToolExportDownloadCallback.class);
            }
        });

        // Each command class is paired with the handler class that executes it; a command not
        // bound here gets no handler from this module.
        install(new ActionHandlerModule() {
            @Override
            protected void configureHandlers() {
                bindHandler (StartHtmlToolAction.class, StartHtmlToolActionHandler.class);
                bindHandler (StopToolAction.class, StopToolActionHandler.class);
                bindHandler (GenerateHtmlToolAction.class,GenerateHtmlToolActionHandler.class);
            }
        });

        // Each of the six client model classes appears once, with its own distinct short name and
        // backend handler.
        install(new PersistenceHandlerModule() {
            @Override
            protected void configureHandlers() {
                bindHandler(UIToolConfig.class,"tools", ToolListBackendHandler.class);
                bindHandler(UIToolAdhocConfig.class,"adhoc", ToolsAdhocBackendHandler.class);
                bindHandler(UIToolHistory.class,"tool-history", ToolHistoryBackendHandler.class);
                bindHandler(UIToolLogRecord.class,"tool-log",ToolLogEntityBackendHandler.class);
                bindHandler(UIToolPermission.class,"tool-perm", ToolPermissionBackendHandler.class);
                bindHandler(UIToolJob.class,"tool-scheduler", ToolSchedulerBackendHandler.class);
            }
        });
    }
}
