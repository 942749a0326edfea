// Stand-in for the update server, for runs and tests here: it is not the real service.
// Every GET answers with the latest version read from a file (default: latest-version.txt beside
// this file). Run: java stubs/update-server/UpdateServer.java [port, 0 = free] [version file]
// It prints "port <n>" once it listens; point the setting update.url of config.ini at
// http://localhost:<n>/ .
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7773;
        Path data = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs", "update-server", "latest-version.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = new String(Files.readAllBytes(data), StandardCharsets.UTF_8).trim().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
    }
}
