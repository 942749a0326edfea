/*
 * Declares a JAX-RS GET endpoint that returns databases and takes an optional exclude query
 * parameter.
 */
package com.sydeto.dbmaster.rest.api.databases;

import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

public interface DatabaseRestResource {
    @GET
    Response getDatabases(@QueryParam("exclude") String exclude);
}
