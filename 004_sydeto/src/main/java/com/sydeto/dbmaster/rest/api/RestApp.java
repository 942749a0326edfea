/*
 * Declares the JAX-RS root at "/" with one sub-resource locator per project-scoped collection.
 * Each method has a path but no HTTP method annotation, so the returned resource handles the rest
 * of the request and gets the {projectName} segment as its argument.
 */
package com.sydeto.dbmaster.rest.api;

import com.sydeto.dbmaster.rest.api.applications.ApplicationRestResource;
import com.sydeto.dbmaster.rest.api.connections.ConnectionRestResource;
import com.sydeto.dbmaster.rest.api.custom.CustomFieldRestResource;
import com.sydeto.dbmaster.rest.api.databases.DatabaseRestResource;
import com.sydeto.dbmaster.rest.api.jobs.JobRestResource;
import com.sydeto.dbmaster.rest.api.servers.ServerRestResource;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("/")
public interface RestApp {
    
    @Path("/projects/{projectName}/applications")
    ApplicationRestResource getApplication(@PathParam("projectName") String projectName);
    
    @Path("/projects/{projectName}/databases")
    DatabaseRestResource getDatabase(@PathParam("projectName") String projectName);
    
    @Path("/projects/{projectName}/connections")
    ConnectionRestResource getConnections(@PathParam("projectName") String projectName);
    
    @Path("/projects/{projectName}/servers")
    ServerRestResource getServer(@PathParam("projectName") String projectName);
    
    @Path("/projects/{projectName}/jobs")
    JobRestResource getJob(@PathParam("projectName") String projectName);
    
    /**
     * For example, /projects/demo/fields calls getCustomFields("demo") and dispatches further
     * within the returned CustomFieldRestResource.
     */
    @Path("/projects/{projectName}/fields")
    CustomFieldRestResource getCustomFields(@PathParam("projectName") String projectName);
}
