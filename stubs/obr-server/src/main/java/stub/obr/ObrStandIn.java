package stub.obr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.bundlerepository.DataModelHelper;
import org.apache.felix.bundlerepository.Resource;
import org.apache.felix.bundlerepository.impl.DataModelHelperImpl;
import org.apache.felix.bundlerepository.impl.ResourceImpl;

/**
 * Stand-in for the OSGi bundle repository server that obr.url names (that server is not part of
 * this program). It serves, on localhost, the repository index of the bundle jars in one folder at
 * "/" and "/repository.xml" (any query, such as ?version=, is ignored) and each jar at
 * "/dbmaster/<file name>" (the market lists only plug-ins whose address names "dbmaster"). The index is
 * built anew on each request, so jars added to the folder show up at once.
 */
public class ObrStandIn {
    private static final String JARS = "dbmaster/";

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                String name = exchange.getRequestURI().getPath().substring(1);
                File jar = new File(folder, name.substring(name.indexOf('/') + 1));
                if (name.isEmpty() || name.equals("repository.xml")) {
                    send(exchange, 200, "text/xml", index(folder).getBytes(StandardCharsets.UTF_8));
                } else if (name.startsWith(JARS) && name.endsWith(".jar") && jar.isFile()
                        && jar.getParentFile().equals(folder)) {
                    send(exchange, 200, "application/java-archive", Files.readAllBytes(jar.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException | RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    /** The index lists every jar of the folder, each with a URI relative to the repository. */
    static String index(File folder) throws IOException {
        DataModelHelper helper = new DataModelHelperImpl();
        List<Resource> resources = new ArrayList<>();
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            Resource resource = helper.createResource(jar.toURI().toURL());
            if (resource != null) {
                ((ResourceImpl) resource).put(Resource.URI, JARS + jar.getName());
                resources.add(resource);
            }
        }
        StringWriter writer = new StringWriter();
        helper.writeRepository(helper.repository(resources.toArray(new Resource[0])), writer);
        return writer.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: port (default 7780) and the folder of bundle jars (default target/obr). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7780;
        File folder = new File(args.length > 1 ? args[1] : "target/obr");
        start(port, folder);
        System.out.println("Bundle repository stand-in at http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }
}
