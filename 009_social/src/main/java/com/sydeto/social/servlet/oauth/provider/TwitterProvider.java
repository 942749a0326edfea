/*
 * Implements Twitter login over OAuth 1.0a for the servlet. start reads "<id>.key" and
 * "<id>.secret", builds a service with the callback, obtains a request token, and redirects to the
 * authorization URL for it. validate runs later on the same session-held instance and trades that
 * request token plus the returned "oauth_verifier" for an access token. It fetches the account
 * credentials and stores the id, a first/last split of the display name and the raw body in the
 * session. No email is stored, and there is no state parameter; errors write a FAILED page and
 * return false.
 */
package com.sydeto.social.servlet.oauth.provider;

import com.sydeto.social.client.AuthStatus;
import com.github.scribejava.apis.TwitterApi;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth10aService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.json.JSONTokener;

public class TwitterProvider extends OAuthProvider {

    public static final String PROTECTED_RESOURCE_URL = "https://api.twitter.com/1.1/account/verify_credentials.json";

    private OAuth10aService service;

    /**
     * Kept between start and validate, because the access token exchange needs the same request
     * token.
     */
    private OAuth1RequestToken requestToken;

    @Override
    public void start(HttpServletRequest req, HttpServletResponse resp, String id, Map<String, String> properties,
            String callback) {
        String key = properties.get(id + ".key");
        String secret = properties.get(id + ".secret");

        // No scope or state is set, since this flow relies on the request token.
        ServiceBuilder sb = new ServiceBuilder(key).apiSecret(secret).callback(callback);

        service = (OAuth10aService)sb.build(TwitterApi.instance());
        try {
            // Fetching the request token is a network call, so it sits inside the try with the
            // redirect, and either failing reports FAILED.
            requestToken = service.getRequestToken();
            String authorizationUrl = service.getAuthorizationUrl(requestToken);
            resp.sendRedirect(authorizationUrl);
        } catch (Exception e) {
            logger.error(null, e);
            writeResult(resp, AuthStatus.FAILED);
        }
    }

    @Override
    public boolean validate(HttpServletRequest req, HttpServletResponse resp) {
        final String oauth_verifier = req.getParameter("oauth_verifier");
        // Missing parameters return false without writing a page, leaving the servlet to report
        // FAILED.
        if (req.getParameter("denied") != null || oauth_verifier == null) {
            return false;
        }
        try {
            // A verifier that does not belong to this request token makes the exchange throw,
            // which ends in FAILED.
            OAuth1AccessToken accessToken = service.getAccessToken(requestToken, oauth_verifier);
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

            // The body must be a JSON object with "name" and "id". A missing key makes getString
            // throw, ending in FAILED.
            JSONTokener tokener = new JSONTokener(response.getBody());
            JSONObject obj = (JSONObject) tokener.nextValue();
            String name = obj.getString("name");
            String id = obj.getString("id");

            // The ID is stored before the name is parsed, but any later exception still makes
            // validate return false.
            HttpSession session = req.getSession();
            session.setAttribute(Info.ID.name(), id);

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
            session.setAttribute(Info.FIRST_NAME.name(), firstName);
            session.setAttribute(Info.LAST_NAME.name(), lastName);

            // The full JSON body is kept so other code can read fields not mapped to Info names.
            session.setAttribute(Info.RAW.name(), response.getBody());

            return true;
        } catch (Exception e) {
            logger.error("Error during validation", e);
            writeResult(resp, AuthStatus.FAILED);
            return false;
        }
    }

}
