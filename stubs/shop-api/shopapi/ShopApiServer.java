/*
 * Stand-in for the shop's API server (https://api.shop-service.example/v1), which can't be reached
 * from here. It is a small working replacement for tests and manual runs: it serves the routes the
 * app calls (services/api/tools/ApiRoute.kt) under /v1 on 127.0.0.1, reads the multipart/form-data
 * bodies the app sends, and keeps customers, tokens, cards, addresses, orders and pending payments
 * in memory per server instance, starting from the sample data in shopapi/data.json. The images it
 * hands out are the plain placeholders in shopapi/img/ (one solid colour per kind), served under /v1/img/.
 *
 * Contract: shared/notes/jobs.md Part B. Only the JDK's HttpServer and Gson are used.
 * No payment is really taken: a Stripe payment counts as paid only after test code calls
 * markStripePaid(token), and a PayPal token handed out here only after test code calls markPayPalPaid(token).
 */
package shopapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShopApiServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String HOME_CARRIER = "28";
    private static final String[] PAYMENT_TYPES = {"tarjeta_clic", "tarjeta", "paypal", "tarjeta_casa", "efectivo", "local"};
    private static final String[] ALLERGENS = {"soy", "fish", "mollusks", "crustaceans", "milky", "eggs", "nuts",
            "peanuts", "sesame", "mustard", "sulfur_sulfites", "celery", "lupins", "gluten"};

    /** A guest (id 0) or a new customer before its fields are set: every Customer key present. */
    private static final String BLANK_CUSTOMER = "{\"id\":0,\"email\":\"\",\"firstname\":\"\",\"lastname\":\"\",\"phone\":\"\","
            + "\"chopsticks\":false,\"ginger\":false,\"wasabi\":false,\"sauce\":false,\"cart_rules\":[],\"auth_token\":\"\","
            + "\"credit_cards\":[],\"current_group\":{\"id\":0,\"orders\":0,\"euros\":0.0},\"addresses\":[],\"orders\":[],\"self_managed\":true}";

    private final HttpServer http;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();

    // ---- in-memory state (reloaded by reset()) ----
    private JsonObject data;
    private final Map<Integer, JsonObject> products = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> cartRules = new LinkedHashMap<>();
    private final List<Cust> customers = new ArrayList<>();
    private final Map<String, Cust> sessions = new HashMap<>();
    private final Map<Integer, Integer> sold = new HashMap<>();
    private final Map<String, Integer> paypalTokens = new HashMap<>(); // token -> customer id (0 guest); removed when used
    private final List<String> paypalPaid = new ArrayList<>();
    private final Map<String, StripePayment> stripePayments = new HashMap<>();
    private final List<String> guestPushTokens = new ArrayList<>();
    private int nextCustomerId, nextAddressId, nextOrderId;

    /** A stored customer: the public Customer JSON plus what the server keeps to itself. */
    private static final class Cust {
        JsonObject json;           // Customer keys except auth_token and cart_rules
        String password;
        List<Integer> ruleIds = new ArrayList<>();
        List<String> pushTokens = new ArrayList<>();
        int id() { return json.get("id").getAsInt(); }
        String str(String k) { return json.has(k) && !json.get(k).isJsonNull() ? json.get(k).getAsString() : ""; }
        JsonArray arr(String k) { return json.getAsJsonArray(k); }
    }

    /** An order kept pending under the app's Stripe token until it is paid and checked. */
    private static final class StripePayment {
        Draft draft; int customerId; String secret; boolean paid; JsonObject placedOrder;
    }

    /** An order built from a request but not yet stored. */
    private static final class Draft {
        JsonObject order; List<Integer> ruleIds; Map<Integer, Integer> quantities = new LinkedHashMap<>();
    }

    /** A parsed request. */
    private static final class Req {
        String method; String path; String token; int shop;
        Map<String, String> query = new HashMap<>();
        List<String[]> form = new ArrayList<>();
        String get(String k) { for (String[] p : form) if (p[0].equals(k)) return p[1]; return null; }
        boolean has(String k) { return get(k) != null; }
        List<String> list(String k) {
            List<String> out = new ArrayList<>();
            for (String[] p : form) if (p[0].equals(k + "[]")) out.add(p[1]);
            return out;
        }
        /** Regroups "key[][sub]" parts by position: a new item starts when a sub-key repeats. */
        List<Map<String, String>> items(String k) {
            List<Map<String, String>> out = new ArrayList<>();
            Map<String, String> cur = null;
            String prefix = k + "[][";
            for (String[] p : form) {
                if (!p[0].startsWith(prefix) || !p[0].endsWith("]")) continue;
                String sub = p[0].substring(prefix.length(), p[0].length() - 1);
                if (cur == null || cur.containsKey(sub)) { cur = new LinkedHashMap<>(); out.add(cur); }
                cur.put(sub, p[1]);
            }
            return out;
        }
    }

    /** An answer other than the happy path: status plus a JSON object body. */
    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status; final JsonObject body;
        ApiError(int status, JsonObject body) { super(null, null, false, false); this.status = status; this.body = body; }
    }

    // ---- Public API ----

    private ShopApiServer(int port) throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with fresh state from data.json. */
    public static ShopApiServer start(int port) throws IOException { return new ShopApiServer(port); }

    /** "http://127.0.0.1:&lt;port&gt;/v1" */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/v1"; }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Test hook: marks the Stripe payment kept under the app's token as paid. False if unknown. */
    public synchronized boolean markStripePaid(String token) {
        StripePayment p = stripePayments.get(token);
        if (p == null) return false;
        p.paid = true;
        return true;
    }

    /** Test hook: marks a PayPal token handed out here as paid. False if unknown. */
    public synchronized boolean markPayPalPaid(String token) { return paypalTokens.containsKey(token) && paypalPaid.add(token); }

    /** Test hook: replaces one top-level entry of the loaded data (e.g. "sushicolor_state") until the next reset. */
    public synchronized void setData(String key, String json) { data.add(key, JsonParser.parseString(json)); }

    /** Drops all state and reloads the sample data. */
    public synchronized void reset() {
        data = JsonParser.parseString(readData()).getAsJsonObject();
        products.clear(); cartRules.clear(); customers.clear(); sessions.clear(); sold.clear();
        paypalTokens.clear(); paypalPaid.clear(); stripePayments.clear(); guestPushTokens.clear();
        for (JsonElement e : data.getAsJsonArray("products")) products.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("cart_rules")) cartRules.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("sold").entrySet()) sold.put(Integer.parseInt(e.getKey()), e.getValue().getAsInt());
        nextCustomerId = 1; nextAddressId = 1; nextOrderId = 1;
        for (JsonElement e : data.getAsJsonArray("customers")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            Cust c = new Cust();
            c.password = o.remove("passwd").getAsString();
            for (JsonElement t : o.remove("tokens").getAsJsonArray()) sessions.put(t.getAsString(), c);
            for (JsonElement r : o.remove("cart_rule_ids").getAsJsonArray()) c.ruleIds.add(r.getAsInt());
            c.json = o;
            customers.add(c);
            nextCustomerId = Math.max(nextCustomerId, c.id() + 1);
            for (JsonElement a : c.arr("addresses")) nextAddressId = Math.max(nextAddressId, a.getAsJsonObject().get("id").getAsInt() + 1);
            for (JsonElement a : c.arr("orders")) nextOrderId = Math.max(nextOrderId, a.getAsJsonObject().get("id").getAsInt() + 1);
        }
    }

    /** Manual runs: java -cp gson.jar:classes shopapi.ShopApiServer [port] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ShopApiServer s = start(port);
        System.out.println(s.baseUrl());
        System.out.flush();
    }

    private static String readData() {
        byte[] bytes = readFile("data.json");
        if (bytes == null) throw new IllegalStateException("shopapi/data.json not found (classpath resource /shopapi/data.json or file)");
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** A file of shopapi/ (data.json, img/...): the classpath resource, else a file beside data.json; null when missing. */
    private static byte[] readFile(String name) {
        try (InputStream in = ShopApiServer.class.getResourceAsStream("/shopapi/" + name)) {
            if (in != null) return readAll(in);
        } catch (IOException ignored) { }
        List<File> candidates = new ArrayList<>();
        String prop = System.getProperty("shopapi.data");
        if (prop != null) candidates.add(name.equals("data.json") ? new File(prop) : new File(new File(prop).getAbsoluteFile().getParentFile(), name));
        try {
            File loc = new File(ShopApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            candidates.add(new File(loc, "shopapi/" + name));
            candidates.add(new File(loc.getParentFile(), "shopapi/" + name));
        } catch (Exception ignored) { }
        candidates.add(new File("stubs/shop-api/shopapi/" + name));
        candidates.add(new File("shopapi/" + name));
        for (File f : candidates) {
            if (!f.isFile()) continue;
            try (InputStream in = new FileInputStream(f)) { return readAll(in); }
            catch (IOException ignored) { }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        int status;
        String body;
        String type = "application/json; charset=utf-8";
        String path = ex.getRequestURI().getRawPath();
        if (path.startsWith("/v1/img/") && !path.contains("..")) { // the placeholder images beside this file
            byte[] image = readFile(path.substring(4));
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : image.length);
            try (OutputStream os = ex.getResponseBody()) { if (image != null) os.write(image); }
            return;
        }
        try {
            Req r = parse(ex);
            Object out;
            synchronized (this) { out = route(r); }
            if (out instanceof String) { // the PayPal token, plain text
                status = 200; body = (String) out; type = "text/plain; charset=utf-8";
            } else {
                Object[] so = (Object[]) out;
                status = (Integer) so[0]; body = GSON.toJson((JsonElement) so[1]);
            }
        } catch (ApiError e) {
            status = e.status; body = GSON.toJson(e.body);
        } catch (Exception e) {
            status = 500; body = GSON.toJson(errors("generic", "Internal error: " + e));
        }
        // Image paths in the data ("img/product.png") are handed out under this server's address.
        byte[] bytes = body.replace("\"img/", "\"" + baseUrl() + "/img/").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.path = ex.getRequestURI().getRawPath();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        r.token = auth == null ? "" : auth.trim();
        if (r.token.startsWith("Bearer ")) r.token = r.token.substring(7).trim();
        String shop = ex.getRequestHeaders().getFirst("ShopID");
        r.shop = shop != null && shop.trim().equals("3") ? 3 : 1;
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String[] kv : urlencoded(q)) r.query.put(kv[0], kv[1]);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = readAll(in); }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && body.length > 0) {
            String lower = ct.toLowerCase(Locale.ROOT);
            if (lower.startsWith("multipart/form-data")) r.form = multipart(body, boundary(ct));
            else if (lower.startsWith("application/x-www-form-urlencoded")) r.form = urlencoded(new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("boundary=(\"?)([^\";]+)\\1", Pattern.CASE_INSENSITIVE).matcher(contentType);
        return m.find() ? m.group(2).trim() : "";
    }

    /** Splits a multipart/form-data body into (name, UTF-8 value) pairs, in order. */
    private static List<String[]> multipart(byte[] body, String boundary) {
        List<String[]> out = new ArrayList<>();
        if (boundary.isEmpty()) return out;
        String s = new String(body, StandardCharsets.ISO_8859_1); // 1 char per byte
        String delim = "--" + boundary;
        Pattern namePat = Pattern.compile("name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (s.startsWith("--", start)) break; // closing delimiter
            if (s.startsWith("\r\n", start)) start += 2; else if (s.startsWith("\n", start)) start += 1;
            int next = s.indexOf(delim, start);
            if (next < 0) break;
            String part = s.substring(start, next);
            if (part.endsWith("\r\n")) part = part.substring(0, part.length() - 2); else if (part.endsWith("\n")) part = part.substring(0, part.length() - 1);
            int sep = part.indexOf("\r\n\r\n");
            int skip = 4;
            if (sep < 0) { sep = part.indexOf("\n\n"); skip = 2; }
            if (sep >= 0) {
                Matcher m = namePat.matcher(part.substring(0, sep));
                if (m.find()) {
                    String name = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    String value = new String(part.substring(sep + skip).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    out.add(new String[]{name, value});
                }
            }
            pos = next;
        }
        return out;
    }

    private static List<String[]> urlencoded(String s) {
        List<String[]> out = new ArrayList<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
                out.add(new String[]{k, v});
            } catch (Exception ignored) { }
        }
        return out;
    }

    private static Object[] ok(int status, JsonElement body) { return new Object[]{status, body}; }

    private static JsonObject errors(String key, String... messages) {
        JsonObject errs = new JsonObject();
        JsonArray a = new JsonArray();
        for (String m : messages) a.add(m);
        errs.add(key, a);
        JsonObject o = new JsonObject();
        o.add("errors", errs);
        return o;
    }

    private static ApiError fail(int status, String key, String message) { return new ApiError(status, errors(key, message)); }

    private static JsonObject success(String message) { return obj("success", true, "message", message); }

    /** Builds a JSON object from key/value pairs (String, Number, Boolean, JsonElement or null). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v == null) o.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    // ---- Routing ----

    private Object route(Req r) throws ApiError {
        if (!r.path.startsWith("/v1/")) throw fail(404, "generic", "Unknown route " + r.path);
        String[] seg = r.path.substring(4).replaceAll("/+$", "").split("/");
        String p0 = seg[0], p1 = seg.length > 1 ? seg[1] : "", p2 = seg.length > 2 ? seg[2] : "";
        String m = r.method;
        if (p0.equals("customers") && seg.length == 2) {
            if (m.equals("POST")) {
                switch (p1) {
                    case "initialization": return initialization(r);
                    case "signin": return signIn(r);
                    case "signup": return signUp(r);
                    case "close-session": return closeSession(r);
                    case "forgotten-password": return forgottenPassword(r);
                    case "add-card": return addCard(r);
                    case "notifications-subscription": return subscribe(r);
                    default: break;
                }
            }
            if (m.equals("PATCH") && p1.equals("update")) return updateCustomer(r);
            if (m.equals("DELETE") && p1.equals("delete-card")) return deleteCard(r);
        } else if (p0.equals("addresses")) {
            if (m.equals("POST") && seg.length == 1) return saveAddress(r, null);
            if (m.equals("PATCH") && seg.length == 2) return saveAddress(r, p1);
            if (m.equals("DELETE") && seg.length == 2) return deleteAddress(r, p1);
        } else if (p0.equals("street-search") && seg.length == 1 && m.equals("GET")) {
            return searchStreet(r);
        } else if (p0.equals("orders")) {
            if (seg.length == 1 && m.equals("POST")) return createOrder(r);
            if (seg.length == 2 && m.equals("POST") && p1.equals("get-paypal-token")) return paypalToken(r);
            if (seg.length == 2 && m.equals("POST") && p1.equals("get-stripe-token")) return stripeToken(r);
            if (seg.length == 2 && m.equals("GET") && p1.equals("check-stripe-order")) return checkStripe(r);
            if (seg.length == 2 && m.equals("GET")) return orderDetail(r, p1);
            if (seg.length == 3 && m.equals("GET") && p2.equals("repeat-order")) return repeatOrder(r, p1);
        } else if (p0.equals("product") && seg.length == 2 && m.equals("GET")) {
            return product(p1);
        } else if (p0.equals("category") && seg.length == 2 && m.equals("GET")) {
            return category(r, p1);
        } else if (p0.equals("search") && seg.length == 1 && m.equals("POST")) {
            return search(r);
        } else if (p0.equals("the-most") && seg.length == 1 && m.equals("GET")) {
            return theMost(r);
        }
        throw fail(404, "generic", "Unknown route " + m + " " + r.path);
    }

    // ---- Customers ----

    private Cust current(Req r) { return r.token.isEmpty() ? null : sessions.get(r.token); }

    private Cust requireCustomer(Req r) throws ApiError {
        Cust c = current(r);
        if (c == null) throw fail(401, "generic", "You need to sign in");
        return c;
    }

    /** The Customer object the app parses: always complete. */
    private JsonObject customerJson(Cust c, String token) {
        if (c == null) return JsonParser.parseString(BLANK_CUSTOMER).getAsJsonObject();
        JsonObject o = c.json.deepCopy();
        JsonArray rules = new JsonArray();
        for (int id : c.ruleIds) if (cartRules.containsKey(id)) rules.add(cartRules.get(id).deepCopy());
        o.add("cart_rules", rules);
        o.addProperty("auth_token", token == null ? "" : token);
        return o;
    }

    private JsonObject withCatalogueLists(JsonObject o, Req r) {
        o.add("cart", cartEcho(r));
        o.add("flash_offers", flashOffers(0));
        o.add("cross_selling", crossSelling(0));
        return o;
    }

    private Object initialization(Req r) {
        JsonObject o = new JsonObject();
        if (sessions.containsKey(r.token)) o.add("customer", customerJson(sessions.get(r.token), r.token));
        // no token or an unknown one gets no "customer": the app drops any stored account and opens its welcome screen
        o.add("api_version", data.get("api_version"));
        o.add("android_sushicolor_api_version", data.get("android_sushicolor_api_version"));
        o.add("groups", data.get("groups").deepCopy());
        JsonArray cats = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categories")) cats.add(categoryJson(e.getAsJsonObject()));
        o.add("categories", cats);
        o.add("flash_offers", flashOffers(0));
        o.add("cross_selling", crossSelling(0));
        o.add("carriers", data.get("carriers").deepCopy());
        o.add("banners", data.get("banners").deepCopy());
        o.add("hours", data.get("hours").deepCopy());
        o.add("cart", cartEcho(r));
        o.add("sushicolor_state", data.get("sushicolor_state").deepCopy());
        o.add("sushicolor_city_state", data.get("sushicolor_city_state").deepCopy());
        return ok(200, o);
    }

    private Cust findByLogin(String login) {
        String l = login.trim();
        String digits = l.replaceAll("[^0-9]", "");
        for (Cust c : customers) {
            if (c.str("email").equalsIgnoreCase(l)) return c;
            if (!l.contains("@") && !digits.isEmpty() && c.str("phone").replaceAll("[^0-9]", "").equals(digits)) return c;
        }
        return null;
    }

    private String newSession(Cust c) {
        String token = randomString(40, "0123456789abcdef");
        sessions.put(token, c);
        return token;
    }

    private static void addPushToken(List<String> list, String token) {
        if (token != null && !token.isEmpty() && !list.contains(token)) list.add(token);
    }

    private Object signIn(Req r) throws ApiError {
        String login = nz(r.get("email_phone")), pass = nz(r.get("passwd"));
        if (login.trim().isEmpty()) throw fail(404, "email_phone", "Enter your email or phone");
        Cust c = findByLogin(login);
        if (c == null) throw fail(404, "email_phone", "No account with this email or phone");
        if (!c.password.equals(pass)) throw fail(404, "passwd", "Wrong password");
        addPushToken(c.pushTokens, r.get("notifications_token"));
        String token = newSession(c);
        return ok(200, withCatalogueLists(obj("customer", customerJson(c, token)), r));
    }

    private static boolean validEmail(String e) { return e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    private static boolean validPhone(String p) { return p.replaceAll("[\\s+\\-]", "").matches("[0-9]{9,15}"); }

    private Object signUp(Req r) throws ApiError {
        String email = nz(r.get("email")).trim(), phone = nz(r.get("telefono")).trim(), pass = nz(r.get("passwd"));
        Map<String, String> errs = new LinkedHashMap<>();
        if (!validEmail(email)) errs.put("email", "Enter a valid email");
        else if (findByLogin(email) != null) errs.put("email", "This email is already registered");
        if (!validPhone(phone)) errs.put("telefono", "Enter a valid phone number");
        else if (findByLogin(phone) != null) errs.put("telefono", "This phone is already registered");
        if (pass.length() < 5) errs.put("passwd", "The password needs at least 5 characters");
        if (!errs.isEmpty()) throw new ApiError(409, errorMap(errs));
        Cust c = new Cust();
        c.password = pass;
        JsonObject j = JsonParser.parseString(BLANK_CUSTOMER).getAsJsonObject();
        j.remove("cart_rules"); j.remove("auth_token");
        j.addProperty("id", nextCustomerId++);
        j.addProperty("email", email);
        j.addProperty("phone", phone);
        j.getAsJsonObject("current_group").add("id", data.getAsJsonArray("groups").get(0).getAsJsonObject().get("id"));
        c.json = j;
        for (JsonElement e : data.getAsJsonArray("signup_cart_rules")) c.ruleIds.add(e.getAsInt());
        addPushToken(c.pushTokens, r.get("notifications_token"));
        customers.add(c);
        String token = newSession(c);
        return ok(201, withCatalogueLists(obj("customer", customerJson(c, token)), r));
    }

    private static JsonObject errorMap(Map<String, String> errs) {
        JsonObject e = new JsonObject();
        for (Map.Entry<String, String> x : errs.entrySet()) { JsonArray a = new JsonArray(); a.add(x.getValue()); e.add(x.getKey(), a); }
        JsonObject o = new JsonObject();
        o.add("errors", e);
        return o;
    }

    private Object closeSession(Req r) throws ApiError {
        Cust c = current(r);
        if (c == null) throw fail(404, "generic", "No open session for this token");
        sessions.remove(r.token);
        String push = r.get("notifications_token");
        if (push != null) c.pushTokens.remove(push);
        return ok(200, withCatalogueLists(success("Session closed"), r));
    }

    private Object forgottenPassword(Req r) throws ApiError {
        String email = nz(r.get("email")).trim();
        if (!validEmail(email)) throw fail(409, "email", "Enter a valid email");
        Cust c = null;
        for (Cust x : customers) if (x.str("email").equalsIgnoreCase(email)) c = x;
        if (c == null) throw fail(404, "email", "No account with this email");
        return ok(200, success("We have sent you an email to reset your password"));
    }

    private Object updateCustomer(Req r) throws ApiError {
        Cust c = requireCustomer(r);
        Map<String, String> errs = new LinkedHashMap<>();
        if (r.has("current_password") || r.has("password") || r.has("password_confirmation")) {
            String cur = nz(r.get("current_password")), pw = nz(r.get("password")), conf = nz(r.get("password_confirmation"));
            if (!c.password.equals(cur)) errs.put("current_password", "The current password is not correct");
            if (pw.length() < 5) errs.put("password", "The password needs at least 5 characters");
            else if (!pw.equals(conf)) errs.put("password_confirmation", "The passwords do not match");
            if (!errs.isEmpty()) throw new ApiError(409, errorMap(errs));
            c.password = pw;
            return ok(200, customerJson(c, r.token));
        }
        String email = r.get("email"), phone = r.get("telefono"), pass = r.get("passwd");
        if (email != null) {
            Cust other = findByLogin(email);
            if (!validEmail(email.trim())) errs.put("email", "Enter a valid email");
            else if (other != null && other != c) errs.put("email", "This email is already registered");
        }
        if (phone != null && !phone.trim().isEmpty()) {
            Cust other = findByLogin(phone);
            if (!validPhone(phone)) errs.put("telefono", "Enter a valid phone number");
            else if (other != null && other != c) errs.put("telefono", "This phone is already registered");
        }
        if (pass != null && pass.length() < 5) errs.put("passwd", "The password needs at least 5 characters");
        if (!errs.isEmpty()) throw new ApiError(409, errorMap(errs));
        if (email != null) c.json.addProperty("email", email.trim());
        if (phone != null) c.json.addProperty("phone", phone.trim());
        if (r.has("firstname")) c.json.addProperty("firstname", r.get("firstname").trim());
        if (r.has("lastname")) c.json.addProperty("lastname", r.get("lastname").trim());
        String[][] flags = {{"palillos", "chopsticks"}, {"jengibre", "ginger"}, {"wasabi", "wasabi"}, {"salsa", "sauce"}};
        for (String[] f : flags) if (r.has(f[0])) c.json.addProperty(f[1], Boolean.parseBoolean(r.get(f[0]).trim()));
        if (pass != null) c.password = pass;
        return ok(200, customerJson(c, r.token));
    }

    private Object subscribe(Req r) {
        Cust c = current(r);
        List<String> list = c != null ? c.pushTokens : guestPushTokens;
        String old = r.get("last_notifications_token");
        if (old != null) list.remove(old);
        addPushToken(list, r.get("notifications_token"));
        JsonObject o = success("Subscribed");
        JsonArray a = new JsonArray();
        for (String t : list) a.add(t);
        o.add("notifications_tokens", a);
        return ok(200, o);
    }

    // ---- cards ----

    private Object addCard(Req r) throws ApiError {
        Cust c = requireCustomer(r);
        JsonObject card = validateCard(r, 409, true);
        // The "pm_" id is a random string made here; no card is sent to Stripe or stored there,
        // unlike a real Stripe PaymentMethod id, which Stripe issues and which a Stripe client can
        // use to charge the card.
        card.addProperty("id", "pm_" + randomString(16, null));
        c.arr("credit_cards").add(card);
        return ok(201, card);
    }

    /** Checks card_number/card_month/card_year/card_cvc; returns the CreditCard object (no id). */
    private JsonObject validateCard(Req r, int status, boolean perField) throws ApiError {
        Map<String, String> errs = new LinkedHashMap<>();
        String number = nz(r.get("card_number")).replaceAll("[\\s-]", "");
        int month = toInt(r.get("card_month"), -1), year = toInt(r.get("card_year"), -1), cvc = toInt(r.get("card_cvc"), -1);
        if (year >= 0 && year < 100) year += 2000;
        String cvcText = nz(r.get("card_cvc")).trim();
        if (!number.matches("[0-9]{12,19}") || !luhn(number)) errs.put("card_number", "The card number is not valid");
        if (month < 1 || month > 12) errs.put("card_month", "The month is not valid");
        Calendar now = Calendar.getInstance();
        int nowY = now.get(Calendar.YEAR), nowM = now.get(Calendar.MONTH) + 1;
        if (year < nowY || year > nowY + 25 || (year == nowY && month >= 1 && month < nowM)) errs.put("card_year", "The card has expired or the year is not valid");
        if (!cvcText.matches("[0-9]{3,4}")) errs.put("card_cvc", "The CVC is not valid");
        if (!errs.isEmpty()) {
            if (!perField) throw fail(status, "generic", String.join(" ", errs.values()));
            throw new ApiError(status, errorMap(errs));
        }
        return obj("id", "", "number", number.substring(number.length() - 4), "month", month, "year", year, "cvc", cvc, "brand", brand(number));
    }

    private static boolean luhn(String n) {
        int sum = 0;
        boolean dbl = false;
        for (int i = n.length() - 1; i >= 0; i--) {
            int d = n.charAt(i) - '0';
            if (dbl) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }

    private static String brand(String n) {
        int two = Integer.parseInt(n.substring(0, 2)), four = Integer.parseInt(n.substring(0, 4)), three = Integer.parseInt(n.substring(0, 3));
        if (n.startsWith("4")) return "visa";
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) return "mastercard";
        if (two == 34 || two == 37) return "american_express";
        if (four >= 3528 && four <= 3589) return "jcb";
        if (two == 36 || two == 38 || two == 39 || (three >= 300 && three <= 305)) return "diners_club";
        if (four == 6011 || two == 65 || (three >= 644 && three <= 649)) return "discover";
        if (two == 62) return "union_pay";
        return "general";
    }

    private Object deleteCard(Req r) throws ApiError {
        Cust c = requireCustomer(r);
        String id = nz(r.query.get("id"));
        JsonArray cards = c.arr("credit_cards");
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getAsJsonObject().get("id").getAsString().equals(id)) {
                cards.remove(i);
                return ok(200, success("Card deleted"));
            }
        }
        throw fail(409, "generic", "This card does not exist");
    }

    // ---- Addresses and streets ----

    private JsonObject findById(JsonArray arr, int id) {
        for (JsonElement e : arr) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private Object saveAddress(Req r, String idText) throws ApiError {
        Cust c = requireCustomer(r);
        JsonObject existing = null;
        if (idText != null) {
            existing = findById(c.arr("addresses"), toInt(idText, -1));
            if (existing == null) throw fail(409, "generic", "This address does not exist");
        }
        Map<String, String> errs = new LinkedHashMap<>();
        String[] required = {"alias", "firstname", "lastname", "address1", "phone_mobile", "postcode"};
        for (String k : required) if (nz(r.get(k)).trim().isEmpty()) errs.put(k, "This field is required");
        String postcode = nz(r.get("postcode")).trim();
        if (!postcode.isEmpty() && !postcode.matches("[0-9]{5}")) errs.put("postcode", "The postcode is not valid");
        else if (!postcode.isEmpty() && !data.getAsJsonObject("hours").has("cp" + postcode)) errs.put("postcode", "We do not deliver to this postcode");
        String phone = nz(r.get("phone_mobile"));
        if (!phone.trim().isEmpty() && !validPhone(phone)) errs.put("phone_mobile", "Enter a valid phone number");
        if (!errs.isEmpty()) throw new ApiError(409, errorMap(errs));
        JsonObject a = existing != null ? existing : new JsonObject();
        if (existing == null) a.addProperty("id", nextAddressId++);
        for (String k : new String[]{"alias", "firstname", "lastname", "address1", "address2", "phone_mobile", "postcode"}) a.addProperty(k, nz(r.get(k)).trim());
        if (existing == null) c.arr("addresses").add(a);
        return ok(existing == null ? 201 : 200, a.deepCopy());
    }

    private Object deleteAddress(Req r, String idText) throws ApiError {
        Cust c = requireCustomer(r);
        JsonArray arr = c.arr("addresses");
        int id = toInt(idText, -1);
        for (int i = 0; i < arr.size(); i++) {
            if (arr.get(i).getAsJsonObject().get("id").getAsInt() == id) { arr.remove(i); return ok(200, success("Address deleted")); }
        }
        throw fail(409, "generic", "This address does not exist");
    }

    private Object searchStreet(Req r) throws ApiError {
        String term = fold(nz(r.query.get("term")));
        if (term.length() < 2) throw fail(409, "term", "Type at least 2 letters");
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("streets")) {
            if (fold(e.getAsJsonObject().get("name").getAsString()).contains(term) && out.size() < 20) out.add(e.deepCopy());
        }
        return ok(200, out);
    }

    // ---- Catalogue ----

    /** Lower case, no accents, single spaces: for matching search terms. */
    private static String fold(String s) {
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    private static boolean activeOffer(JsonObject p) {
        if (!bool(p, "flash_offer")) return false;
        long end = p.has("offer_end") && !p.get("offer_end").isJsonNull() ? p.get("offer_end").getAsLong() : 0;
        int qty = intOf(p, "total_offer_quantity", 0), used = intOf(p, "total_offer_used", 0);
        return end * 1000L > System.currentTimeMillis() && (qty == 0 || used < qty);
    }

    /** The complete Product object for the app, with an expired flash offer turned off. */
    private JsonObject productJson(JsonObject src) {
        JsonObject p = new JsonObject();
        float price = src.get("price").getAsFloat();
        p.addProperty("id", src.get("id").getAsInt());
        p.addProperty("image", src.has("image") ? src.get("image").getAsString() : "img/product.png");
        p.addProperty("name", str(src, "name"));
        p.addProperty("description", str(src, "description"));
        p.addProperty("pieces", intOf(src, "pieces", 1));
        p.addProperty("maximum_quantity", intOf(src, "maximum_quantity", 99));
        for (String a : ALLERGENS) p.addProperty(a, bool(src, a));
        p.addProperty("price", price);
        float pwo = src.has("price_without_offer") ? src.get("price_without_offer").getAsFloat() : price;
        boolean flash = activeOffer(src);
        float finalPrice = src.has("final_price") ? src.get("final_price").getAsFloat() : price;
        if (bool(src, "flash_offer") && !flash) finalPrice = pwo;
        p.addProperty("final_price", finalPrice);
        p.addProperty("price_without_offer", pwo);
        p.addProperty("offer_end", src.has("offer_end") ? src.get("offer_end").getAsLong() : 0L);
        p.addProperty("total_offer_quantity", intOf(src, "total_offer_quantity", 0));
        p.addProperty("total_offer_used", intOf(src, "total_offer_used", 0));
        p.addProperty("flash_offer", flash);
        p.addProperty("product_choice", bool(src, "product_choice"));
        for (String k : new String[]{"combinations", "combinations_attributes", "features"})
            p.add(k, src.has(k) ? src.get(k).deepCopy() : new JsonArray());
        p.addProperty("combination", 0);
        p.addProperty("quantity", 0);
        p.addProperty("id_category_default", intOf(src, "id_category_default", 0));
        p.add("ids_shop", src.get("ids_shop").deepCopy());
        return p;
    }

    private static boolean inShop(JsonObject p, int shop) {
        if (shop == 0) return true;
        for (JsonElement e : p.getAsJsonArray("ids_shop")) if (e.getAsInt() == shop) return true;
        return false;
    }

    private JsonArray flashOffers(int shop) {
        JsonArray a = new JsonArray();
        for (JsonObject p : products.values()) if (activeOffer(p) && inShop(p, shop)) a.add(productJson(p));
        return a;
    }

    private JsonArray crossSelling(int shop) {
        JsonArray a = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("cross_selling")) {
            JsonObject p = products.get(e.getAsInt());
            if (p != null && inShop(p, shop)) a.add(productJson(p));
        }
        return a;
    }

    /** Echo of the posted cart[] lines with current prices (see jobs.md R01 cart echo rule). */
    private JsonArray cartEcho(Req r) {
        JsonArray out = new JsonArray();
        for (Map<String, String> item : r.items("cart")) {
            JsonObject src = products.get(toInt(item.get("id"), -1));
            if (src == null) continue;
            int comb = toInt(item.get("combination"), 0);
            if (comb != 0 && findById(src.has("combinations") ? src.getAsJsonArray("combinations") : new JsonArray(), comb) == null) continue;
            JsonObject p = productJson(src);
            p.addProperty("combination", comb);
            p.addProperty("quantity", Math.max(0, toInt(item.get("quantity"), 1)));
            out.add(p);
        }
        return out;
    }

    private JsonObject categoryJson(JsonObject c) {
        JsonObject o = c.deepCopy();
        JsonArray subs = new JsonArray();
        if (c.has("categories")) for (JsonElement e : c.getAsJsonArray("categories")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            if (!s.has("image")) s.add("image", c.get("image"));
            if (!s.has("id_shop")) s.add("id_shop", c.get("id_shop"));
            if (!s.has("categories")) s.add("categories", new JsonArray());
            subs.add(s);
        }
        o.add("categories", subs);
        return o;
    }

    private JsonObject block(int id, String name, boolean parent, int shop) {
        JsonArray ps = new JsonArray();
        for (JsonObject p : products.values()) if (intOf(p, "id_category_default", 0) == id && inShop(p, shop)) ps.add(productJson(p));
        return obj("id", id, "name", name, "is_parent", parent, "products", ps);
    }

    private Object category(Req r, String idText) throws ApiError {
        int id = toInt(idText, -1);
        JsonObject found = null, foundSub = null;
        int foundShop = r.shop;
        for (int pass = 0; pass < 2 && found == null && foundSub == null; pass++) {
            for (JsonElement e : data.getAsJsonArray("categories")) {
                JsonObject c = e.getAsJsonObject();
                int shop = c.get("id_shop").getAsInt();
                if (pass == 0 && shop != r.shop) continue;
                if (c.get("id").getAsInt() == id) { found = c; foundShop = shop; break; }
                for (JsonElement s : c.getAsJsonArray("categories"))
                    if (s.getAsJsonObject().get("id").getAsInt() == id) { foundSub = s.getAsJsonObject(); foundShop = shop; }
                if (foundSub != null) break;
            }
        }
        JsonArray out = new JsonArray();
        if (found != null) {
            out.add(block(id, found.get("name").getAsString(), true, foundShop));
            for (JsonElement s : found.getAsJsonArray("categories")) {
                JsonObject so = s.getAsJsonObject();
                out.add(block(so.get("id").getAsInt(), so.get("name").getAsString(), false, foundShop));
            }
        } else if (foundSub != null) {
            out.add(block(id, foundSub.get("name").getAsString(), false, foundShop));
        } else {
            throw fail(409, "generic", "This category does not exist");
        }
        return ok(200, out);
    }

    private Object product(String idText) throws ApiError {
        JsonObject p = products.get(toInt(idText, -1));
        if (p == null) throw fail(409, "generic", "This product does not exist");
        return ok(200, productJson(p));
    }

    private Object search(Req r) {
        List<String> types = new ArrayList<>(), ingredients = new ArrayList<>();
        for (String t : r.list("sushi_type")) if (!fold(t).isEmpty()) types.add(fold(t));
        for (String t : r.list("ingredients")) if (!fold(t).isEmpty()) ingredients.add(fold(t));
        String description = fold(nz(r.get("description")));
        int min = toInt(r.get("min_pieces"), 1), max = toInt(r.get("max_pieces"), 100);
        JsonArray out = new JsonArray();
        for (JsonObject p : products.values()) {
            if (!inShop(p, r.shop)) continue;
            String text = fold(str(p, "name") + " " + str(p, "description"));
            int pieces = intOf(p, "pieces", 1);
            if (pieces < min || pieces > max) continue;
            if (!types.isEmpty() && !anyWord(text, types)) continue;
            if (!ingredients.isEmpty() && !anyWord(text, ingredients)) continue;
            if (!description.isEmpty()) {
                boolean all = true;
                for (String w : description.split(" ")) if (!text.contains(w)) all = false;
                if (!all) continue;
            }
            out.add(productJson(p));
        }
        return ok(200, obj("products", out, "empty", out.size() == 0));
    }

    /** True if text holds one of the terms (a plural term also matches its singular). */
    private static boolean anyWord(String text, List<String> terms) {
        for (String t : terms) {
            if (text.contains(t)) return true;
            if (t.endsWith("s") && t.length() > 3 && text.contains(t.substring(0, t.length() - 1))) return true;
        }
        return false;
    }

    private Object theMost(Req r) {
        List<JsonObject> shopProducts = new ArrayList<>();
        for (JsonObject p : products.values()) if (inShop(p, r.shop)) shopProducts.add(p);
        JsonArray reduced = new JsonArray(), selling = new JsonArray(), latest = new JsonArray();
        for (JsonObject p : shopProducts) {
            JsonObject j = productJson(p);
            if (j.get("final_price").getAsFloat() < j.get("price").getAsFloat() && reduced.size() < 6) reduced.add(j);
        }
        List<JsonObject> bySales = new ArrayList<>(shopProducts);
        bySales.removeIf(p -> !sold.containsKey(p.get("id").getAsInt()));
        bySales.sort((a, b) -> sold.get(b.get("id").getAsInt()) - sold.get(a.get("id").getAsInt()));
        for (JsonObject p : bySales) if (selling.size() < 6) selling.add(productJson(p));
        List<JsonObject> byId = new ArrayList<>(shopProducts);
        byId.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
        for (JsonObject p : byId) if (latest.size() < 6) latest.add(productJson(p));
        return ok(200, obj("reduced", reduced, "selling", selling, "latest", latest));
    }

    // ---- Orders ----

    private static float round2(double v) { return (float) (Math.round(v * 100.0) / 100.0); }

    private JsonObject carrier(String id) {
        for (JsonElement e : data.getAsJsonArray("carriers")) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** Validates an order request and prices it from the catalogue; nothing is stored. */
    private Draft buildOrder(Req r, Cust c) throws ApiError {
        int shop = r.shop;
        JsonObject state = data.getAsJsonObject(shop == 1 ? "sushicolor_state" : "sushicolor_city_state");
        if (!state.get("available").getAsBoolean()) {
            throw fail(409, "generic", state.get("cause").isJsonNull() ? "The shop is closed right now" : state.get("cause").getAsString());
        }
        String paymentType = nz(r.get("payment_type"));
        boolean knownPayment = false;
        for (String t : PAYMENT_TYPES) if (t.equals(paymentType)) knownPayment = true;
        if (!knownPayment) throw fail(409, "generic", "Unknown payment type");
        JsonArray lines;
        try { lines = JsonParser.parseString(nz(r.get("products"))).getAsJsonArray(); }
        catch (Exception e) { throw fail(409, "generic", "The cart could not be read"); }
        if (lines.size() == 0) throw fail(409, "generic", "Your cart is empty");

        Draft d = new Draft();
        JsonArray details = new JsonArray();
        double subtotal = 0;
        for (JsonElement le : lines) {
            JsonObject line = le.getAsJsonObject();
            int pid = intOf(line, "product_id", -1), qty = intOf(line, "quantity", 0), attr = intOf(line, "product_attribute_id", 0);
            JsonObject src = products.get(pid);
            if (src == null || !inShop(src, shop)) throw fail(409, "generic", "A product of your cart is no longer available");
            if (qty < 1) throw fail(409, "generic", "Wrong quantity for " + str(src, "name"));
            JsonObject prod = productJson(src);
            double unit = prod.get("final_price").getAsFloat();
            StringBuilder name = new StringBuilder(str(src, "name"));
            if (attr != 0) {
                JsonObject comb = findById(prod.getAsJsonArray("combinations"), attr);
                if (comb == null) throw fail(409, "generic", "The chosen option of " + str(src, "name") + " is no longer available");
                unit += comb.get("final_price").getAsFloat();
                List<String> names = new ArrayList<>();
                for (JsonElement v : comb.getAsJsonArray("values"))
                    for (JsonElement ga : prod.getAsJsonArray("combinations_attributes"))
                        for (JsonElement at : ga.getAsJsonObject().getAsJsonArray("attributes"))
                            if (at.getAsJsonObject().get("id").getAsInt() == v.getAsInt() && !at.getAsJsonObject().get("name").getAsString().trim().isEmpty())
                                names.add(at.getAsJsonObject().get("name").getAsString());
                if (!names.isEmpty()) name.append(" (").append(String.join(", ", names)).append(")");
            }
            name.append(checkFeatures(prod, line.has("features") && line.get("features").isJsonObject() ? line.getAsJsonObject("features") : new JsonObject()));
            double lineTotal = unit * qty;
            subtotal += lineTotal;
            // OrderDetail: "id" is the product id (repeat-order reads it back), "price" the line total
            details.add(obj("id", pid, "product_attribute_id", attr, "product_name", name.toString(), "product_quantity", qty, "price", round2(lineTotal)));
            Integer prev = d.quantities.get(pid);
            d.quantities.put(pid, (prev == null ? 0 : prev) + qty);
        }

        // vouchers: every one must be held by the customer
        d.ruleIds = new ArrayList<>();
        List<Integer> refused = new ArrayList<>();
        for (String v : r.list("voucher_ids")) {
            int id = toInt(v, -1);
            if (c == null || !c.ruleIds.contains(id) || !cartRules.containsKey(id) || d.ruleIds.contains(id)) refused.add(id);
            else d.ruleIds.add(id);
        }
        if (!refused.isEmpty()) {
            JsonObject body = errors("generic", "Some of your discounts can no longer be used");
            JsonArray ids = new JsonArray();
            for (int id : refused) ids.add(id);
            body.getAsJsonObject("errors").add("cart_rules_error", ids);
            throw new ApiError(404, body);
        }
        double discounts = 0;
        for (int id : d.ruleIds) {
            JsonObject rule = cartRules.get(id);
            float pct = rule.get("reduction_percent").getAsFloat();
            discounts += pct != 0 ? subtotal * pct / 100.0 : rule.get("reduction_amount").getAsFloat();
        }
        discounts = Math.min(discounts, subtotal);

        // carrier and address
        JsonElement address = JsonNull.INSTANCE;
        boolean pickup = true;
        double shipping = 0;
        String carrierId = nz(r.get("id_carrier"));
        if (shop == 1) {
            JsonObject car = carrier(carrierId);
            if (car == null) throw fail(409, "generic", "Choose a delivery method");
            if (carrierId.equals(HOME_CARRIER)) {
                pickup = false;
                JsonObject a = c == null ? null : findById(c.arr("addresses"), toInt(r.get("id_address"), -1));
                if (a == null) throw fail(409, "generic", "Choose a delivery address");
                address = a.deepCopy();
                if (subtotal - discounts < car.get("free_shipping_amount").getAsFloat()) shipping = car.get("price").getAsFloat();
            }
        } else {
            if (!r.has("serve_order")) throw fail(409, "generic", "Choose how to serve your order");
        }

        // payment-specific checks
        if (paymentType.equals("efectivo") && r.has("efectivo") && toFloat(r.get("efectivo"), -1) < 0) throw fail(409, "generic", "The cash amount is not valid");
        if (paymentType.equals("tarjeta")) validateCard(r, 409, false);
        if (paymentType.equals("tarjeta_clic")) {
            if (c == null || findByStringId(c.arr("credit_cards"), nz(r.get("card_token"))) == null) throw fail(409, "generic", "The saved card does not exist");
        }

        String eta = r.get("estimated_delivery_time");
        if (eta != null && !eta.matches("\\d{1,2}:\\d{2}")) throw fail(409, "generic", "The delivery time is not valid");
        d.order = obj("id", 0, "date", 0, "total", round2(Math.max(0, subtotal - discounts) + shipping), "reference", "",
                "total_discounts", round2(discounts), "total_shipping", round2(shipping), "address", address, "order_details", details,
                "estimated_delivery_time", eta, "state", 0, "state_changed", 0, "pickup_restaurant", pickup,
                "observations", nz(r.get("observations")), "id_shop", shop);
        return d;
    }

    private static JsonObject findByStringId(JsonArray arr, String id) {
        for (JsonElement e : arr) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** Checks the chosen feature values against the product; returns " [Name: a, b]" text. */
    private static String checkFeatures(JsonObject prod, JsonObject chosen) throws ApiError {
        StringBuilder sb = new StringBuilder();
        for (JsonElement fe : prod.getAsJsonArray("features")) {
            JsonObject f = fe.getAsJsonObject();
            String fname = f.get("name").getAsString();
            JsonArray picked = chosen.has(fname) && chosen.get(fname).isJsonArray() ? chosen.getAsJsonArray(fname) : new JsonArray();
            int min = intOf(f, "min", 0), max = intOf(f, "max", 0);
            if (picked.size() < min || (max > 0 && picked.size() > max))
                throw fail(409, "generic", "Choose " + (max > 0 ? min + "-" + max : "at least " + min) + " of " + fname + " for " + prod.get("name").getAsString());
            List<String> names = new ArrayList<>();
            for (JsonElement v : picked) {
                boolean known = false;
                for (JsonElement fv : f.getAsJsonArray("values")) if (fv.getAsJsonObject().get("name").getAsString().equals(v.getAsString())) known = true;
                if (!known) throw fail(409, "generic", "Unknown option " + v.getAsString() + " for " + prod.get("name").getAsString());
                names.add(v.getAsString());
            }
            if (!names.isEmpty()) sb.append(" [").append(fname).append(": ").append(String.join(", ", names)).append("]");
        }
        for (String k : chosen.keySet()) {
            boolean known = false;
            for (JsonElement fe : prod.getAsJsonArray("features")) if (fe.getAsJsonObject().get("name").getAsString().equals(k)) known = true;
            if (!known) throw fail(409, "generic", "Unknown option " + k + " for " + prod.get("name").getAsString());
        }
        return sb.toString();
    }

    /** Stores a built order: customer's orders, vouchers used, loyalty counters, sales, offer use. */
    private JsonObject placeOrder(Draft d, Cust c) {
        JsonObject o = d.order.deepCopy();
        int now = (int) (System.currentTimeMillis() / 1000L);
        o.addProperty("id", nextOrderId++);
        o.addProperty("date", now);
        o.addProperty("state_changed", now);
        o.addProperty("reference", randomString(9, "ABCDEFGHIJKLMNOPQRSTUVWXYZ"));
        for (Map.Entry<Integer, Integer> q : d.quantities.entrySet()) {
            Integer s = sold.get(q.getKey());
            sold.put(q.getKey(), (s == null ? 0 : s) + q.getValue());
            JsonObject src = products.get(q.getKey());
            if (src != null && activeOffer(src)) src.addProperty("total_offer_used", intOf(src, "total_offer_used", 0) + q.getValue());
        }
        if (c != null) {
            c.arr("orders").add(o);
            c.ruleIds.removeAll(d.ruleIds);
            JsonObject g = c.json.getAsJsonObject("current_group");
            g.addProperty("orders", g.get("orders").getAsInt() + 1);
            g.addProperty("euros", round2(g.get("euros").getAsFloat() + o.get("total").getAsFloat()));
        }
        return o;
    }

    private JsonObject orderPlacedBody(Cust c, String token, int shop) {
        return obj("flash_offers", flashOffers(0), "cross_selling", crossSelling(0), "customer", customerJson(c, token), "id_shop", shop);
    }

    private Object createOrder(Req r) throws ApiError {
        Cust c = current(r);
        if (!r.token.isEmpty() && c == null) throw fail(409, "generic", "Your session has expired, sign in again");
        String type = nz(r.get("payment_type"));
        if (type.equals("tarjeta") || type.equals("tarjeta_clic")) throw fail(409, "generic", "Card payments go through get-stripe-token");
        Draft d = buildOrder(r, c);
        if (type.equals("paypal")) {
            String pid = nz(r.get("payment_id"));
            Integer owner = paypalTokens.get(pid);
            if (owner == null || owner != (c == null ? 0 : c.id())) throw fail(409, "generic", "The PayPal payment was not found");
            if (!paypalPaid.remove(pid)) throw fail(409, "generic", "The PayPal payment was not completed");
            paypalTokens.remove(pid);
        }
        JsonObject placed = placeOrder(d, c);
        JsonObject body = orderPlacedBody(c, r.token, r.shop);
        body.add("order", placed.deepCopy());
        return ok(201, body);
    }

    private Object paypalToken(Req r) throws ApiError {
        Cust c = current(r);
        if (!r.token.isEmpty() && c == null) throw fail(409, "generic", "Your session has expired, sign in again");
        if (!nz(r.get("payment_type")).equals("paypal")) throw fail(409, "generic", "The payment type must be paypal");
        buildOrder(r, c);
        // The "EC-" token is random and is recorded only in paypalTokens; PayPal never sees it, so
        // PayPal's checkout cannot open it, unlike a token that PayPal issues. Here it counts as
        // paid only once markPayPalPaid is called with it.
        String token = "EC-" + randomString(17, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
        paypalTokens.put(token, c == null ? 0 : c.id());
        return token;
    }

    private Object stripeToken(Req r) throws ApiError {
        Cust c = current(r);
        if (!r.token.isEmpty() && c == null) throw fail(409, "generic", "Your session has expired, sign in again");
        String type = nz(r.get("payment_type"));
        if (!type.equals("tarjeta") && !type.equals("tarjeta_clic")) throw fail(409, "generic", "The payment type must be a card");
        String token = nz(r.get("token")).trim();
        if (token.isEmpty()) throw fail(409, "generic", "Missing payment token");
        StripePayment existing = stripePayments.get(token);
        if (existing != null && (existing.paid || existing.placedOrder != null)) throw fail(409, "generic", "This payment was already made");
        StripePayment p = new StripePayment();
        p.draft = buildOrder(r, c);
        p.customerId = c == null ? 0 : c.id();
        // The client secret is built from two random strings in the shape of a Stripe
        // PaymentIntent secret, but Stripe never created it. The Stripe SDK cannot confirm a
        // payment with it, unlike a secret that Stripe issues; here the payment is settled only by
        // markStripePaid.
        p.secret = "pi_" + randomString(24, null) + "_secret_" + randomString(24, null);
        stripePayments.put(token, p);
        return ok(200, obj("secret", p.secret));
    }

    private Object checkStripe(Req r) throws ApiError {
        StripePayment p = stripePayments.get(nz(r.query.get("token")));
        if (p == null) throw fail(409, "generic", "The card payment was not found");
        Cust owner = null;
        for (Cust x : customers) if (x.id() == p.customerId) owner = x;
        if (!p.paid) {
            return ok(202, obj("status", "pending", "paid", false));
        }
        if (p.placedOrder == null) {
            if (owner != null) p.draft.ruleIds.retainAll(owner.ruleIds);
            p.placedOrder = placeOrder(p.draft, owner);
        }
        String token = owner != null && sessions.get(r.token) == owner ? r.token : "";
        JsonObject body = orderPlacedBody(owner, token, p.placedOrder.get("id_shop").getAsInt());
        body.add("order", p.placedOrder.deepCopy());
        return ok(201, body);
    }

    private JsonObject ownOrder(Req r, String idText) throws ApiError {
        Cust c = requireCustomer(r);
        JsonObject o = findById(c.arr("orders"), toInt(idText, -1));
        if (o == null) throw fail(409, "generic", "This order does not exist");
        return o;
    }

    private Object orderDetail(Req r, String idText) throws ApiError { return ok(200, ownOrder(r, idText).deepCopy()); }

    private Object repeatOrder(Req r, String idText) throws ApiError {
        JsonObject order = ownOrder(r, idText);
        int shop = order.get("id_shop").getAsInt();
        JsonArray ps = new JsonArray();
        for (JsonElement de : order.getAsJsonArray("order_details")) {
            JsonObject det = de.getAsJsonObject();
            JsonObject src = products.get(det.get("id").getAsInt());
            if (src == null || !inShop(src, shop)) continue;
            JsonObject p = productJson(src);
            int attr = intOf(det, "product_attribute_id", 0);
            if (attr != 0 && findById(p.getAsJsonArray("combinations"), attr) == null) continue;
            p.addProperty("combination", attr);
            p.addProperty("quantity", det.get("product_quantity").getAsInt());
            ps.add(p);
        }
        if (ps.size() == 0) throw fail(409, "generic", "None of the products of this order is available now");
        JsonElement a = order.get("address");
        return ok(200, obj("products", ps, "id_shop", shop, "address_id", a != null && a.isJsonObject() ? a.getAsJsonObject().get("id").getAsInt() : 0));
    }

    // ---- Small helpers ----

    private String randomString(int len, String alphabet) {
        String abc = alphabet != null ? alphabet : "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
        return sb.toString();
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static int toInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) {
            try { return (int) Float.parseFloat(s.trim()); } catch (Exception e2) { return def; }
        }
    }

    private static float toFloat(String s, float def) {
        try { return Float.parseFloat(s.trim().replace(',', '.')); } catch (Exception e) { return def; }
    }

    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    private static boolean bool(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); }

    private static int intOf(JsonObject o, String k, int def) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : def; } catch (Exception e) { return def; }
    }
}
