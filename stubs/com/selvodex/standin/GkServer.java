// Stand-in for the GK game server (the backend of com.lantalix.gksdk.network.ApiClient): sessions, guest and SNS
// accounts, guest binding and Play orders, kept in memory, on 127.0.0.1. Replies {"code":"0","message":...,"data":{...}}.
package com.selvodex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GkServer {

    static class User { String uid, openId, gameToken, nickname, email; boolean guest, loggedIn; }

    static class Session { String device, access, refresh; User user; boolean expired; }

    static class Order { String id, uid, productId, productOrderNo, total; boolean paid; }

    static final List<String> SNS = Arrays.asList("facebook", "google", "twitter");

    private HttpServer server;
    private int next = 10000;
    private final Map<String, Session> byAccess = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    private final Map<String, User> byOpenId = new HashMap<>();
    private final Map<String, User> guestByDevice = new HashMap<>();
    private final Map<String, User> bySns = new HashMap<>();
    private final Map<String, User> byEmail = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Set<String> usedPurchaseTokens = new HashSet<>();

    public GkServer start() {
        server = serve(this::answer);
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every live access token now answers 10005, so the client refreshes through /sys/refresh. */
    public synchronized void expireAccessTokens() {
        for (Session s : byAccess.values()) {
            s.expired = true;
        }
    }

    private synchronized void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/agreement/")) {
            send(ex, 200, "text/html", "<html><body><h1>" + path.substring(11) + " agreement</h1>"
                    + "<p>Stand-in text of the " + path.substring(11) + " agreement.</p></body></html>");
            return;
        }
        try {
            JSONObject reply = route(path, form(ex), header(ex, "device-id"), header(ex, "access-token"));
            send(ex, 200, "application/json", reply.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject route(String path, Map<String, String> f, String device, String accessToken)
            throws JSONException {
        if (path.equals("/sys/init")) {
            return init(f, device);
        }
        if (path.equals("/sys/refresh")) {
            return refresh(f);
        }
        Session s = byAccess.get(accessToken);
        if (s == null) {
            return error("10004", "unknown access token");
        }
        if (s.expired) {
            return error("10005", "access token expired");
        }
        switch (path) {
            case "/user/login": return login(s, f);
            case "/user/logout": return leave(s, false);
            case "/user/delete": return leave(s, true);
            case "/guest/bind": return bind(s, f);
            case "/pay/pay_order": return payOrder(s, f);
            case "/pay/verify_receipt": return verifyReceipt(s, f);
            default: return error("404", "no such path " + path);
        }
    }

    private JSONObject init(Map<String, String> f, String device) throws JSONException {
        if (f.get("app_secret").isEmpty()) {
            return error("10001", "app_secret is required");
        }
        // init_tk is 3 random characters + the stored refresh token, base64-decoded: a known one keeps its user signed in.
        String initTk = f.get("init_tk");
        Session old = initTk.length() > 3 ? byRefresh.get(base64(initTk.substring(3))) : null;
        User user = null;
        if (old != null) {
            user = old.user;
            retire(old);
        }
        return ok(tokens(newSession(device, user))
                .put("user_agreement", url() + "/agreement/user").put("privacy_agreement", url() + "/agreement/privacy"));
    }

    private JSONObject refresh(Map<String, String> f) throws JSONException {
        Session old = byRefresh.get(f.get("refresh_token"));
        if (old == null) {
            return error("10004", "unknown refresh token");
        }
        retire(old);
        return ok(tokens(newSession(old.device, old.user)));
    }

    private JSONObject login(Session s, Map<String, String> f) throws JSONException {
        String type = f.get("type");
        User u;
        if (!f.get("open_id").isEmpty() || !f.get("game_token").isEmpty()) {
            u = byOpenId.get(f.get("open_id"));
            if (u == null || !u.gameToken.equals(f.get("game_token"))) {
                return error("20001", "wrong open_id or game_token");
            }
        } else if (type.isEmpty()) {
            u = guestByDevice.get(s.device);
            if (u == null) {
                u = newUser("Guest");
                u.guest = true;
                guestByDevice.put(s.device, u);
            }
        } else if (SNS.contains(type)) {
            if (f.get("sns_id").isEmpty() || f.get("sns_token").isEmpty()) {
                return error("20002", "sns_id and sns_token are required");
            }
            u = bySns.get(type + ":" + f.get("sns_id"));
            if (u == null) {
                u = newUser(type);
                bySns.put(type + ":" + f.get("sns_id"), u);
            }
        } else {
            return error("20003", "unknown login type " + type);
        }
        boolean isNew = !u.loggedIn;
        u.loggedIn = true;
        retire(s);
        return ok(tokens(newSession(s.device, u)).put("game_token", u.gameToken).put("open_id", u.openId)
                .put("nickname", u.nickname).put("uid", u.uid)
                .put("is_new_user", isNew ? 1 : 0).put("is_guest", u.guest ? 1 : 0));
    }

    /** /user/logout ends the session; /user/delete also forgets the user. Both hand out a signed-out pair. */
    private JSONObject leave(Session s, boolean delete) throws JSONException {
        User u = s.user;
        if (u == null) {
            return error("20010", "not logged in");
        }
        retire(s);
        if (delete) {
            byOpenId.remove(u.openId);
            byEmail.remove(u.email);
            guestByDevice.values().removeAll(Arrays.asList(u));
            bySns.values().removeAll(Arrays.asList(u));
            for (Session other : new ArrayList<>(byAccess.values())) {
                if (other.user == u) {
                    retire(other);
                }
            }
        }
        return ok(tokens(newSession(s.device, null)));
    }

    private JSONObject bind(Session s, Map<String, String> f) throws JSONException {
        User u = s.user;
        if (u == null || !u.guest) {
            return error("20020", "only a logged-in guest can be bound");
        }
        String sns = f.get("sns");
        if (SNS.contains(sns)) {
            String key = sns + ":" + f.get("game_uid");
            if (f.get("game_uid").isEmpty()) {
                return error("20021", "game_uid is required");
            }
            if (bySns.containsKey(key)) {
                return error("20022", sns + " account already bound to another user");
            }
            bySns.put(key, u);
            if (!f.get("nickname").isEmpty()) {
                u.nickname = f.get("nickname");
            }
        } else {
            // Email binding: nickname is the email, sns the password, game_uid the confirmation.
            String email = f.get("nickname");
            if (!email.contains("@") || sns.isEmpty()) {
                return error("20023", "a valid email and a password are required");
            }
            if (byEmail.containsKey(email)) {
                return error("20024", "email already bound to another user");
            }
            if (!sns.equals(f.get("game_uid"))) {
                return ok(new JSONObject().put("res", 0).put("uid", u.uid));
            }
            u.email = email;
            byEmail.put(email, u);
        }
        u.guest = false;
        guestByDevice.values().removeAll(Arrays.asList(u));
        return ok(new JSONObject().put("res", 1).put("uid", u.uid));
    }

    private JSONObject payOrder(Session s, Map<String, String> f) throws JSONException {
        if (s.user == null) {
            return error("30001", "login required");
        }
        if (f.get("product_id").isEmpty()) {
            return error("30002", "product_id is required");
        }
        Order o = new Order();
        o.id = "GK" + (++next);
        o.uid = s.user.uid;
        o.productId = f.get("product_id");
        o.productOrderNo = f.get("product_order_no");
        o.total = f.get("total");
        orders.put(o.id, o);
        return ok(new JSONObject().put("order_id", o.id));
    }

    private JSONObject verifyReceipt(Session s, Map<String, String> f) throws JSONException {
        if (s.user == null) {
            return error("30001", "login required");
        }
        String token = f.get("token");
        if (token.isEmpty()) {
            return error("30003", "purchase token is required");
        }
        if (usedPurchaseTokens.contains(token)) {
            return error("30004", "purchase token already used");
        }
        Order o = null;
        if (f.get("order_id").isEmpty()) {
            // No order id (a restored purchase): the user's latest open order for that product.
            for (Order each : orders.values()) {
                if (each.uid.equals(s.user.uid) && !each.paid && each.productId.equals(f.get("product_id"))) {
                    o = each;
                }
            }
        } else {
            o = orders.get(f.get("order_id"));
        }
        if (o == null || !o.uid.equals(s.user.uid)) {
            return error("30005", "unknown order");
        }
        if (!o.productId.equals(f.get("product_id"))) {
            return error("30006", "product_id does not match the order");
        }
        if (o.paid) {
            return error("30007", "order already paid");
        }
        o.paid = true;
        usedPurchaseTokens.add(token);
        return ok(new JSONObject().put("product_order_no", o.productOrderNo).put("amount", o.total));
    }

    private User newUser(String name) {
        User u = new User();
        u.uid = String.valueOf(++next);
        u.openId = "open" + u.uid;
        u.gameToken = newToken();
        u.nickname = name + u.uid;
        byOpenId.put(u.openId, u);
        return u;
    }

    private Session newSession(String device, User user) {
        Session s = new Session();
        s.device = device;
        s.user = user;
        s.access = newToken();
        // Refresh tokens are base64 text: the client base64-decodes the stored one for init_tk.
        s.refresh = base64(newToken());
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
        return s;
    }

    private void retire(Session s) {
        byAccess.remove(s.access);
        byRefresh.remove(s.refresh);
    }

    private static JSONObject tokens(Session s) throws JSONException {
        return new JSONObject().put("access_token", s.access).put("refresh_token", s.refresh);
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", "0").put("message", "success").put("data", data);
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).put("data", new JSONObject());
    }

    // Shared with PwServer: start on a free port, read a form post, answer.

    static HttpServer serve(HttpHandler handler) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", handler);
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String header(HttpExchange ex, String name) {
        String value = ex.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    /** The urlencoded form fields of the request body; a missing field reads as "". */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                String value = super.get(key);
                return value == null ? "" : value;
            }
        };
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return fields;
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
