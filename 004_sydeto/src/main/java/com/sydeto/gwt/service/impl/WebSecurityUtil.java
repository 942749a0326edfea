/*
 * Static helpers that fetch the security context bound for ISecurityContext in the injector and
 * cast it to WebSecurityContext, so they work only while that binding yields a web context. They
 * expose its session, change its current project by id or by name through its checkAndSet methods,
 * and return the string bound under the name dbmaster.url.
 */
package com.sydeto.gwt.service.impl;

import com.sydeto.gwt.service.impl.session.ISession;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.util.InjectorUtil;
import com.google.inject.Key;
import com.google.inject.name.Names;

public abstract class WebSecurityUtil {
    public static final String DBMASTER_URL = "dbmaster.url";
    
    private WebSecurityUtil() {
    }
    
    private static WebSecurityContext getWebSecurtiyContext() {
        return (WebSecurityContext) InjectorUtil.getInstance(ISecurityContext.class);
    }

    public static ISession getSession() {
        WebSecurityContext ctx = getWebSecurtiyContext();
        return ctx.getSession();
    }
    
    public static void setCurrentProjectId(Long projectId) {
        WebSecurityContext ctx = getWebSecurtiyContext();
        ctx.checkAndSetCurrentProjectId(projectId);
    }
    
    public static void setCurrentProjectByName(String name) {
        WebSecurityContext ctx = getWebSecurtiyContext();
        ctx.checkAndSetCurrentProjectByName(name);
    }
    
    public static String getProtocolHostPort() {
        return InjectorUtil.getInjector().getInstance(Key.get(String.class, Names.named(DBMASTER_URL)));
    }
}
