/*
 * Declares the JAX-RS contract for jobs. GET and POST on the base path list and create jobs. GET,
 * DELETE and PUT on /{id} read, remove and replace one job, with the id bound to a long. Every
 * method takes the exclude query parameter, and only the PUT declares that it consumes JSON.
 */
package com.sydeto.dbmaster.rest.api.jobs;

import com.sydeto.dbmaster.rest.api.JsonCreateMap;
import com.sydeto.dbmaster.rest.api.JsonUpdateMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

public interface JobRestResource {
    @GET
    Response getJobs(@QueryParam("exclude") String exclude);
    
    @POST
    Response createJob(@QueryParam("exclude") String exclude, JsonCreateMap body);

    @Path("/{id}")
    @GET
    Response getJob(@PathParam("id") long jobId, @QueryParam("exclude") String exclude);

    @Path("/{id}")
    @DELETE
    Response deleteJob(@PathParam("id") long jobId, @QueryParam("exclude") String exclude);

    @Path("/{id}")
    @PUT
    @Consumes("application/json")
    Response saveJob(@PathParam("id") long jobId, @QueryParam("exclude") String exclude, JsonUpdateMap body);
}
