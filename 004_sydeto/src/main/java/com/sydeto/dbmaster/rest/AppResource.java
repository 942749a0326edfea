/*
 * Builds the Jersey application from RestAppImpl as the root resource, five resource
 * implementations, two JSON body readers, a generic exception mapper, and request logging.
 */
package com.sydeto.dbmaster.rest;

import com.sydeto.dbmaster.rest.impl.ApplicationRestResourceImpl;
import com.sydeto.dbmaster.rest.impl.ConnectionRestResourceImpl;
import com.sydeto.dbmaster.rest.impl.DatabaseRestResourceImpl;
import com.sydeto.dbmaster.rest.impl.JobRestResourceImpl;
import com.sydeto.dbmaster.rest.impl.RestAppImpl;
import com.sydeto.dbmaster.rest.impl.ServerRestResourceImpl;
import com.sydeto.dbmaster.rest.impl.exception.GenericExceptionMapper;
import com.sydeto.dbmaster.rest.impl.reader.JsonCreateMapBodyReader;
import com.sydeto.dbmaster.rest.impl.reader.JsonUpdateMapBodyReader;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.ResourceConfig;

public class AppResource extends ResourceConfig{
    public AppResource() {
        // Passing RestAppImpl to the superclass constructor registers it; the listed classes are
        // then added to the same configuration.
        super(RestAppImpl.class);
        registerClasses(ApplicationRestResourceImpl.class, 
                        DatabaseRestResourceImpl.class,
                        ConnectionRestResourceImpl.class,
                        ServerRestResourceImpl.class,
                        JobRestResourceImpl.class,
                        JsonCreateMapBodyReader.class,
                        JsonUpdateMapBodyReader.class,
                        GenericExceptionMapper.class
        );
        // Logs through Jersey's default logger at INFO with headers only; 10000 is the entity size
        // limit argument of this constructor.
        register( new LoggingFeature( Logger.getLogger( LoggingFeature.DEFAULT_LOGGER_NAME ),
                                      Level.INFO,
                                      LoggingFeature.Verbosity.HEADERS_ONLY,
                                      10000 ) );
    }
}
