package com.google.gwt.core.client;

/**
 * The type that gwt-servlet's com.google.gwt.core.client.GWT names in its setBridge but does not
 * ship (only GWT's development jar has it). Without it GWT cannot load on the server, so GXT's
 * FastMap (GWT.isScript()), and with it every RpcMap and load config of the grid stores, fails
 * with NoClassDefFoundError. Nothing extends it here: GWT.isScript() stays false on the server.
 */
public abstract class GWTBridge extends com.google.gwt.core.shared.GWTBridge {
}
