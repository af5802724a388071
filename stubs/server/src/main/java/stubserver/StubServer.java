// Stand-in for the app's API server and its file hosts, because neither can be had here
// (used by tests and by the standalone start command only).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One in-memory server for every host the app talks to, meant to be used as the JVM's HTTP proxy
 * (useAsProxy). Host api.example is the JSON API (Api: POST /methodName with a JSON body, or GET
 * with the params in the query string); every other host is one shared file store: PUT stores the
 * body under the path's file name, GET returns it (404 when absent). start() begins with empty
 * data; the static methods below let tests seed and inspect it.
 */
public final class StubServer {
    public static final String API_HOST = "api.example";

    private static HttpServer http;
    private static ExecutorService workers;
    private static Api api = new Api();
    private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    private StubServer() {
    }

    /** Starts with fresh data on the loopback address; port 0 picks a free port. Returns the port. */
    public static synchronized int start(int port) {
        stop();
        api = new Api();
        files.clear();
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        workers = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "StubServer");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(workers);
        http.start();
        return port();
    }

    public static synchronized int port() {
        return http == null ? 0 : http.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            workers.shutdownNow();
            http = null;
        }
    }

    /** Routes every plain-HTTP request of this JVM through the server, whatever the host name. */
    public static void useAsProxy() {
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Standalone run: java stubserver.StubServer [port] (default 8080). */
    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer listening on port " + port() + " (use it as the HTTP proxy)");
    }

    // ============================== for tests ==============================

    /** A phone account; returns its userID (always > 5). */
    public static int createUser(String phone, String password, String screenName, int gender) {
        synchronized (api) {
            return api.newUser(phone, password, screenName, gender).userID;
        }
    }

    /** The stored user itself (fields may be changed directly), or null. */
    public static Model.User user(int userID) {
        synchronized (api) {
            return api.users.get(userID);
        }
    }

    /** A post by userID; returns its postID. */
    public static int addPost(int userID, String content, String picture) {
        synchronized (api) {
            return api.newPost(userID, content, picture).postID;
        }
    }

    /** A chat message from senderID to receiverID (type "text", "image" or "notification"); returns its messageID. */
    public static String addMessage(int senderID, int receiverID, String type, String content) {
        synchronized (api) {
            Model.Message m = new Model.Message();
            m.messageID = UUID.randomUUID().toString();
            m.senderID = senderID;
            m.receiverID = receiverID;
            m.type = type;
            m.content = content;
            m.timestamp = Api.now();
            api.messages.put(m.messageID, m);
            return m.messageID;
        }
    }

    public static List<Model.Post> posts() {
        synchronized (api) {
            return new ArrayList<Model.Post>(api.posts.values());
        }
    }

    /** The stored reviews themselves (likers and comments may be changed directly). */
    public static List<Model.Review> reviews() {
        synchronized (api) {
            return new ArrayList<Model.Review>(api.reviews.values());
        }
    }

    /** Answers one API call as if another client sent it (params carry the caller's "userID"). */
    public static JsonElement call(String method, JsonObject params) {
        return api.call(method, params);
    }

    public static List<Model.Message> messages() {
        synchronized (api) {
            return new ArrayList<Model.Message>(api.messages.values());
        }
    }

    public static List<Model.Report> reports() {
        synchronized (api) {
            return new ArrayList<Model.Report>(api.reports);
        }
    }

    /** The pushes sent to the user's device, oldest first. */
    public static List<Model.Push> pushes(int userID) {
        synchronized (api) {
            List<Model.Push> list = new ArrayList<Model.Push>();
            for (Model.Push x : api.pushes) {
                if (x.toUserID == userID) {
                    list.add(x);
                }
            }
            return list;
        }
    }

    /** The user's notifications, oldest first. */
    public static List<Model.Notice> notifications(int userID) {
        synchronized (api) {
            List<Model.Notice> list = new ArrayList<Model.Notice>();
            for (Model.Notice n : api.notices) {
                if (n.toUserID == userID) {
                    list.add(n);
                }
            }
            return list;
        }
    }

    /** The last code verifyPhoneAction "sent" to the phone, or null. */
    public static String smsCode(String phone) {
        synchronized (api) {
            return api.smsCodes.get(phone);
        }
    }

    /** A stored file's bytes, or null. */
    public static byte[] file(String name) {
        return files.get(name);
    }

    // ============================== HTTP ==============================

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            // Proxy-style requests carry an absolute URI; direct ones only a Host header.
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                String header = exchange.getRequestHeaders().getFirst("Host");
                host = header == null ? "" : header.replaceFirst(":\\d+$", "");
            }
            String path = uri.getPath() == null ? "" : uri.getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (API_HOST.equalsIgnoreCase(host)) {
                serveApi(exchange, path.replaceAll("^/+|/+$", ""), body);
            } else {
                serveFile(exchange, path.substring(path.lastIndexOf('/') + 1), body);
            }
        } finally {
            exchange.close();
        }
    }

    private static void serveApi(HttpExchange exchange, String method, byte[] body) throws IOException {
        JsonObject params;
        try {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            params = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : text.isEmpty() && query != null ? query.split("&") : new String[0]) {
                String[] kv = pair.split("=", 2);
                params.addProperty(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"result\":\"fail\",\"message\":\"body is not a JSON object\"}");
            return;
        }
        Api current;
        synchronized (StubServer.class) {
            current = api;
        }
        JsonElement answer = current.call(method, params);
        if (answer == null) {
            send(exchange, 404, "{\"result\":\"fail\",\"message\":\"unknown method\"}");
        } else {
            send(exchange, 200, answer.toString());
        }
    }

    private static void serveFile(HttpExchange exchange, String name, byte[] body) throws IOException {
        String verb = exchange.getRequestMethod();
        if (name.isEmpty()) {
            exchange.sendResponseHeaders(404, -1);
        } else if (verb.equals("PUT")) {
            files.put(name, body);
            exchange.sendResponseHeaders(200, -1);
        } else if (verb.equals("GET") && files.containsKey(name)) {
            byte[] data = files.get(name);
            exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            exchange.getResponseBody().write(data);
        } else {
            exchange.sendResponseHeaders(verb.equals("GET") ? 404 : 405, -1);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
