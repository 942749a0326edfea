/*
 * Declares one optional configuration property, welcome.text; DbMasterGwtModule turns this
 * interface into an instance with CfgInterfaceProxy.
 */
package com.sydeto.dbmaster.gwt.config;

import com.sydeto.cfg.helper.Property;

public interface IDbMasterGwtConfig {
    @Property(value = "welcome.text", optional = true)
    String getWelcomeText();
}
