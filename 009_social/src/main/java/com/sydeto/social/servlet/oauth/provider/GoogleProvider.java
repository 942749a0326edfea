/*
 * Implements Google login over OAuth 2.0 for the servlet. start takes "<ap>.key" and "<ap>.secret"
 * from the config map and builds a service with SCOPE, a random state and the callback. It
 * redirects with extra parameters asking for offline access and forced consent. On the callback,
 * validate on the same session-held instance redeems the code and then refreshes the token using
 * the returned refresh token. It fetches the profile, checks the state, and stores id, given and
 * family names, email and the raw body in the session under Info names. Errors after the basic
 * parameter check write a FAILED page and return false.
 */
package com.sydeto.social.servlet.oauth.provider;

import com.sydeto.social.client.AuthStatus;
import com.github.scribejava.apis.GoogleApi20;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Token;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.json.JSONTokener;

public class GoogleProvider extends OAuthProvider {

    public static final String PROTECTED_RESOURCE_URL = "https://www.googleapis.com/plus/v1/people/me";
    public static final String SCOPE = "profile email";
    public static final Token EMPTY_TOKEN = null;

    private OAuth20Service service;
    private String secretState;

    @Override
    public void start(HttpServletRequest req, HttpServletResponse resp, String ap, Map<String, String> properties,
            String callback) {
        String key = properties.get(ap + ".key");
        String secret = properties.get(ap + ".secret");

        // The range is 0 to 999998, e.g. "secret42". It is kept for comparison with the callback's
        // "state".
        secretState = "secret" + new SecureRandom().nextInt(999999);

        ServiceBuilder sb = new ServiceBuilder(key).apiSecret(secret).scope(SCOPE).state(secretState)
                .callback(callback);

        service = (OAuth20Service)sb.build(GoogleApi20.instance());

        // "access_type=offline" asks Google for a refresh token, which validate needs for its
        // refresh step.
        Map<String, String> additionalParams = new HashMap<String, String>(4);
        additionalParams.put("access_type", "offline");
        // force to reget refresh token (if user are asked not the first time)
        additionalParams.put("prompt", "consent");
        String authorizationUrl = service.getAuthorizationUrl(additionalParams);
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
            OAuth2AccessToken accessToken = service.getAccessToken(code);
            // The token from the code exchange is replaced by one obtained through its refresh
            // token. Any exception from either call ends in FAILED.
            accessToken = service.refreshAccessToken(accessToken.getRefreshToken());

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

            // This check runs after the profile fetch; a mismatch throws and is reported as
            // FAILED.
            if (!secretState.equals(currentSecretState)) {
                throw new IllegalArgumentException("Illegal state: " + secretState + ", expected " + currentSecretState);
            }

            JSONTokener tokener = new JSONTokener(response.getBody());
            JSONObject obj = (JSONObject) tokener.nextValue();
            // The code expects "name" and "emails" to be JSON objects; a different shape makes
            // getJSONObject throw, ending in FAILED.
            JSONObject name = obj.getJSONObject("name");
            JSONObject emails = obj.getJSONObject("emails");

            String firstName = name.getString("givenName");
            String lastName = name.getString("familyName");
            String id = obj.getString("id");
            // The email is read from the "value" field of the "emails" object.
            String email = emails.getString("value");

            // This returns the session created during start; the Info names serve as the attribute
            // keys other code reads.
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
