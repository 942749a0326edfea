package stub.social;

import com.sydeto.social.client.AuthStatus;
import com.sydeto.social.servlet.oauth.provider.OAuthProvider;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for an OAuth sign-in service (Google, Facebook, LinkedIn and Twitter are not reachable
 * from here); it is not part of the program. Named in oauth.config as "<alias>.provider", it plays
 * the provider that has already asked its user: start sends the browser straight back to the
 * callback with a code (the "<alias>.key" setting, the user's id) and the state, and validate
 * checks the state and puts that user into the session as the real providers do.
 */
public class StubOAuthProvider extends OAuthProvider {

    private String secretState;
    private String user;

    @Override
    public void start(HttpServletRequest req, HttpServletResponse resp, String ap, Map<String, String> configMap,
            String returnUrl) {
        user = configMap.getOrDefault(ap + ".key", "stub-user");
        secretState = "secret" + new SecureRandom().nextInt(999999);
        try {
            resp.sendRedirect(returnUrl + "?code=" + URLEncoder.encode(user, StandardCharsets.UTF_8.name())
                    + "&state=" + secretState);
        } catch (IOException e) {
            logger.error(null, e);
            writeResult(resp, AuthStatus.FAILED);
        }
    }

    @Override
    public boolean validate(HttpServletRequest req, HttpServletResponse resp) {
        String code = req.getParameter("code");
        if (code == null || !code.equals(user) || !secretState.equals(req.getParameter("state"))) {
            return false;
        }
        HttpSession session = req.getSession();
        session.setAttribute(Info.ID.name(), code);
        session.setAttribute(Info.FIRST_NAME.name(), "Stub");
        session.setAttribute(Info.LAST_NAME.name(), code);
        session.setAttribute(Info.EMAIL.name(), code + "@localhost");
        session.setAttribute(Info.RAW.name(), req.getQueryString());
        return true;
    }
}
