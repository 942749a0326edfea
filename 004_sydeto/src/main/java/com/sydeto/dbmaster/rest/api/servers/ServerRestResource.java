/*
 * Declares a JAX-RS GET endpoint that returns servers and takes an optional exclude query
 * parameter.
 */
package com.sydeto.dbmaster.rest.api.servers;

import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

public interface ServerRestResource {
    @GET
    Response getServers(@QueryParam("exclude") String exclude);
}
