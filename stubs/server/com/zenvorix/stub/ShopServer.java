// Stand-in for the shop's server that the app's Api talks to (the real one can't be had here): a
// small working replacement on 127.0.0.1, built on the JDK's com.sun.net.httpserver and org.json.
// It keeps the accounts, sessions and the shop's data in memory, seeded from stubs/server/seed.json,
// and answers each endpoint the app calls from that state and the request. The endpoints of each
// part of the shop are registered by their own class (AccountEndpoints, ...).
package com.zenvorix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ShopServer {

    /** The port that the app's api_base_url setting names. */
    public static final int PORT = 8765;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    /** One endpoint: answers a request with a JSON object. */
    public interface Endpoint {
        JSONObject answer(Request request) throws Exception;
    }

    /** A plain page (not JSON), e.g. a redirect target or an image. */
    public interface Page {
        Response answer(Request request) throws Exception;
    }

    public static class Request {
        public final String method;
        public final Map<String, String> query;
        public final JSONObject body;
        /** The signed-in account, or null. */
        public final JSONObject account;
        public final String token;
        /** The caller's address. */
        public final String ip;

        Request(String method, Map<String, String> query, JSONObject body, JSONObject account, String token,
                String ip) {
            this.method = method;
            this.query = query;
            this.body = body;
            this.account = account;
            this.token = token;
            this.ip = ip;
        }

        /** A field of the JSON body, else a query parameter, else "". */
        public String param(String name) {
            if (body.has(name) && !body.isNull(name)) {
                return String.valueOf(body.opt(name));
            }
            return query.getOrDefault(name, "");
        }
    }

    public static class Response {
        final int status;
        final String type;
        final byte[] bytes;

        public Response(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** The whole state: the seed, changed in place as the app works on it. */
    public final JSONObject data;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, Endpoint> signedInEndpoints = new HashMap<>();
    private final Map<String, Page> pages = new HashMap<>();
    private final HttpServer http;

    /** Requests that a test holds back, by path: a slow network for the next request there. */
    private static final Map<String, CountDownLatch> HELD = new ConcurrentHashMap<>();

    private ShopServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8));
        AccountEndpoints.register(this);
        PushEndpoints.register(this);
        StatementEndpoints.register(this);
        SignInEndpoints.register(this);
        HistoryEndpoints.register(this);
        FundsEndpoints.register(this);
        OrderingEndpoints.register(this);
        ProfileEndpoints.register(this);
        SettingsEndpoints.register(this);
        http = bind();
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Binds the port, waiting up to a minute while another run of the stand-in on this machine
     * still holds it.
     */
    private static HttpServer bind() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (java.net.BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    public static ShopServer start() throws Exception {
        return new ShopServer();
    }

    public void stop() {
        http.stop(0);
        SdGateway.stop();
    }

    /**
     * Holds the next request to the path (e.g. "/api/my_invoices.php", on this server or the SD
     * gateway's) until the returned latch is counted down; the requests after it are answered as
     * usual. The tests use it for an answer that comes late.
     */
    public static CountDownLatch hold(String path) {
        CountDownLatch release = new CountDownLatch(1);
        HELD.put(path, release);
        return release;
    }

    /** True until the held request to the path has come. */
    public static boolean holding(String path) {
        return HELD.containsKey(path);
    }

    static void awaitRelease(HttpExchange exchange) throws InterruptedException {
        CountDownLatch release = HELD.remove(exchange.getRequestURI().getPath());
        if (release != null) {
            release.await(10, TimeUnit.SECONDS);
        }
    }

    /** An endpoint open to anyone. */
    public void on(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    /** An endpoint that needs a signed-in session; without one it answers session_expired. */
    public void signedIn(String name, Endpoint endpoint) {
        signedInEndpoints.put(name, endpoint);
    }

    /** A page under the server's root, outside /api/. */
    public void page(String path, Page page) {
        pages.put(path, page);
    }

    public synchronized String newSession(JSONObject account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, account);
        return token;
    }

    public synchronized void endSession(String token) {
        sessions.remove(token);
    }

    /** The account whose username or e-mail is given (either, case-insensitively), or null. */
    public JSONObject account(String usernameOrEmail) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.optString("username").equalsIgnoreCase(usernameOrEmail.trim())
                    || account.optString("email").equalsIgnoreCase(usernameOrEmail.trim())) {
                return account;
            }
        }
        return null;
    }

    /** The entries of a list in the state that belong to the account. */
    public JSONArray owned(String list, JSONObject account) throws JSONException {
        JSONArray all = data.optJSONArray(list);
        JSONArray mine = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.getJSONObject(i).optString("username").equals(account.optString("username"))) {
                mine.put(all.getJSONObject(i));
            }
        }
        return mine;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The next id of a list in the state: one more than the largest there. */
    public int nextId(String list) throws JSONException {
        JSONArray all = data.optJSONArray(list);
        int max = 1000;
        for (int i = 0; all != null && i < all.length(); i++) {
            max = Math.max(max, all.getJSONObject(i).optInt("id"));
        }
        return max + 1;
    }

    private JSONObject append(String list, JSONObject account, JSONObject entry) throws JSONException {
        if (!data.has(list)) {
            data.put(list, new JSONArray());
        }
        entry.put("id", nextId(list)).put("username", account.optString("username"));
        data.getJSONArray(list).put(entry);
        return entry;
    }

    /**
     * A notification for the account, as NotificationsActivity reads it; fields adds the kind's
     * own (reference_type, reference_id, order_type, invoice_number, payment_method).
     */
    public JSONObject notify(JSONObject account, String type, String title, String message,
                             JSONObject fields) throws JSONException {
        JSONObject entry = fields == null ? new JSONObject() : fields;
        entry.put("type", type).put("title", title).put("message", message)
                .put("is_read", false).put("created_at", now());
        return append("notifications", account, entry);
    }

    /** An e-mail the shop sent the account, as MyMailActivity reads it. */
    public JSONObject mail(JSONObject account, String subject, String body) throws JSONException {
        return append("mails", account, new JSONObject().put("subject", subject).put("body", body)
                .put("date", now()).put("action_url", ""));
    }

    /**
     * A statement entry (type "credit" or "debit") with the balance after it; the caller changes
     * the balance first. fields adds action_type, rid or invoice_hash.
     */
    public JSONObject statement(JSONObject account, String type, double amount, String description,
                                JSONObject fields) throws JSONException {
        JSONObject entry = fields == null ? new JSONObject() : fields;
        entry.put("type", type).put("amount", AccountEndpoints.money(amount))
                .put("description", description).put("date", now())
                .put("balance", AccountEndpoints.money(account.optDouble("balance")));
        append("statement", account, entry);
        return entry.put("statement_id", entry.getInt("id"));
    }

    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    public static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    private void handle(HttpExchange exchange) {
        try {
            awaitRelease(exchange);
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] raw = readAll(exchange.getRequestBody());
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring(7) : null;
            Response response;
            synchronized (this) {
                Request request = new Request(exchange.getRequestMethod(), query, body,
                        token == null ? null : sessions.get(token), token,
                        exchange.getRemoteAddress().getAddress().getHostAddress());
                response = answer(path, request);
            }
            exchange.getResponseHeaders().set("Content-Type", response.type);
            exchange.sendResponseHeaders(response.status, response.bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private Response answer(String path, Request request) throws Exception {
        if (!path.startsWith("/api/")) {
            Page page = pages.get(path);
            return page != null ? page.answer(request)
                    : new Response(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
        String name = path.substring("/api/".length());
        JSONObject answer;
        int status = 200;
        if (endpoints.containsKey(name)) {
            answer = endpoints.get(name).answer(request);
        } else if (signedInEndpoints.containsKey(name)) {
            if (request.account == null) {
                status = 401;
                answer = fail("Session expired. Please sign in again.").put("session_expired", true);
            } else {
                answer = signedInEndpoints.get(name).answer(request);
            }
        } else {
            status = 404;
            answer = fail("Unknown endpoint " + name);
        }
        return new Response(status, "application/json; charset=utf-8",
                answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> parseQuery(String raw) throws Exception {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.trim().isEmpty()) {
            return query;
        }
        for (String pair : raw.trim().split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            query.put(key, value);
        }
        return query;
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
