/*
 * Wires the IT-inventory server side into Guice by installing four anonymous configuration modules
 * and two ready-made ones from configure. Each anonymous module overrides configureHandlers and
 * fills one registry: lowercase custom-field keys to entity classes, export names to download
 * callbacks, dispatch action classes to their handler classes, and client model classes with a
 * store id to backend handlers. Backend handlers such as ApplicationBackendHandler name a service
 * class, so a store request reaches, for example, ApplicationBackendService, which reads and
 * writes through InventoryService. The sync and bulk modules are added last with no settings of
 * their own.
 */
package com.sydeto.itinventory.server.guice;

import com.sydeto.dbmaster.custom.field.server.binding.CustomFieldMapModule;
import com.sydeto.dbmaster.gwt.module.bulk.guice.BulkGwtModule;
import com.sydeto.dbmaster.gwt.module.merge.client.preview.action.PreviewAction;
import com.sydeto.dbmaster.gwt.module.merge.guice.SyncGwtModule;
import com.sydeto.dbmaster.gwt.module.merge.handler.action.PreviewActionHandler;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.gwt.dispatch.server.guice.ActionHandlerModule;
import com.sydeto.gwt.files.guice.FilesHandlerModule;
import com.sydeto.inventory.model.Application;
import com.sydeto.inventory.model.ApplicationLink;
import com.sydeto.inventory.model.Contact;
import com.sydeto.inventory.model.ContactLink;
import com.sydeto.inventory.model.Database;
import com.sydeto.inventory.model.DatabaseUsage;
import com.sydeto.inventory.model.ExternalLink;
import com.sydeto.inventory.model.Installation;
import com.sydeto.inventory.model.Job;
import com.sydeto.inventory.model.SecurityObject;
import com.sydeto.inventory.model.Server;
import com.sydeto.itinventory.client.command.ApplicationExtraInformationAction;
import com.sydeto.itinventory.client.command.ConnectionExtraAction;
import com.sydeto.itinventory.client.command.ConnectionHistoryAction;
import com.sydeto.itinventory.client.command.DatabaseExtraAction;
import com.sydeto.itinventory.client.command.DatabaseHistoryAction;
import com.sydeto.itinventory.client.command.JobExtraAction;
import com.sydeto.itinventory.client.command.JobHistoryAction;
import com.sydeto.itinventory.client.command.RefreshNowDatabaseAction;
import com.sydeto.itinventory.client.command.SecurityObjectExtraAction;
import com.sydeto.itinventory.client.command.SecurityObjectHistoryAction;
import com.sydeto.itinventory.client.command.ServerExtraAction;
import com.sydeto.itinventory.client.model.UIApplication;
import com.sydeto.itinventory.client.model.UIApplicationLink;
import com.sydeto.itinventory.client.model.UIContact;
import com.sydeto.itinventory.client.model.UIContactLink;
import com.sydeto.itinventory.client.model.UIDatabase;
import com.sydeto.itinventory.client.model.UIDatabaseUsage;
import com.sydeto.itinventory.client.model.UIExternalLink;
import com.sydeto.itinventory.client.model.UIInstallation;
import com.sydeto.itinventory.client.model.UIJob;
import com.sydeto.itinventory.client.model.UISecurityObject;
import com.sydeto.itinventory.client.model.UIServer;
import com.sydeto.itinventory.server.InventoryDownloadCallback;
import com.sydeto.itinventory.server.handler.ApplicationBackendHandler;
import com.sydeto.itinventory.server.handler.ApplicationExtraInformationActionHandler;
import com.sydeto.itinventory.server.handler.ApplicationLinkBackendHandler;
import com.sydeto.itinventory.server.handler.ConnectionExtraActionHandler;
import com.sydeto.itinventory.server.handler.ConnectionHistoryActionHandler;
import com.sydeto.itinventory.server.handler.ContactBackendHandler;
import com.sydeto.itinventory.server.handler.ContactLinkBackendHandler;
import com.sydeto.itinventory.server.handler.DatabaseBackendHandler;
import com.sydeto.itinventory.server.handler.DatabaseExtraActionHandler;
import com.sydeto.itinventory.server.handler.DatabaseHistoryActionHandler;
import com.sydeto.itinventory.server.handler.DbUsageBackendHandler;
import com.sydeto.itinventory.server.handler.ExternalLinkBackendHandler;
import com.sydeto.itinventory.server.handler.InstallationBackendHandler;
import com.sydeto.itinventory.server.handler.JobBackendHandler;
import com.sydeto.itinventory.server.handler.JobExtraActionHandler;
import com.sydeto.itinventory.server.handler.JobHistoryActionHandler;
import com.sydeto.itinventory.server.handler.RefreshNowDatabaseActionHandler;
import com.sydeto.itinventory.server.handler.SecurityObjectBackendHandler;
import com.sydeto.itinventory.server.handler.SecurityObjectExtraActionHandler;
import com.sydeto.itinventory.server.handler.SecurityObjectHistoryActionHandler;
import com.sydeto.itinventory.server.handler.ServerBackendHandler;
import com.sydeto.itinventory.server.handler.ServerExtraActionHandler;
import com.sydeto.persistence.server.guice.PersistenceHandlerModule;
import com.sydeto.service.connection.model.DatabaseConnection;

/**
 * Declared final, so the registry contents are changed by editing configure rather than by
 * overriding it.
 */
public final class InventoryGwtModule extends AbstractSingletonModule {

    /**
     * All bindings are made in this one method, and no registration depends on another's result.
     * Each key appears once within its own registry.
     */
    @Override
    protected void configure() {

        // Maps twelve lowercase string keys to model classes, one key per class. The keys are
        // plain strings, so a rename here must be matched wherever the same key is used.
        install(new CustomFieldMapModule() {
            @Override
            protected void configureHandlers() {
                map("application", Application.class);
                map("applicationlink", ApplicationLink.class);
                map("installation", Installation.class);
                map("contactlink", ContactLink.class);
                map("contact", Contact.class);
                map("server", Server.class);
                map("job", Job.class);
                map("securityobject", SecurityObject.class);
                map("database", Database.class);
                map("databaseusage", DatabaseUsage.class);
                // The connection key is the one entry whose class comes from the connection
                // service model instead of the inventory model package.
                map("connection", DatabaseConnection.class);
                map("externallink", ExternalLink.class);
            }
        });

        // Registers seven .xls exports by name, each with an InventoryDownloadCallback built from
        // two identical file names. Adding an export means adding one more call with its own
        // unique name.
        install(new FilesHandlerModule() {
            @Override
            protected void configureHandlers() {
                bindDownloadHandler("exportServers", new InventoryDownloadCallback("servers.xls", "servers.xls"));
                bindDownloadHandler("exportApplications", new InventoryDownloadCallback("applications.xls", "applications.xls"));
                bindDownloadHandler("exportDatabases", new InventoryDownloadCallback("databases.xls", "databases.xls"));
                bindDownloadHandler("exportContacts", new InventoryDownloadCallback("contacts.xls", "contacts.xls"));
                bindDownloadHandler("exportConnections", new InventoryDownloadCallback("connections.xls", "connections.xls"));
                bindDownloadHandler("exportJobs", new InventoryDownloadCallback("jobs.xls", "jobs.xls"));
                bindDownloadHandler("exportSecurityobjects", new InventoryDownloadCallback("securityobjects.xls", "securityobjects.xls"));
            }
        });

        // Binds ten dispatch action classes to the handler class that executes each of them. An
        // action with no binding here gets no handler from this module.
        install(new ActionHandlerModule() {
            @Override
            protected void configureHandlers() {
                // PreviewAction and its handler come from the shared merge module package, not
                // from this application's command and handler packages.
                bindHandler(PreviewAction.class, PreviewActionHandler.class);
                // RefreshNowDatabaseAction is the only database action outside the extra and
                // history pair further down.
                bindHandler(RefreshNowDatabaseAction.class, RefreshNowDatabaseActionHandler.class);
                bindHandler(ApplicationExtraInformationAction.class, ApplicationExtraInformationActionHandler.class);

                // Connection, job, security object and database each get a pair: an
                // extra-information action and a history action.
                bindHandler(ConnectionExtraAction.class, ConnectionExtraActionHandler.class);
                bindHandler(ConnectionHistoryAction.class, ConnectionHistoryActionHandler.class);

                bindHandler(JobExtraAction.class, JobExtraActionHandler.class);
                bindHandler(JobHistoryAction.class, JobHistoryActionHandler.class);

                bindHandler(SecurityObjectExtraAction.class, SecurityObjectExtraActionHandler.class);
                bindHandler(SecurityObjectHistoryAction.class, SecurityObjectHistoryActionHandler.class);

                bindHandler(DatabaseExtraAction.class, DatabaseExtraActionHandler.class);
                bindHandler(DatabaseHistoryAction.class, DatabaseHistoryActionHandler.class);

                // Server has only the extra action in this module, and applications use the
                // separate ApplicationExtraInformationAction bound above.
                bindHandler(ServerExtraAction.class, ServerExtraActionHandler.class);
            }
        });

        // Each of the eleven calls pairs a client UI model class with a literal store id and the
        // backend handler that serves it. The UI class, the id and the handler must therefore be
        // changed together.
        install(new PersistenceHandlerModule(){
            @Override
            protected void configureHandlers() {
                bindHandler(UIServer.class, "inv_server_store", ServerBackendHandler.class);
                bindHandler(UIApplication.class, "inv_application_store", ApplicationBackendHandler.class);
                // Application links are registered under inv_applications_store.
                // ApplicationLinkBackendHandler passes ApplicationLinkBackendService and its
                // shared convertor to the bulk adapter.
                bindHandler(UIApplicationLink.class, "inv_applications_store",
                        ApplicationLinkBackendHandler.class);
                bindHandler(UIInstallation.class, "inv_intallation_store", InstallationBackendHandler.class);
                bindHandler(UIDatabase.class, "inv_database_store", DatabaseBackendHandler.class);
                bindHandler(UIDatabaseUsage.class, "inv_dbusage_store", DbUsageBackendHandler.class);
                bindHandler(UIContactLink.class,"inv_contactlinks_store", ContactLinkBackendHandler.class);
                bindHandler(UIContact.class, "inv_contact_store", ContactBackendHandler.class);
                bindHandler(UIJob.class, "inv_job_store", JobBackendHandler.class);
                bindHandler(UISecurityObject.class, "inv_securityobject_store",
                        SecurityObjectBackendHandler.class);
                bindHandler(UIExternalLink.class, "inv_externallinks_store", ExternalLinkBackendHandler.class);
            }
        });

        // The sync and bulk modules are installed as is. BulkGwtModule comes from the same bulk
        // package as the BulkBackendHandlerServiceAdapter that the application handlers extend.
        install(new SyncGwtModule());
        install(new BulkGwtModule());
    }
}
