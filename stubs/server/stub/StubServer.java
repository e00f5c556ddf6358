// Stand-in for the app's remote servers (catalog, updates, training, API, dealer portal).
// One tiny JDK-only HTTP server on 127.0.0.1:80 answers for every host name alike;
// tests map the names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/server/hosts.
// Data is read from stubs/server/ relative to the working directory (the project root).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    private static final Path ROOT = Paths.get("stubs", "server");
    private static final Path WWW = ROOT.resolve("www");

    private static HttpServer server;
    private static ExecutorService executor;

    /** Issued tokens: token -> login. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private StubServer() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            s.createContext("/", StubServer::handle);
            executor = Executors.newCachedThreadPool();
            s.setExecutor(executor);
            s.start();
            server = s;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start stub server on 127.0.0.1:80", e);
        }
    }

    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        server = null;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    // ---------------------------------------------------------------- dispatch

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path == null || path.isEmpty()) {
                path = "/";
            }
            path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "/api/v1/user/auth/pass.json":
                    authByPassword(ex, q);
                    break;
                case "/api/v1/user/auth/token.json":
                    authByToken(ex, q);
                    break;
                case "/phones/export_info.php":
                    exportInfo(ex, q);
                    break;
                default:
                    staticFile(ex, path);
                    break;
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8",
                    ("stub error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- handlers

    private static void authByPassword(HttpExchange ex, Map<String, String> q) throws IOException {
        User u = findUser(q.get("login"), q.get("pass"));
        if (u == null) {
            sendJson(ex, authJson(false, "", 0));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, u.login);
        sendJson(ex, authJson(true, token, u.acceptRule));
    }

    private static void authByToken(HttpExchange ex, Map<String, String> q) throws IOException {
        String token = q.get("access_token");
        String login = token == null ? null : TOKENS.get(token);
        User u = login == null ? null : loadUsers().get(login);
        if (u == null) {
            sendJson(ex, authJson(false, "", 0));
            return;
        }
        sendJson(ex, authJson(true, token, u.acceptRule));
    }

    private static void exportInfo(HttpExchange ex, Map<String, String> q) throws IOException {
        Path file = WWW.resolve("phones").resolve("export.js");
        String catalog = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        User u = findUser(q.get("login"), q.get("password"));
        if (u != null) {
            catalog = markPassed(catalog, u.passed);
        }
        send(ex, 200, "application/javascript; charset=utf-8",
                catalog.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds ,"test_pass":N before the closing brace of each device object, found by its
     * "test_id":"<id>" key (the catalog has one flat object per device, string values only).
     */
    private static String markPassed(String catalog, Set<String> passed) {
        StringBuilder out = new StringBuilder();
        String key = "\"test_id\":\"";
        int pos = 0;
        while (true) {
            int k = catalog.indexOf(key, pos);
            if (k < 0) {
                break;
            }
            int idStart = k + key.length();
            int idEnd = catalog.indexOf('"', idStart);
            int close = idEnd < 0 ? -1 : catalog.indexOf('}', idEnd);
            if (close < 0) {
                break;
            }
            String id = catalog.substring(idStart, idEnd);
            out.append(catalog, pos, close);
            out.append(",\"test_pass\":").append(passed.contains(id) ? 1 : 0);
            pos = close;
        }
        out.append(catalog.substring(pos));
        return out.toString();
    }

    private static void staticFile(HttpExchange ex, String path) throws IOException {
        Path base = WWW.toAbsolutePath().normalize();
        Path file = base.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8",
                    ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    // ---------------------------------------------------------------- helpers

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".js")) {
            return "application/javascript; charset=utf-8";
        } else if (n.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (n.endsWith(".htm") || n.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }

    private static String authJson(boolean state, String token, int acceptRule) {
        return "{\"state\":" + state + ",\"access_token\":\"" + token
                + "\",\"accept_rule\":" + acceptRule + "}";
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static final class User {
        final String login;
        final String password;
        final int acceptRule;
        final Set<String> passed;

        User(String login, String password, int acceptRule, Set<String> passed) {
            this.login = login;
            this.password = password;
            this.acceptRule = acceptRule;
            this.passed = passed;
        }
    }

    private static User findUser(String login, String password) throws IOException {
        if (login == null || password == null) {
            return null;
        }
        User u = loadUsers().get(login);
        return u != null && u.password.equals(password) ? u : null;
    }

    /** users.txt: "login password accept_rule passed_test_ids" ('#' comments, '-' = none). */
    private static Map<String, User> loadUsers() throws IOException {
        Map<String, User> users = new HashMap<>();
        List<String> lines = Files.readAllLines(ROOT.resolve("users.txt"), StandardCharsets.UTF_8);
        for (String line : lines) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            String[] f = t.split("\\s+");
            if (f.length < 3) {
                continue;
            }
            Set<String> passed = new HashSet<>();
            if (f.length > 3 && !f[3].equals("-")) {
                passed.addAll(Arrays.asList(f[3].split(",")));
            }
            users.put(f[0], new User(f[0], f[1], Integer.parseInt(f[2]), passed));
        }
        return users;
    }
}
