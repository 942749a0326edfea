/*
 * Base for REST services, giving subclasses a shared logger and instance lookup through
 * InjectorUtil.
 */
package com.sydeto.dbmaster.rest.base;

import com.sydeto.util.InjectorUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseRestService {
    /**
     * Static and bound to this class, so all subclasses log under the BaseRestService name.
     */
    protected static final Logger logger = LoggerFactory.getLogger(BaseRestService.class);

    protected <T> T getInstance(Class<T> clazz) { 
        return InjectorUtil.getInstance(clazz); 
    }
}
