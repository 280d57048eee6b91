// Stand-in for the PW game server (the backend of com.selvodex.pwsdk.service.*): init settings, mail, tourist and
// third-party accounts, mail codes, orders and roles, kept in memory, on 127.0.0.1. Replies {"err":200,"msg":...,"c":{...}}.
package com.selvodex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PwServer {

    // What api/initialize hands out; a test may change them before the SDK inits.
    public volatile int openRegister = 1;
    public volatile int openTouristLogin = 1;
    public volatile int openFbLogin = 1;
    public volatile int openGgLogin = 1;
    public volatile String marquee = "Welcome to the game";
    public volatile String marqueeUrl = "";
    public volatile List<String> paymentType = new ArrayList<>(Arrays.asList("google"));
    /** That many api/initialize replies are not JSON, so the client retries. */
    public volatile int brokenInitReplies = 0;

    static class Account { String userId, password, mail, udid; }

    static class Session { Account account; String udid; }

    static class Order { String productId; boolean paid; }

    static final List<String> ROLE_FIELDS = Arrays.asList(
            "server_id", "server_name", "user_level", "user_vip_level", "user_balance", "role_name");

    private final String clientSecret;
    private HttpServer server;
    private int next = 50000;
    private final Random random = new Random();
    private final Map<String, Account> byName = new HashMap<>();
    private final Map<String, Account> touristByUdid = new HashMap<>();
    private final Map<String, Account> byThird = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> mailCodes = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Map<String, String>> roles = new HashMap<>();

    public PwServer(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public PwServer start() {
        server = GkServer.serve(this::answer);
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The "mailbox": the last code sent to that mail and not yet used, or null. */
    public synchronized String codeFor(String mail) {
        return mailCodes.get(mail);
    }

    /** The role last reported by that user (server_id, server_name, user_level, ...), or null. */
    public synchronized Map<String, String> roleOf(String userId) {
        return roles.get(userId);
    }

    private synchronized void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String query = ex.getRequestURI().getQuery();
        if (path.isEmpty() && query != null) {
            // The web pay page PW_PayService opens: mainUrl + "?cp_order_id=...&...".
            GkServer.send(ex, 200, "text/html", "<html><body><h1>Web payment</h1><p>"
                    + query.replace("&client_screct=" + clientSecret, "").replace("&", "<br>") + "</p></body></html>");
            return;
        }
        Map<String, String> f = GkServer.form(ex);
        try {
            String reply;
            if (!md5(f.get("game_id") + f.get("game_pack_id") + f.get("udid") + clientSecret).equals(f.get("sign"))) {
                reply = error(403, "bad sign").toString();
            } else if (path.equals("api/initialize") && brokenInitReplies > 0) {
                brokenInitReplies--;
                reply = "<html><body>502 Bad Gateway</body></html>";
            } else {
                reply = route(path, f).toString();
            }
            GkServer.send(ex, 200, "application/json", reply);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject route(String path, Map<String, String> f) throws JSONException {
        switch (path) {
            case "api/initialize":
                return ok(new JSONObject().put("open_register", openRegister)
                        .put("open_tourist_login", openTouristLogin).put("open_fb_login", openFbLogin)
                        .put("open_gg_login", openGgLogin).put("marquee", marquee).put("marquee_url", marqueeUrl)
                        .put("payment_type", new JSONArray(paymentType)));
            case "account/login":
                return login(f);
            case "account/logout":
                sessions.values().removeIf(s -> s.udid.equals(f.get("udid")));
                return ok(new JSONObject());
            case "account/getMailerCode":
                if (!f.get("mailer").contains("@")) {
                    return error(400, "invalid mail address");
                }
                mailCodes.put(f.get("mailer"), String.format("%06d", random.nextInt(1000000)));
                return ok(new JSONObject());
            case "account/registerMailer":
                return register(f);
            case "account/MailerForgetPass":
                return forgetPassword(f);
            case "account/resetPswd":
                return resetPassword(f);
            case "account/touristBindMailer":
                return touristBind(f);
            case "account/realAuth":
                return realAuth(f);
            case "payment/order":
                return order(f);
            case "payment/googleNotify":
                return googleNotify(f);
            case "account/roleInfo":
                return roleInfo(f);
            default:
                return error(404, "no such path " + path);
        }
    }

    private JSONObject login(Map<String, String> f) throws JSONException {
        String type = f.get("type");
        Account a;
        if (type.equals("normal")) {
            a = byName.get(f.get("username"));
            if (a == null) {
                return error(401, "no such account");
            }
            if (!a.password.equals(f.get("password"))) {
                return error(401, "wrong password");
            }
        } else if (type.equals("tourist")) {
            // The username of a tourist is the udid; the account is made on first use.
            a = touristByUdid.get(f.get("udid"));
            if (a == null) {
                a = newAccount();
                a.udid = f.get("udid");
                touristByUdid.put(a.udid, a);
            }
        } else if (type.equals("facebook") || type.equals("google")) {
            if (f.get("third_id").isEmpty() || f.get("third_token").isEmpty()) {
                return error(400, "third_id and third_token are required");
            }
            a = byThird.get(type + ":" + f.get("third_id"));
            if (a == null) {
                a = newAccount();
                byThird.put(type + ":" + f.get("third_id"), a);
            }
        } else {
            return error(400, "unknown login type " + type);
        }
        return userInfo(a, f);
    }

    private JSONObject register(Map<String, String> f) throws JSONException {
        Account a = newAccount();
        JSONObject refused = setMail(a, f);
        return refused != null ? refused : userInfo(a, f);
    }

    private JSONObject forgetPassword(Map<String, String> f) throws JSONException {
        Account a = byName.get(f.get("username"));
        if (a == null || !f.get("mailer").equals(a.mail)) {
            return error(404, "no account with that mail");
        }
        if (f.get("password").isEmpty() || !f.get("password").equals(f.get("repassword"))) {
            return error(400, "the passwords differ");
        }
        if (!useCode(a.mail, f.get("code"))) {
            return error(401, "wrong mail code");
        }
        a.password = f.get("password");
        return userInfo(a, f);
    }

    private JSONObject resetPassword(Map<String, String> f) throws JSONException {
        Account a = byName.get(f.get("username"));
        if (a == null || !a.password.equals(f.get("old_password"))) {
            return error(401, "wrong username or old password");
        }
        if (f.get("new_password").isEmpty() || !f.get("new_password").equals(f.get("repassword"))) {
            return error(400, "the passwords differ");
        }
        a.password = f.get("new_password");
        return userInfo(a, f);
    }

    private JSONObject touristBind(Map<String, String> f) throws JSONException {
        Account a = touristByUdid.get(f.get("udid"));
        if (a == null) {
            return error(404, "no tourist account on this device");
        }
        if (a.mail != null) {
            return error(409, "this tourist account is already bound");
        }
        JSONObject refused = setMail(a, f);
        return refused != null ? refused : userInfo(a, f);
    }

    /** Gives the account the posted mail and password (checked against the mail code); an error, or null when done. */
    private JSONObject setMail(Account a, Map<String, String> f) throws JSONException {
        String mail = f.get("mailer");
        if (!mail.contains("@") || f.get("password").isEmpty()) {
            return error(400, "a valid mail and a password are required");
        }
        if (byName.containsKey(mail)) {
            return error(409, "mail already registered");
        }
        if (!useCode(mail, f.get("code"))) {
            return error(401, "wrong mail code");
        }
        a.mail = mail;
        a.password = f.get("password");
        byName.put(mail, a);
        return null;
    }

    private JSONObject realAuth(Map<String, String> f) throws JSONException {
        Account a = loggedIn(f);
        if (a == null) {
            return error(401, "unknown token");
        }
        if (f.get("full_name").trim().isEmpty()) {
            return error(400, "full name is required");
        }
        int idLength = f.get("idcard").length();
        if (idLength != 15 && idLength != 18) {
            return error(400, "the id card number must have 15 or 18 characters");
        }
        return ok(info(a, f.get("token"), f));
    }

    private JSONObject order(Map<String, String> f) throws JSONException {
        Account a = loggedIn(f);
        if (a == null) {
            return error(401, "unknown token");
        }
        if (f.get("product_id").isEmpty()) {
            return error(400, "product_id is required");
        }
        Order o = new Order();
        o.productId = f.get("product_id");
        String id = "PW" + (++next);
        orders.put(id, o);
        return ok(new JSONObject().put("order_id", id));
    }

    private JSONObject googleNotify(Map<String, String> f) throws JSONException {
        Order o = orders.get(f.get("order_id"));
        if (o == null) {
            return error(404, "unknown order");
        }
        String productId;
        try {
            productId = new JSONObject(f.get("inapp_data")).optString("productId");
        } catch (JSONException e) {
            return error(400, "inapp_data is not a purchase");
        }
        if (!o.productId.equals(productId)) {
            return error(400, "the purchase is not for the ordered product");
        }
        if (o.paid) {
            return error(409, "order already paid");
        }
        o.paid = true;
        return ok(new JSONObject());
    }

    private JSONObject roleInfo(Map<String, String> f) throws JSONException {
        Account a = loggedIn(f);
        if (a == null) {
            return error(401, "unknown token");
        }
        Map<String, String> role = new HashMap<>();
        for (String key : ROLE_FIELDS) {
            role.put(key, f.get(key));
        }
        roles.put(a.userId, role);
        return ok(new JSONObject());
    }

    private Account newAccount() {
        Account a = new Account();
        a.userId = String.valueOf(++next);
        return a;
    }

    /** The account behind user_id + token, or null. */
    private Account loggedIn(Map<String, String> f) {
        Session s = sessions.get(f.get("token"));
        return s != null && s.account.userId.equals(f.get("user_id")) ? s.account : null;
    }

    /** A right code is used up; a wrong one is kept. */
    private boolean useCode(String mail, String code) {
        if (code.isEmpty() || !code.equals(mailCodes.get(mail))) {
            return false;
        }
        mailCodes.remove(mail);
        return true;
    }

    /** Signs the account in on the posting device and answers its user info. */
    private JSONObject userInfo(Account a, Map<String, String> f) throws JSONException {
        Session s = new Session();
        s.account = a;
        s.udid = f.get("udid");
        String token = GkServer.newToken();
        sessions.put(token, s);
        return ok(info(a, token, f));
    }

    private static JSONObject info(Account a, String token, Map<String, String> f) throws JSONException {
        return new JSONObject().put("user_id", a.userId).put("token", token)
                .put("game_pack_id", f.get("game_pack_id"))
                .put("bind_phone", a.udid != null && a.mail == null ? 1 : 0);
    }

    private static JSONObject ok(JSONObject c) throws JSONException {
        return new JSONObject().put("err", 200).put("msg", "success").put("c", c);
    }

    private static JSONObject error(int err, String msg) throws JSONException {
        return new JSONObject().put("err", err).put("msg", msg).put("c", new JSONObject());
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
