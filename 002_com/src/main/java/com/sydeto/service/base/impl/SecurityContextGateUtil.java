/*
 * Exposes one shared security context gate, an InheritableThreadLocalSecurityContext created when
 * the class loads.
 */
package com.sydeto.service.base.impl;

public class SecurityContextGateUtil {

    private final static SecurityContextGate INSTANCE = new InheritableThreadLocalSecurityContext();

    public static SecurityContextGate get() {
        return INSTANCE;
    }

}
