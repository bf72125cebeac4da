// Stand-in for the app's backend server (which can't be had), for tests and the start example: the HTTPS server.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * HTTPS on 127.0.0.1:443 for every host name of the app (stubs/hosts). API calls go to
 * {@code /api/v1/<family>/index.php/<action>} (form or multipart POST), kept uploads to
 * {@code /files/<name>} (GET). System properties: {@code backend.keystore} and
 * {@code backend.keystore.password} (key pair, alias {@code backend}); optional {@code backend.port}
 * (443) and {@code backend.seed} (seed file, else stubs/backend/backend/seed.properties under the
 * working directory, else the class path).
 */
public final class Backend {
    private static final String API = "/api/v1/";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Store STORE = new Store();
    private static HttpsServer server;
    private static ExecutorService workers;

    private Backend() {}

    /** Starts the server once per JVM (later calls do nothing) with fresh seed data. */
    public static synchronized void start() {
        if (server != null) return;
        String keystore = System.getProperty("backend.keystore");
        if (keystore == null) throw new IllegalStateException("System property backend.keystore is not set");
        char[] password = System.getProperty("backend.keystore.password", "").toCharArray();
        try {
            KeyStore keys = KeyStore.getInstance(new File(keystore), password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.getInteger("backend.port", 443));
            HttpsServer s = HttpsServer.create(address, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            workers = Executors.newFixedThreadPool(8, task -> {
                Thread t = new Thread(task, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(workers);
            s.createContext("/", Backend::handle);
            reset();
            s.start();
            server = s;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Backend stand-in cannot start", e);
        }
    }

    /** Stops the server and frees the port (a later start() starts a new one). */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        workers.shutdownNow();
        server = null;
    }

    /** Empties the store (users, stories, files, matches, topics ...) and reloads the seed data. */
    public static void reset() {
        Properties seed = loadSeed();
        synchronized (STORE) {
            STORE.reset(seed);
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Backend stand-in listening on https://127.0.0.1:" + server.getAddress().getPort() + " (Ctrl-C stops it)");
    }

    private static Properties loadSeed() {
        Properties seed = new Properties();
        Path file = Path.of(System.getProperty("backend.seed",
                System.getProperty("user.dir") + "/stubs/backend/backend/seed.properties"));
        try (InputStream in = Files.exists(file) ? Files.newInputStream(file) : Backend.class.getResourceAsStream("seed.properties")) {
            if (in == null) throw new IllegalStateException("Seed data not found: " + file);
            try (Reader reader = new InputStreamReader(in, UTF_8)) {
                seed.load(reader);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Seed data unreadable: " + file, e);
        }
        return seed;
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
            } else if (path.startsWith(API) && path.contains("/index.php/")) {
                callAction(ex, path.substring(API.length()).replace("/index.php/", "/").replaceAll("/+$", ""));
            } else {
                send(ex, 404, "application/json", Wire.json(Map.of("error", "Not found: " + path)).getBytes(UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "application/json", Wire.json(Map.of("error", "Server error: " + e)).getBytes(UTF_8));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private static void callAction(HttpExchange ex, String action) throws IOException {
        Map<String, String> params = Wire.form(ex.getRequestURI().getRawQuery());
        Map<String, Wire.Part> uploads = new HashMap<>();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Object> result = new LinkedHashMap<>();
        int status = 200;
        try {
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) Wire.multipart(body, type, params, uploads);
            else params.putAll(Wire.form(new String(body, UTF_8)));
            String host = ex.getRequestHeaders().getFirst("Host");
            Object data;
            synchronized (STORE) {
                data = STORE.call(action, params, uploads, "https://" + (host == null ? "app.example" : host));
            }
            result.put("success", true);
            if (data != null) result.put("data", data);
        } catch (Store.Failure f) {
            result.put("success", false);
            result.put("error", f.getMessage());
            if (action.startsWith("story_write/")) status = 400;   // the uploaders only look at result.data
        } catch (NoSuchElementException e) {
            send(ex, 404, "application/json", Wire.json(Map.of("error", e.getMessage())).getBytes(UTF_8));
            return;
        }
        send(ex, status, "application/json; charset=utf-8", Wire.json(Map.of("result", result)).getBytes(UTF_8));
    }

    /** GET/HEAD of a kept file, with single byte ranges for the media players. */
    private static void serveFile(HttpExchange ex, String name) throws IOException {
        Store.StoredFile file;
        synchronized (STORE) {
            file = STORE.file(name);
        }
        if (file == null) {
            send(ex, 404, "application/json", Wire.json(Map.of("error", "No file " + name)).getBytes(UTF_8));
            return;
        }
        byte[] bytes = file.bytes();
        int from = 0, to = bytes.length - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, bytes.length - Integer.parseInt(m.group(2)));
            } else {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            status = 206;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] part = from == 0 && to == bytes.length - 1 ? bytes : Arrays.copyOfRange(bytes, from, to + 1);
        send(ex, status, file.type(), part);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) ex.getResponseBody().write(body);
    }
}
