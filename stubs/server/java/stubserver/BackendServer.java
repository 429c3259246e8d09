// Backend stand-in for the app's web services (stubs/server): one HTTPS server on this machine that
// answers every host name of the app alike, routing by path to the WordPress API, the PHP services
// (webservices/ and webservices_app/ are the same), the podcast feed and audio, the channel-videos
// API and the pictures. The run points the host names here (hosts file) and trusts its certificate.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static final char[] PASSWORD = "stubpass".toCharArray();
    /** Where the running server is kept, so a second copy of this class (another test class loader) finds it. */
    private static final String RUNNING = "stubserver.running";
    private static final Pattern PHP = Pattern.compile("/webservices(?:_app)?/(\\w+\\.php)");
    private static final Pattern POST = Pattern.compile("/wp-json/wp/v2/posts/(\\d+)");

    private static HttpsServer server;
    private static Store store;

    private BackendServer() {
    }

    /**
     * Starts the server once on {@code stub.address} (127.0.0.1), port 443, with the PKCS12 keystore of
     * {@code stub.keystore} (target/tls/server.p12) and the data of {@code stub.data}.
     */
    public static synchronized void start() {
        // Serves on: unless another class loader's copy (another Robolectric sandbox) took the port since.
        if (server != null && System.getProperties().get(RUNNING) == server) return;
        try {
            reset();
            // Another class loader's copy may hold the port: its server stops, this one serves.
            Object running = System.getProperties().get(RUNNING);
            if (running instanceof HttpServer) ((HttpServer) running).stop(0);

            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/tls/server.p12"))) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);

            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")), 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            s.createContext("/", BackendServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            System.getProperties().put(RUNNING, s);
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    /** What the services keep now (accounts, comments, ads, views, statistics, notifications, ...). */
    public static synchronized Store state() {
        return store;
    }

    /** Back to the data file's contents, as before any request. */
    public static synchronized void reset() {
        try {
            store = new Store(System.getProperty("stub.data", "stubs/server/data/datos.json"));
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in data not read", e);
        }
    }

    /** Sets the server state servidor.php answers: estado 1 on, 0 off; version the lowest app version served. */
    public static synchronized void setServidor(int estado, int version) {
        try {
            store.servidor.put("estado", estado);
            store.servidor.put("version", version);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            Store.Reply reply;
            try {
                Map<String, String> params = form(ex.getRequestURI().getRawQuery());
                params.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                synchronized (BackendServer.class) {
                    reply = route(ex.getRequestURI().getPath(), params);
                }
            } catch (IllegalArgumentException e) {
                reply = Store.error(400, "Solicitud no válida");
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            ex.close();
        }
    }

    /**
     * The HTTP method is never read, so a POST to a WordPress route lists as a GET would, unlike
     * WordPress, which answers 401 to a POST that is not signed in.
     */
    private static Store.Reply route(String path, Map<String, String> q) {
        try {
            Matcher m;
            if (path.equals("/wp-json/wp/v2/posts")) return store.posts(q);
            if ((m = POST.matcher(path)).matches()) return store.post(Integer.parseInt(m.group(1)));
            if (path.equals("/wp-json/wp/v2/search")) return store.search(q);
            if (path.equals("/wp-json/wp/v2/comments")) return store.commentsWp(q);
            if (path.equals("/wp-json/wp/v2/users")) return store.usersWp();
            if ((m = PHP.matcher(path)).matches()) return notFound(store.php(m.group(1), q));
            if (path.matches("/s/[^/]+/podcast/rss")) return store.rss();
            if (path.startsWith("/audio/")) return notFound(store.audio(path.substring(7)));
            if (path.startsWith("/imagenes/")) return notFound(store.image(path.substring(10)));
            if (path.equals("/youtube/v3/search")) return store.videoSearch(q);
            if (path.equals("/youtube/v3/videos")) return store.videos(q);
            return notFound(null);
        } catch (NumberFormatException e) {
            return Store.error(400, "Solicitud no válida");
        } catch (Exception e) {
            e.printStackTrace();
            return Store.error(500, String.valueOf(e));
        }
    }

    private static Store.Reply notFound(Store.Reply reply) {
        return reply != null ? reply : Store.error(404, "No encontrado");
    }

    /** Query string or form body ("a=1&b=x+y") into names and values. */
    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
