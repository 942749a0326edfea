/*
 * Declares a JAX-RS GET endpoint that returns database connections and takes an optional exclude
 * query parameter.
 */
package com.sydeto.dbmaster.rest.api.connections;

import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

public interface ConnectionRestResource {
    @GET
    Response getConnections(@QueryParam("exclude") String exclude);
}
