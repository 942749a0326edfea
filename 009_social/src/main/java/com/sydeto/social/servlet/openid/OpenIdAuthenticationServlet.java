/*
 * Runs an OpenID login in a browser popup. A GET to the start path maps a provider alias to a
 * discovery URL, discovers and associates with the provider, and keeps the discovery information
 * in the HTTP session. It then redirects to the provider with an attribute-exchange request for
 * first name, last name and email. The provider sends the browser back to the response path, where
 * the reply is verified with the shared ConsumerManager and the session's discovery information,
 * and the results go into the session. Each path ends with a page that reports an AuthStatus to
 * window.opener and closes itself.
 */
package com.sydeto.social.servlet.openid;

import com.sydeto.social.client.AuthStatus;
import com.sydeto.social.servlet.oauth.provider.OAuthProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.openid4java.consumer.ConsumerException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.consumer.VerificationResult;
import org.openid4java.discovery.DiscoveryException;
import org.openid4java.discovery.DiscoveryInformation;
import org.openid4java.discovery.Identifier;
import org.openid4java.message.AuthRequest;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.MessageException;
import org.openid4java.message.ParameterList;
import org.openid4java.message.ax.AxMessage;
import org.openid4java.message.ax.FetchRequest;
import org.openid4java.message.ax.FetchResponse;
import org.openid4java.util.HttpClientFactory;
import org.openid4java.util.ProxyProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class OpenIdAuthenticationServlet extends HttpServlet {
    private final Logger logger = LoggerFactory.getLogger(OpenIdAuthenticationServlet.class);

    /**
     * Request parameters of the start step; the provider alias in op is resolved through
     * openid.providers.properties by getUrl.
     */
    public static final String PARAM_SESSION_ID = "sid";
    public static final String PARAM_OPENID_PROVIDER = "op";
    
    public static final String CONTEXT="/rpc/openid";
    
    /**
     * Path-info values that doGet dispatches on; getReturnUrl appends the response path to the
     * callback base, so the provider returns the browser there.
     */
    public static final String OPENID_START = "/s";
    private static final String OPENID_RESPONSE = "/r";
    
    private final String returnUrl;
    
    /**
     * Loaded on first use inside the synchronized getUrl, then reused by every request.
     */
    private volatile Properties properties;

    
    /**
     * Created lazily with double-checked locking in openIdRequest; volatile so other threads see
     * the finished instance. The servlet is a singleton, so every login shares it, and verify
     * needs the instance that made the association.
     */
    volatile ConsumerManager manager;
    
    
    /**
     * Both JVM proxy properties set configures the global openid4java HTTP client to use that
     * proxy. Only one set throws, so a half-configured proxy fails at injection.
     * Integer.getInteger also yields null for a non-numeric port.
     */
    @Inject
    public OpenIdAuthenticationServlet(
            @Named("social.callback.url")
            String returnUrl) {
        this.returnUrl = returnUrl;
        
        String proxyHost = System.getProperty("http.proxyHost");
        Integer proxyPort = Integer.getInteger("http.proxyPort");
        if (proxyHost!=null && proxyPort!=null) {
            // Init open id http client proxy 
            ProxyProperties proxyProperties = new ProxyProperties();
            proxyProperties.setProxyHostName(proxyHost);
            proxyProperties.setProxyPort(proxyPort);
            HttpClientFactory.setProxyProperties(proxyProperties);
        } else if (proxyHost!=null || proxyPort !=null) {
            throw new IllegalStateException("Must be specific host name and port");
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Path info is the part after the servlet mapping; a request with no extra path gives null
        // and gets 404.
        String uri = req.getPathInfo();
        if (OPENID_START.equals(uri)) {
            openIdRequest(req, resp);
        } else if (OPENID_RESPONSE.equals(uri)) {
            validateResponse(req, resp);
        } else {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    protected String getReturnUrl() {
        // A base of B yields B/rpc/openid/r; the same string must be passed to authenticate and
        // verify.
        return returnUrl + CONTEXT + OPENID_RESPONSE;
    }
    
    
    private void openIdRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String openIdAlias = req.getParameter(PARAM_OPENID_PROVIDER);
        try {
            // lazily create the consumer manager
            if (manager==null) {
                synchronized (this) {
                    if (manager==null) {
                        manager = new ConsumerManager();
                    }
                }
            }

            // perform discovery on the user-supplied identifier
            List<?> discoveries = manager.discover(getUrl(openIdAlias));

            // attempt to associate with the OpenID provider
            // and retrieve one service endpoint for authentication
            DiscoveryInformation discovered = manager.associate(discoveries);

            // store the discovery information in the user's session for later use
            setDiscoveryInformation(req, discovered, req.getParameter(PARAM_SESSION_ID), openIdAlias);

            // obtain a AuthRequest message to be sent to the OpenID provider
            AuthRequest authReq = manager.authenticate(discovered, getReturnUrl());
            
            
            // Each attribute is marked required; the aliases FirstName, LastName and Email are the
            // keys validateResponse reads back.
            FetchRequest fetch = FetchRequest.createFetchRequest();

            fetch.addAttribute("FirstName", "http://axschema.org/namePerson/first", true);
            fetch.addAttribute("LastName", "http://axschema.org/namePerson/last", true);
            fetch.addAttribute("Email", "http://schema.openid.net/contact/email", true);
            
            // attach the extension to the authentication request
            authReq.addExtension(fetch);
            // true makes a GET redirect with the message in the query string.
            resp.sendRedirect(authReq.getDestinationUrl(true)); //(true) - redirect

        } catch (MessageException ex) {
            // Each failure writes the FAILED page, so the popup still closes and the opener is
            // told.
            logger.error(null, ex);
            writeResult(resp, AuthStatus.FAILED);
        } catch (DiscoveryException ex) {
            logger.error(null,ex);
            writeResult(resp, AuthStatus.FAILED);
        } catch (ConsumerException ex) {
            logger.error(null,ex);
            writeResult(resp, AuthStatus.FAILED);
        }
    }

    /**
     * An alias missing from the properties is returned as-is, so op may hold a full OpenID
     * identifier.
     */
    protected synchronized String getUrl(String openIdProvider) {
        if (properties==null) {
            InputStream is = null;
            try {
                is = getClass().getResourceAsStream("openid.providers.properties");
                properties = new Properties();
                properties.load(is);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        String result = properties.getProperty(openIdProvider);
        return result == null?openIdProvider:result;
    }

    /**
     * Success needs a verified identifier; a cancel reply reports REJECTED, and anything else,
     * including exceptions, reports FAILED.
     */
    public void validateResponse(HttpServletRequest req, HttpServletResponse resp) {
        try {
            // extract the parameters from the authentication response
            // (which comes in as a HTTP request from the OpenID provider)
            ParameterList openIdResponse = new ParameterList(req.getParameterMap());

            // retrieve the previously stored discovery information
            DiscoveryInformation discovered = getDiscoveryInformation(req);

            // verify the response; ConsumerManager needs to be the same
            // instance used to place the authentication request
            VerificationResult verificationResult = manager.verify(getReturnUrl(),
                                                                   openIdResponse, discovered);

            // examine the verification result and extract the verified identifier
            Identifier verified = verificationResult.getVerifiedId();
            // A non-null identifier means the library accepted the positive assertion.
            if (verified != null) {
                // The cast relies on a verified result carrying a positive assertion; any
                // exception falls to the catch-all below.
                AuthSuccess authSuccess = (AuthSuccess) verificationResult.getAuthResponse();
                if (authSuccess.hasExtension(AxMessage.OPENID_NS_AX)) {
                    FetchResponse fetchResp = (FetchResponse) authSuccess.getExtension(AxMessage.OPENID_NS_AX);
                    
                    String firstName = fetchResp.getAttributeValue("FirstName");
                    String lastName = fetchResp.getAttributeValue("LastName");
                    String email = fetchResp.getAttributeValue("Email");
                    
                    // Keys are the OAuthProvider.Info constant names; a value is null when the
                    // provider left that attribute out.
                    req.getSession().setAttribute(OAuthProvider.Info.FIRST_NAME.name(), firstName);
                    req.getSession().setAttribute(OAuthProvider.Info.LAST_NAME.name(), lastName);
                    req.getSession().setAttribute(OAuthProvider.Info.EMAIL.name(), email);                    
                }
                setIdentifier(req, verified, discovered.getOPEndpoint().toString());
                writeResult(resp, AuthStatus.SUCCESSFUL);
            } else if ("cancel".equals(req.getParameter("openid.mode"))){
                writeResult(resp, AuthStatus.REJECTED);
            } else {
                logger.error("Identifier is null");
                writeResult(resp, AuthStatus.FAILED);
            }
        } catch (Exception e){
            logger.error("Cannot validate response", e);
            writeResult(resp, AuthStatus.FAILED);
        }
    }

    
    /**
     * The status goes out as its ordinal, so reordering AuthStatus constants changes the numbers
     * openIdStatus receives; the third constant, for example, becomes openIdStatus(2). Errors are
     * only logged, since nothing else can be sent.
     */
    protected void writeResult(HttpServletResponse resp,AuthStatus status){
        try {
            resp.setContentType ("text/html; charset=UTF-8");
            PrintWriter writer = resp.getWriter ();
            writer.print("<html><head></head><body onload=\"window.opener.");
            writer.print("openIdStatus");
            writer.print('(');
            writer.print(status.ordinal());
            writer.print(");window.close();\"></body></html>");
            writer.flush();
        } catch (Exception e){
            logger.error(null,e) ;        
        }
    }
    
    /**
     * Returns null when the start step has not run in this session.
     */
    protected DiscoveryInformation getDiscoveryInformation(HttpServletRequest req) {
        return (DiscoveryInformation) req.getSession().getAttribute("openid-disc");
    }

    protected void setDiscoveryInformation(HttpServletRequest req, DiscoveryInformation di, 
            String sessionId, String openIdAlias){
        // Key read back by getDiscoveryInformation during the response step.
        req.getSession().setAttribute("openid-disc", di);
        // set other session attributes
        req.getSession().setAttribute("openid-alias", openIdAlias);
    }
    
    /**
     * Stores the verified identifier as a string and the endpoint of the provider that vouched for
     * it.
     */
    protected void setIdentifier(HttpServletRequest req, Identifier id, String openIdUrl) {
        req.getSession().setAttribute("openid-id", id.getIdentifier());
        req.getSession().setAttribute("openid-url", openIdUrl);
    }
    
}
