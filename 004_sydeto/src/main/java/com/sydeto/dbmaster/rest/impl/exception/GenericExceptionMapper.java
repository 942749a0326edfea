package com.sydeto.dbmaster.rest.impl.exception;

import com.sydeto.service.core.exception.ApiException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers a failed REST call with the exception's message as plain text: JAX-RS exceptions keep
 * their own response, service exceptions give their error code as status, anything else 500.
 */
@Provider
public class GenericExceptionMapper implements ExceptionMapper<Throwable> {
    private static final Logger logger = LoggerFactory.getLogger(GenericExceptionMapper.class);

    @Override
    public Response toResponse(Throwable e) {
        if (e instanceof WebApplicationException) {
            return ((WebApplicationException) e).getResponse();
        }
        int status = (e instanceof ApiException) ? ((ApiException) e).getErrorCode() : 500;
        if (status >= 500) {
            logger.error("Rest-Api exception", e);
        }
        return Response.status(status).entity(String.valueOf(e.getMessage())).type(MediaType.TEXT_PLAIN).build();
    }
}
