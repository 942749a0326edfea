/*
 * Holds the Guice binding names for the callback base URL and the OAuth settings map.
 */
package com.sydeto.social.guice;

/**Configuration keys*/
public abstract class SocialConfig {
    private SocialConfig(){}

    public static final String RETURN_URL  = "social.callback.url";
    public static final String OAUTH_CONGIG = "oauth.config";
}
