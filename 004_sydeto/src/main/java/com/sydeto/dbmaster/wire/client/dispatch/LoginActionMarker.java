/*
 * Empty marker interface, implemented by OAuthAction and OpenIdAction in this code.
 */
package com.sydeto.dbmaster.wire.client.dispatch;

public interface LoginActionMarker {

}
