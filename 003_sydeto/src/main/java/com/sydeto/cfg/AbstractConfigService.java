/*
 * Base for file-backed configuration services: keeps the config file given at construction and a
 * static logger that subclasses share under this class's name.
 */
package com.sydeto.cfg;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConfigService  {
    protected static final Logger logger = LoggerFactory.getLogger(AbstractConfigService.class);

    protected final transient File configFile;

    protected AbstractConfigService(File configFile) {
        this.configFile = configFile;
    }
}
