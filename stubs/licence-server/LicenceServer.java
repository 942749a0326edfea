// Stand-in for the licence activation server, for runs and tests here: it is not the real service.
// It always refuses: every POST to .../activate or .../deactivate answers with the error response
// (errorCode 1, an invalid licence) in the XML that 008's LicenseResponse reads. It issues no key.
// Run: java stubs/licence-server/LicenceServer.java [port, 0 = free]
// It prints "port <n>" once it listens; point the setting activation.url of config.ini at
// http://localhost:<n>/license .
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7774;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><licenseResponse><errorCode>1</errorCode>"
                    + "<errorMessage>Licence refused by the stand-in licence server</errorMessage></licenseResponse>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
    }
}
