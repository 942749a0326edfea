/*
 * Declares a JAX-RS GET endpoint that returns applications and takes an optional exclude query
 * parameter.
 */
package com.sydeto.dbmaster.rest.api.applications;

import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

public interface ApplicationRestResource {
    @GET
    Response getApplications(@QueryParam("exclude") String exclude);
}
