/*
 * Tests NamedServerDiscoveryHttp against real loopback servers: HttpServer contexts added through
 * serve, one-connection socket servers from raw, and an HTTPS server whose certificate is
 * generated with keytool. Each test builds a request, makes no separate start call, and polls
 * snapshot() until state leaves 1. The tests then check the state: 2 for success, 3 for failure
 * (with status, error text and an empty body), and 0 after cancel. The server field is created by
 * the first serve call in a test and stopped after it, so contexts added in one test share one
 * port.
 */
package com.syvelio.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NamedServerDiscoveryHttpTest {
    /**
     * Stays null in tests that only use raw or their own HttpsServer; JUnit's default per-method
     * instances give each test a fresh field.
     */
    private HttpServer server;

    @AfterEach
    void stopServer() {
        // Stop delay 0 closes at once, so held exchanges do not slow teardown.
        if (server != null) server.stop(0);
    }

    /** Serves handler at path on a loopback server shared by one test and returns its URL. */
    private String serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, read back through getAddress for the URL.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // Without an executor the server handles exchanges one at a time; the cached pool lets
            // heldUntil handlers block in parallel, which the four concurrent requests need.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // Length -1 declares no body; otherwise Content-Length is exact, which is how the
        // /declared case announces its oversize body up front.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers "ok" once release opens, counting each request down on arrived first. */
    private static HttpHandler heldUntil(CountDownLatch release, CountDownLatch arrived) {
        return exchange -> {
            // Counted before waiting, so a test can tell the request reached the server while its
            // answer is still held.
            arrived.countDown();
            try {
                // The 10-second cap lets a handler finish even if a test never releases it; the
                // await result is ignored and "ok" is sent either way.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // Answers at once.
            }
            reply(exchange, 200, "ok".getBytes(UTF_8));
        };
    }

    /**
     * Accepts one connection, reads the request head, then writes head and body, pausing before
     * each body byte, and closes.
     */
    private static String raw(String head, byte[] body, long pauseMillis) throws IOException {
        // Backlog 1 and a single accept: the URL serves exactly one request.
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (listener; Socket socket = listener.accept()) {
                InputStream in = socket.getInputStream();
                // Keeps the last four bytes read in an int by shifting in each byte, so it stops
                // after "\r\n\r\n" (0x0d0a0d0a) or at end of stream; any request body is left
                // unread.
                for (int c, last = 0; (c = in.read()) != -1 && (last = last << 8 | c) != 0x0d0a0d0a; ) { }
                OutputStream out = socket.getOutputStream();
                out.write(head.getBytes(UTF_8));
                for (byte value : body) {
                    // Flushing before each pause makes every body byte arrive separately; with a
                    // pause of 0 the body is flushed once at the end.
                    if (pauseMillis > 0) {
                        out.flush();
                        Thread.sleep(pauseMillis);
                    }
                    out.write(value);
                }
                out.flush();
            } catch (IOException | InterruptedException ignored) {
                // The client went away first.
            }
        });
        // Daemon, so a thread still blocked in accept cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + listener.getLocalPort() + "/";
    }

    private static NamedServerDiscoveryHttp.Snapshot await(NamedServerDiscoveryHttp request)
            throws InterruptedException {
        // 20 seconds leaves room for the timeout test, which must run at least 9 seconds.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (System.nanoTime() < deadline) {
            NamedServerDiscoveryHttp.Snapshot snapshot = request.snapshot();
            if (snapshot.state != 1) return snapshot;
            Thread.sleep(20);
        }
        // fail throws, so this return only satisfies the compiler.
        return fail("request still pending");
    }

    private static NamedServerDiscoveryHttp.Snapshot discover(String url) throws InterruptedException {
        // Three-argument form with an empty authorities path, posting "a=1".
        return await(new NamedServerDiscoveryHttp(url, "a=1".getBytes(UTF_8), ""));
    }

    private static void assertFailed(NamedServerDiscoveryHttp.Snapshot snapshot, long status,
            String error) {
        // The expected error is passed as each message, so a mismatch shows which failure case
        // broke.
        assertEquals(3, snapshot.state, error);
        assertEquals(status, snapshot.httpStatus, error);
        assertEquals(error, snapshot.error);
        assertEquals(0, snapshot.body.length, error);
    }

    @Test
    void discoveryPostsTheFormAndReturnsTheBody() throws Exception {
        List<String> seen = new ArrayList<>();
        String url = serve("/discover", exchange -> {
            seen.add(exchange.getRequestMethod());
            seen.add(exchange.getRequestHeaders().getFirst("Content-Type"));
            seen.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            seen.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            reply(exchange, 200, "server=alpha".getBytes(UTF_8));
        });
        byte[] form = "name=alpha&region=eu".getBytes(UTF_8);
        NamedServerDiscoveryHttp.Snapshot snapshot = await(new NamedServerDiscoveryHttp(url, form, ""));
        // The order matches the handler: method, Content-Type, User-Agent, then the posted form.
        assertEquals(List.of("POST", "application/x-www-form-urlencoded", "SyveLio/2.71",
            "name=alpha&region=eu"), seen);
        assertEquals(2, snapshot.state);
        assertEquals(200, snapshot.httpStatus);
        assertEquals("server=alpha", new String(snapshot.body, UTF_8));
        assertEquals("", snapshot.error);
    }

    @Test
    void discoveryFailures() throws Exception {
        assertFailed(discover(serve("/missing", exchange -> reply(exchange, 404, new byte[0]))),
            404, "Server discovery returned HTTP 404.");
        assertFailed(discover(serve("/nul", exchange -> reply(exchange, 200, new byte[] {'a', 0, 'b'}))),
            200, "Server discovery returned invalid text.");
        assertFailed(discover(serve("/empty", exchange -> reply(exchange, 200, new byte[0]))),
            200, "Server discovery returned an empty response.");
        // One byte over 1,048,576, sent once with a declared length and once chunked.
        byte[] large = new byte[1048577];
        Arrays.fill(large, (byte) 'a');
        assertFailed(discover(serve("/declared", exchange -> reply(exchange, 200, large))),
            200, "Server discovery response is too large.");
        // Length 0 sends the body chunked, so the limit is found while reading.
        assertFailed(discover(serve("/chunked", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(large);
            }
        })), 200, "Server discovery response is too large.");
        // Binding and then closing yields a port with nothing listening, so the connection is
        // refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        // Status stays 0 because no HTTP response was ever read.
        assertFailed(discover("http://127.0.0.1:" + closed + "/"), 0,
            "Unable to contact server discovery.");
    }

    @Test
    void assetDownloadGetsTheBytesWhole() throws Exception {
        // 200000 random bytes from seed 7, so every run sends the same data.
        byte[] asset = new byte[200000];
        new Random(7).nextBytes(asset);
        // A NUL byte, which fails discovery as invalid text, must pass untouched in an asset
        // download.
        asset[0] = 0;
        List<String> seen = new ArrayList<>();
        String url = serve("/map.bin", exchange -> {
            seen.add(exchange.getRequestMethod());
            seen.add(exchange.getRequestHeaders().getFirst("Accept-Encoding"));
            reply(exchange, 200, asset);
        });
        NamedServerDiscoveryHttp.Snapshot snapshot =
            await(new NamedServerDiscoveryHttp(url, new byte[0], "", true));
        // The asset is fetched with GET and asks for no compression, so the bytes arrive as
        // stored.
        assertEquals(List.of("GET", "identity"), seen);
        assertEquals(2, snapshot.state);
        assertArrayEquals(asset, snapshot.body);

        // A GET could follow a redirect; it must not.
        String moved = serve("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", "/map.bin");
            // The 302 carries a Location pointing at the working asset; success here would mean
            // the redirect was followed.
            reply(exchange, 302, new byte[0]);
        });
        assertFailed(await(new NamedServerDiscoveryHttp(moved, new byte[0], "", true)), 302,
            "Asset download returned HTTP 302.");

        // Announces 1000 bytes, sends 600 and closes, so the shortfall is only seen at end of
        // stream.
        String truncated = raw("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n", new byte[600], 0);
        assertFailed(await(new NamedServerDiscoveryHttp(truncated, new byte[0], "", true)), 200,
            "Asset download ended before the expected size.");
    }

    @Test
    void extraAuthoritiesAreTrustedForHttps(@TempDir Path folder) throws Exception {
        // Uses the keytool of the running JDK, so no PATH lookup is needed.
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Path keys = folder.resolve("server.p12");
        Path pem = folder.resolve("server.pem");
        for (List<String> command : List.of(
                List.of(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "2", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "changeit"),
                List.of(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", keys.toString(),
                    "-storepass", "changeit", "-file", pem.toString()))) {
            // inheritIO shows keytool output in the test log; any non-zero exit fails the test
            // before the server starts.
            assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys.toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are set; the server presents its certificate and does not ask for one
        // from clients.
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer secure =
            HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(context));
        secure.createContext("/", exchange -> reply(exchange, 200, "secure".getBytes(UTF_8)));
        secure.start();
        try {
            String url = "https://localhost:" + secure.getAddress().getPort() + "/";
            byte[] form = "a=1".getBytes(UTF_8);
            NamedServerDiscoveryHttp.Snapshot trusted =
                await(new NamedServerDiscoveryHttp(url, form, pem.toString()));
            assertEquals(2, trusted.state, trusted.error);
            assertEquals("secure", new String(trusted.body, UTF_8));
            // Without the PEM the self-signed certificate is untrusted, so the handshake fails
            // before any HTTP status.
            assertFailed(await(new NamedServerDiscoveryHttp(url, form, "")), 0,
                "Unable to contact server discovery.");
            // An existing but empty PEM file adds no authority, so the result matches the no-PEM
            // case.
            Path empty = Files.createFile(folder.resolve("empty.pem"));
            assertFailed(await(new NamedServerDiscoveryHttp(url, form, empty.toString())), 0,
                "Unable to contact server discovery.");
        } finally {
            secure.stop(0);
        }
    }

    @Test
    void cancelReadsStateZeroWhetherPendingOrFinished() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // An arrived latch of 0 makes the handler's countDown a no-op.
        String held = serve("/held", heldUntil(release, new CountDownLatch(0)));
        NamedServerDiscoveryHttp pending = new NamedServerDiscoveryHttp(held, new byte[0], "");
        // Cancelled at once, while the server is still holding the reply.
        pending.cancel();
        assertEquals(0, pending.snapshot().state);
        // Opens the latch so the held handler ends and the next request on /held is answered at
        // once.
        release.countDown();

        NamedServerDiscoveryHttp done = new NamedServerDiscoveryHttp(held, new byte[0], "");
        assertEquals(2, await(done).state);
        done.cancel();
        assertEquals(0, done.snapshot().state);
        // Cancelling a finished request also empties the body it had returned.
        assertEquals(0, done.snapshot().body.length);
    }

    @Test
    void slowDiscoveryTimesOut() throws Exception {
        byte[] body = new byte[30];
        Arrays.fill(body, (byte) 'a');
        // 30 bytes with a one-second pause before each take about 30 seconds to deliver.
        String url = raw("HTTP/1.1 200 OK\r\nContent-Length: 30\r\n\r\n", body, 1000);
        long started = System.nanoTime();
        assertFailed(discover(url), 0, "Server discovery timed out.");
        // At least 9 seconds shows the failure came from a time limit, not from an early error.
        assertTrue(System.nanoTime() - started >= TimeUnit.SECONDS.toNanos(9));
    }

    @Test
    void fifthConcurrentRequestCannotStart() throws Exception {
        // Four arrivals prove all four requests are in flight at the server before the fifth is
        // built.
        CountDownLatch arrived = new CountDownLatch(4);
        CountDownLatch release = new CountDownLatch(1);
        String url = serve("/held", heldUntil(release, arrived));
        List<NamedServerDiscoveryHttp> held = new ArrayList<>();
        try {
            for (int index = 0; index < 4; index++) {
                held.add(new NamedServerDiscoveryHttp(url, "a=1".getBytes(UTF_8), ""));
            }
            assertTrue(arrived.await(4, TimeUnit.SECONDS), "four requests reach the server");
            // The fifth request has already failed when its first snapshot is read, with status 0.
            assertFailed(new NamedServerDiscoveryHttp(url, "a=1".getBytes(UTF_8), "").snapshot(), 0,
                "Server discovery could not start.");
        } finally {
            // Released in finally so held handlers do not wait out their 10-second cap when an
            // assertion fails.
            release.countDown();
        }
        // The refused fifth request does not disturb the four that were held.
        for (NamedServerDiscoveryHttp request : held) assertEquals(2, await(request).state);
    }

    @Test
    void validURLAcceptsOnlyHttpUrlsWithAHost() {
        assertTrue(NamedServerDiscoveryHttp.validURL("http://127.0.0.1:8080/discover"));
        assertTrue(NamedServerDiscoveryHttp.validURL("https://localhost:8443/a?b=c"));
        // Rejected in turn: null, empty, a space in the path, a non-HTTP scheme, no host, user
        // info, a fragment, and an overlong path.
        for (String url : new String[] {null, "", "http://host/a b", "ftp://host/", "http:///path",
                "http://user@host/", "http://host/#part", "http://host/" + "a".repeat(4096)}) {
            // String.valueOf turns the null case into a printable message.
            assertFalse(NamedServerDiscoveryHttp.validURL(url), String.valueOf(url));
        }
    }
}
