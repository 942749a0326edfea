/*
 * Declares a JAX-RS GET endpoint that returns custom field configurations and takes an optional
 * exclude query parameter.
 */
package com.sydeto.dbmaster.rest.api.custom;

import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

public interface CustomFieldRestResource {
    @GET
    Response getCustomFields(@QueryParam("exclude") String exclude);
}
