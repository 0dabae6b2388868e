// Stand-in for the app's backend, for runs and tests on this machine: a small HTTPS server on
// 127.0.0.1 that answers the app's POST /app/<method> calls (Calls, Store) and the Cloudinary-style
// image upload and download that WmUpload and the image views use (Images). Everything is kept in
// memory; nothing here talks to any other host.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

/**
 * Start with {@link #start(int)} (port 0 picks a free port) or from the command line with the port
 * as the only argument. The TLS key comes from the PKCS12 keystore named by the system property
 * {@code backend.keystore} (default {@code target/tls/server.p12}), password
 * {@code backend.keystore.password} (default {@code changeit}). The app reaches it through its
 * {@code "server"} preference, {@code https://127.0.0.1:PORT/app/}.
 */
public final class SchedulerServer {

    private final HttpsServer server;
    private final ExecutorService pool;
    private static final java.util.concurrent.atomic.AtomicInteger served = new java.util.concurrent.atomic.AtomicInteger();
    private static final java.util.List<String> received = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

    private SchedulerServer(HttpsServer server, ExecutorService pool) {
        this.server = server;
        this.pool = pool;
    }

    public static SchedulerServer start(int port) {
        String path = System.getProperty("backend.keystore", "target/tls/server.p12");
        char[] password = System.getProperty("backend.keystore.password", "changeit").toCharArray();
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            String base = "https://127.0.0.1:" + server.getAddress().getPort();
            Calls calls = new Calls(base);
            Images images = new Images(base);
            server.createContext("/app/", ex -> serve(ex, () -> api(ex, calls)));
            server.createContext("/stats/", ex -> serve(ex, () -> stats(ex, calls)));
            server.createContext("/", ex -> serve(ex, () -> images.handle(ex)));
            ExecutorService pool = Executors.newFixedThreadPool(4);
            server.setExecutor(pool);
            server.start();
            received.clear();
            return new SchedulerServer(server, pool);
        } catch (IOException e) {
            throw new UncheckedIOException("backend: cannot start on port " + port + " with keystore " + path
                + " (make it with keytool -genkeypair ... -ext SAN=ip:127.0.0.1 -storetype PKCS12)", e);
        } catch (Exception e) {
            throw new IllegalStateException("backend: TLS setup failed for keystore " + path, e);
        }
    }

    /** How many requests have been answered so far, so a caller can wait for the app to go quiet. */
    public int requestCount() {
        return served.get();
    }

    /** The app calls this server has answered since it started, oldest first, by method name. */
    public java.util.List<String> received() {
        synchronized (received) {
            return new java.util.ArrayList<>(received);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        SchedulerServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("backend stand-in listening on https://127.0.0.1:" + s.port() + "/app/");
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing -----------------------------------------------------------------------

    interface Exchange {
        void run() throws IOException;
    }

    private static void serve(HttpExchange ex, Exchange body) {
        try {
            body.run();
        } catch (Exception e) {
            try {
                send(ex, 500, "application/json", "{\"error\":\"" + e.getClass().getSimpleName() + "\"}\n");
            } catch (IOException ignored) {
                // the client went away
            }
        } finally {
            ex.close();
            served.incrementAndGet();
        }
    }

    static byte[] read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** POST /app/<method>: always HTTP 200 and one line of JSON. */
    private static void api(HttpExchange ex, Calls calls) throws IOException {
        String method = ex.getRequestURI().getPath().substring("/app/".length());
        String text = new String(read(ex), StandardCharsets.UTF_8).trim();
        JSONObject body;
        try {
            body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            body = new JSONObject();
        }
        send(ex, 200, "application/json; charset=utf-8", calls.handle(method, body).toString() + "\n");
        received.add(method);
    }

    /** GET /stats/<id>: the page get_stats_top_meeters_landing_uri pointed at. */
    private static void stats(HttpExchange ex, Calls calls) throws IOException {
        String html = calls.page(ex.getRequestURI().getPath().substring("/stats/".length()));
        if (html == null) {
            send(ex, 404, "text/plain", "not found\n");
        } else {
            send(ex, 200, "text/html; charset=utf-8", html);
        }
    }
}
