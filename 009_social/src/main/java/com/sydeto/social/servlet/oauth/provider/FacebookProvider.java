/*
 * Implements Facebook login over OAuth 2.0 for the servlet. start reads "<ap>.key" and
 * "<ap>.secret" from the config map, builds a service with a random state value and the servlet's
 * callback URL, and redirects to the authorization URL. validate runs on the callback on this same
 * session-held instance. It exchanges the returned code for a token and fetches the profile. It
 * then compares the state, parses name, id and email from the JSON, and stores them in the session
 * under Info names. Each failure after the basic parameter check writes a FAILED page itself and
 * returns false.
 */
package com.sydeto.social.servlet.oauth.provider;

import com.sydeto.social.client.AuthStatus;
import com.github.scribejava.apis.FacebookApi;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.json.JSONTokener;

public class FacebookProvider extends OAuthProvider {

    public static final String PROTECTED_RESOURCE_URL = "https://graph.facebook.com/me";

    /**
     * Set in start and read in validate, so validate depends on start having run on this instance.
     */
    private OAuth20Service service;

    private String secretState;

    @Override
    public void start(HttpServletRequest req, HttpServletResponse resp, String ap, Map<String, String> properties,
            String callback) {
        String key = properties.get(ap + ".key");
        String secret = properties.get(ap + ".secret");

        // nextInt(999999) yields 0 to 999998, so the value looks like "secret42". It must match
        // the callback's "state" parameter.
        secretState = "secret" + new SecureRandom().nextInt(999999);

        ServiceBuilder sb = new ServiceBuilder(key).apiSecret(secret).scope("openidprofileemail")
                .callback(callback).state(secretState);

        service = (OAuth20Service)sb.build(FacebookApi.instance());

        // The URL already carries the client key, scope, callback and state from the builder.
        String authorizationUrl = service.getAuthorizationUrl();
        try {
            resp.sendRedirect(authorizationUrl);
        } catch (IOException e) {
            logger.error(null, e);
            writeResult(resp, AuthStatus.FAILED);
        }
    }

    @Override
    public boolean validate(HttpServletRequest req, HttpServletResponse resp) {
        String code = req.getParameter("code");
        String currentSecretState = req.getParameter("state");
        // Missing parameters return false without writing a page, leaving the servlet to report
        // FAILED.
        if (req.getParameter("denied") != null || code == null || currentSecretState == null) {
            return false;
        }
        try {
            // The code is redeemed and the profile fetched before the state comparison below.
            OAuth2AccessToken accessToken = service.getAccessToken(code);
            OAuthRequest request = new OAuthRequest(Verb.GET, PROTECTED_RESOURCE_URL);
            service.signRequest(accessToken, request);
            Response response = service.execute(request);

            // Any non-200 status is treated as a failed login rather than parsed.
            if (response.getCode() != 200) {
                logger.error("Invalid response code {}, must be 200, url={}", response.getCode(),
                        PROTECTED_RESOURCE_URL);
                writeResult(resp, AuthStatus.FAILED);
                return false;
            }

            // A state mismatch throws, and the catch below turns that into FAILED.
            if (!secretState.equals(currentSecretState)) {
                throw new IllegalArgumentException("Illegal state: " + secretState + ", expected " + currentSecretState);
            }

            JSONTokener tokener = new JSONTokener(response.getBody());
            // The body must be a JSON object. org.json's getString throws if "name", "id" or
            // "email" is absent, which also ends in FAILED.
            JSONObject obj = (JSONObject) tokener.nextValue();
            String name = obj.getString("name");
            String id = obj.getString("id");
            String email = obj.getString("email");

            String firstName;
            String lastName;
            // The split is on the last space: "Ada King Lovelace" gives "Ada King" and "Lovelace",
            // while "Cher" gives "Cher" and an empty last name.
            int index = name.lastIndexOf(' ');
            if (index == -1) {
                firstName = name;
                lastName = "";
            } else {
                firstName = name.substring(0, index).trim();
                lastName = name.substring(index + 1).trim();
            }

            // This returns the session created in the servlet's start step, where the provider
            // itself is stored.
            HttpSession session = req.getSession();
            session.setAttribute(Info.ID.name(), id);
            session.setAttribute(Info.FIRST_NAME.name(), firstName);
            session.setAttribute(Info.LAST_NAME.name(), lastName);
            session.setAttribute(Info.EMAIL.name(), email);
            session.setAttribute(Info.RAW.name(), response.getBody());

            return true;
        } catch (Exception e) {
            logger.error("Error during validation", e);
            writeResult(resp, AuthStatus.FAILED);
            return false;
        }
    }
}
