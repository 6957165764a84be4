// Stand-in for the more-apps server, which can't be had (stubs/, see README): the JDK's HTTP
// server on this machine's loopback. POST /moreapps with the expected Basic Authorization answers
// the given JSON file; GET /icons/NAME serves the files of the icons folder beside it.
// Start: java stubs/moreapps/MoreAppsServer.java [port] [json file] [user:password]
package moreapps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public class MoreAppsServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path json = Paths.get(args.length > 1 ? args[1] : "stubs/more-apps.json");
        start(port, json, args.length > 2 ? args[2] : "moreapps:birthday");
        System.out.println("More-apps stand-in on http://127.0.0.1:" + port + "/moreapps");
    }

    public static HttpServer start(int port, Path json, String credentials) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/moreapps", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, new byte[0], "text/plain");
            } else if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, new byte[0], "text/plain");
            } else {
                reply(exchange, 200, Files.readAllBytes(json), "application/json");
            }
        });
        server.createContext("/icons/", exchange -> {
            Path icon = json.toAbsolutePath().resolveSibling("icons")
                    .resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
            if (Files.isRegularFile(icon)) {
                reply(exchange, 200, Files.readAllBytes(icon), "image/png");
            } else {
                reply(exchange, 404, new byte[0], "text/plain");
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
