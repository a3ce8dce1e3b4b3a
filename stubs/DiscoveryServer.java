/*
 * Stand-in for the game's own discovery and asset server, which is not part of this project. It
 * serves the example on 127.0.0.1 only: a POST to any path answers 200 with the form body it
 * received, and a GET of /NAME answers the bytes of FOLDER/NAME, or 404 when there is no such
 * file. Given a PKCS12 keystore and its password it serves HTTPS instead of HTTP.
 *
 * Run: java stubs/DiscoveryServer.java PORT FOLDER [KEYSTORE.p12 PASSWORD]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DiscoveryServer {
    public static void main(String[] args) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0]));
        Path folder = Path.of(args[1]);
        HttpServer server;
        if (args.length >= 4) {
            char[] password = args[3].toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(args[2])) {
                keys.load(in, password);
            }
            KeyManagerFactory managers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            HttpsServer secure = HttpsServer.create(address, 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(context));
            server = secure;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", exchange -> {
            try (exchange) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    exchange.getResponseHeaders().set("Content-Type", "text/plain");
                    reply(exchange, 200, exchange.getRequestBody().readAllBytes());
                } else if ("GET".equals(exchange.getRequestMethod())) {
                    Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
                    if (Files.isRegularFile(file)) reply(exchange, 200, Files.readAllBytes(file));
                    else reply(exchange, 404, new byte[0]);
                } else {
                    reply(exchange, 405, new byte[0]);
                }
            }
        });
        server.start();
        System.out.println("Serving " + folder + " on " + (args.length >= 4 ? "https" : "http")
            + "://127.0.0.1:" + args[0] + "/");
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // -1 sends no body; otherwise Content-Length is the body's size.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
