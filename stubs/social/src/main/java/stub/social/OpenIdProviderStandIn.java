/*
 * Answers OpenID 2.0 discovery, association and verification on localhost through openid4java's
 * provider side. Unlike a real provider, it never authenticates anyone.
 */
package stub.social;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.openid4java.message.AuthRequest;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.Message;
import org.openid4java.message.ParameterList;
import org.openid4java.message.ax.AxMessage;
import org.openid4java.message.ax.FetchRequest;
import org.openid4java.message.ax.FetchResponse;
import org.openid4java.server.ServerManager;

/**
 * Stand-in for an OpenID provider (not part of the program), on localhost, with openid4java's
 * provider side. Give its root URL as the OpenID URL ("op" of /rpc/openid/s): "/" is the provider
 * identifier (XRDS), "/id/<user>" the claimed identifiers, and "/op" the endpoint, which answers
 * associate and check_authentication and approves every checkid request at once for the user
 * given at start, with the first name, last name and e-mail asked for by attribute exchange.
 */
public class OpenIdProviderStandIn {

    public static HttpServer start(int port, String user, String firstName, String lastName, String email)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String root = "http://localhost:" + server.getAddress().getPort();
        ServerManager manager = new ServerManager();
        manager.setOPEndpointUrl(root + "/op");
        Map<String, String> attributes = new HashMap<>();
        attributes.put("FirstName", firstName);
        attributes.put("LastName", lastName);
        attributes.put("Email", email);
        server.createContext("/", exchange -> send(exchange, 200, "application/xrds+xml",
                xrds("http://specs.openid.net/auth/2.0/server", root + "/op")));
        server.createContext("/id/", exchange -> send(exchange, 200, "application/xrds+xml",
                xrds("http://specs.openid.net/auth/2.0/signon", root + "/op")));
        server.createContext("/op", exchange -> {
            try {
                String query = "POST".equals(exchange.getRequestMethod())
                        ? IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8)
                        : exchange.getRequestURI().getRawQuery();
                ParameterList params = ParameterList.createFromQueryString(query == null ? "" : query);
                String mode = params.getParameterValue("openid.mode");
                if ("associate".equals(mode)) {
                    send(exchange, 200, "text/plain", manager.associationResponse(params).keyValueFormEncoding());
                } else if ("check_authentication".equals(mode)) {
                    send(exchange, 200, "text/plain", manager.verify(params).keyValueFormEncoding());
                } else {
                    // A real provider would log the user in and ask for consent. Here every
                    // checkid request is approved at once, with authenticatedAndApproved set to
                    // true, for the one user given at start.
                    String claimed = root + "/id/" + user;
                    Message response = manager.authResponse(params, claimed, claimed, true, false);
                    if (response instanceof AuthSuccess) {
                        AuthRequest request = AuthRequest.createAuthRequest(params, manager.getRealmVerifier());
                        if (request.hasExtension(AxMessage.OPENID_NS_AX)) {
                            response.addExtension(FetchResponse.createFetchResponse(
                                    (FetchRequest) request.getExtension(AxMessage.OPENID_NS_AX), attributes));
                        }
                        manager.sign((AuthSuccess) response);
                    }
                    exchange.getResponseHeaders().set("Location", response.getDestinationUrl(true));
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                }
            } catch (Exception e) {
                send(exchange, 400, "text/plain", String.valueOf(e));
            }
        });
        server.start();
        return server;
    }

    private static String xrds(String type, String endpoint) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<xrds:XRDS xmlns:xrds=\"xri://$xrds\" xmlns=\"xri://$xrd*($v*2.0)\"><XRD><Service priority=\"0\">"
                + "<Type>" + type + "</Type><Type>http://openid.net/srv/ax/1.0</Type>"
                + "<URI>" + endpoint + "</URI></Service></XRD></xrds:XRDS>";
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // A HEAD request gets only the status and headers, with no body.
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: port (default 7781), then user, first name, last name and e-mail. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 7781,
                args.length > 1 ? args[1] : "stub", args.length > 2 ? args[2] : "Stub",
                args.length > 3 ? args[3] : "User", args.length > 4 ? args[4] : "stub@localhost");
        System.out.println("OpenID provider stand-in at http://localhost:" + server.getAddress().getPort() + "/");
    }
}
