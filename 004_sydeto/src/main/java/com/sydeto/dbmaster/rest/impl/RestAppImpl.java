/*
 * Entry point that maps each sub-resource of the REST API to a new implementation object bound to
 * the given project name.
 */
package com.sydeto.dbmaster.rest.impl;

import com.sydeto.dbmaster.rest.api.RestApp;
import com.sydeto.dbmaster.rest.api.applications.ApplicationRestResource;
import com.sydeto.dbmaster.rest.api.connections.ConnectionRestResource;
import com.sydeto.dbmaster.rest.api.custom.CustomFieldRestResource;
import com.sydeto.dbmaster.rest.api.databases.DatabaseRestResource;
import com.sydeto.dbmaster.rest.api.jobs.JobRestResource;
import com.sydeto.dbmaster.rest.api.servers.ServerRestResource;
import com.sydeto.dbmaster.rest.base.BaseRestService;

public class RestAppImpl extends BaseRestService implements RestApp {

    @Override
    public ApplicationRestResource getApplication(String projectName) {
        // A fresh resource is built on every call, so each one carries its own project name, and
        // any work its constructor does repeats per request.
        return new ApplicationRestResourceImpl(projectName);
    }

    @Override
    public DatabaseRestResource getDatabase(String projectName) {
        return new DatabaseRestResourceImpl(projectName);
    }

    @Override
    public ConnectionRestResource getConnections(String projectName) {
        return new ConnectionRestResourceImpl(projectName);
    }

    @Override
    public ServerRestResource getServer(String projectName) {
        return new ServerRestResourceImpl(projectName);
    }

    @Override
    public JobRestResource getJob(String projectName) {
        return new JobRestResourceImpl(projectName);
    }

    @Override
    public CustomFieldRestResource getCustomFields(String projectName) {
        return new CustomFieldsRestResourceImpl(projectName);
    }

}
