// Stand-in for the app's REST backend (and for Google's distance-matrix call and Stripe's checkout):
// not the real service. A small in-memory server (JDK HttpServer + org.json) seeded from /seed.json
// that computes every answer from its data and the request.
// Stripe is a billing service: paymentApproved() answers unpaid; a test subclass may approve.
package au.com.pelnovex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Answers the app's REST routes, the distance-matrix query and a checkout page from one JSON tree
 * held in memory, so nothing outlives the process. Each request is parsed into a Req and matched
 * in route(). The match runs while holding the lock on db, right after refresh() has moved booking
 * statuses on to the shifted clock. Free times come from Slots for each staff member, and coupons
 * and fees are priced from the shop's own data. Every card charge and checkout is settled by
 * paymentApproved(), which a subclass must override before any payment can succeed.
 */
public class StubBackend {
    private static final DateTimeFormatter UTC_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SHOP_TIME = DateTimeFormatter.ofPattern("HH:mmZ", Locale.US);
    private static final String[] USER_ARRAYS = {"users", "reservations", "purchases", "cards", "payments", "sessions", "trackers"};

    /** The whole in-memory state (seed plus everything the app sent). Handlers synchronize on it. */
    public final JSONObject db;
    /** Added to the wall clock by now(); advanceClock moves it. */
    protected volatile long offsetMillis;
    private HttpServer server;
    private ExecutorService pool;
    private String baseUrl;

    public StubBackend() {
        try (InputStream in = StubBackend.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IllegalStateException("/seed.json is not on the class path");
            db = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String key : USER_ARRAYS) if (!db.has(key)) db.put(key, new JSONArray());
            for (String key : new String[]{"tokens", "counters"}) if (!db.has(key)) db.put(key, new JSONObject());
            JSONArray shops = db.getJSONArray("shops");
            for (int i = 0; i < shops.length(); i++) updateSatisfaction(shops.getJSONObject(i));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load /seed.json", e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        System.out.println(new StubBackend().start(port));
        Thread.currentThread().join();
    }

    public synchronized String start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
        pool = null;
    }

    /** The server's clock in millis. */
    protected long now() {
        return System.currentTimeMillis() + offsetMillis;
    }

    public void advanceClock(long minutes) {
        offsetMillis += minutes * Slots.MINUTE;
        synchronized (db) {
            refresh();
        }
    }

    /** The state with booking statuses brought up to the clock. */
    public JSONObject db() {
        synchronized (db) {
            refresh();
            return db;
        }
    }

    /** Billing decision for a checkout session or a card payment: the stand-in answers unpaid. */
    protected boolean paymentApproved(JSONObject purchase) {
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // HTTP plumbing

    private static final class HttpError extends RuntimeException {
        final int code;
        final JSONObject body;

        HttpError(int code, Object msg) {
            super(String.valueOf(msg));
            this.code = code;
            this.body = new JSONObject();
            try {
                body.put("status", "error").put("msg", msg);
            } catch (JSONException ignored) {
            }
        }
    }

    private static HttpError err(int code, Object msg) {
        return new HttpError(code, msg);
    }

    private static final class Req {
        String method, host, auth;
        String[] seg;
        Map<String, List<String>> query = new LinkedHashMap<>();
        JSONObject body = new JSONObject();
        List<String> args = new ArrayList<>();
        boolean pathMatched;

        String q(String key) {
            List<String> v = query.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        /** Method and path pattern ("api/shops/*"); "*" segments are captured into args. */
        boolean is(String m, String pattern) {
            String[] p = pattern.split("/");
            if (p.length != seg.length) return false;
            List<String> captured = new ArrayList<>();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) captured.add(seg[i]);
                else if (!p[i].equals(seg[i])) return false;
            }
            pathMatched = true;
            if (!method.equals(m)) return false;
            args = captured;
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase(Locale.US);
            r.host = ex.getRequestHeaders().getFirst("Host");
            r.auth = ex.getRequestHeaders().getFirst("Authorization");
            String path = ex.getRequestURI().getRawPath();
            String[] raw = path.replaceAll("^/+|/+$", "").split("/");
            r.seg = new String[raw.length];
            for (int i = 0; i < raw.length; i++) r.seg[i] = URLDecoder.decode(raw[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    r.query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
                }
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) r.body = new JSONObject(text);
            if (r.seg.length > 1 && r.seg[0].equals("images") && r.method.equals("GET")) {
                send(ex, 200, "image/png", png(path));
                return;
            }
            if (r.is("GET", "checkout/*")) {
                String html;
                synchronized (db) {
                    html = checkoutPage(r);
                }
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject out;
            synchronized (db) {
                refresh();
                out = route(r);
            }
            send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (HttpError e) {
            send(ex, e.code, "application/json; charset=utf-8", e.body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            String body = "{\"msg\":" + JSONObject.quote("Server error: " + e) + "}";
            send(ex, 500, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private JSONObject route(Req r) throws JSONException {
        if (r.is("POST", "api/authenticate")) return authenticate(r);
        if (r.is("POST", "api/authenticate-with-facebook")) return facebook(r);
        if (r.is("POST", "api/users")) return signUp(r);
        if (r.is("POST", "api/users/token")) return forgotPassword(r);
        if (r.is("GET", "api/me")) return me(r);
        if (r.is("GET", "api/shops/search")) return search(r);
        if (r.is("POST", "api/shops/fav/*") || r.is("DELETE", "api/shops/fav/*")) return fav(r);
        if (r.is("GET", "api/shops/*")) return shopDetails(r);
        if (r.is("GET", "api/shops/*/seats/times")) return times(r, null, null);
        if (r.is("GET", "api/shops/*/seats/times/*/*")) return times(r, r.arg(1), r.arg(2));
        if (r.is("POST", "api/shops/*/verify_coupon")) return verifyCoupon(r);
        if (r.is("POST", "api/reservations/is_first_reservation")) return isFirstReservation(r);
        if (r.is("POST", "api/shops/*/reservations")) return reserve(r);
        if (r.is("GET", "api/reservations")) return reservations(r);
        if (r.is("GET", "api/shops/*/reservations/*")) return wrap("reservation", resOut(ownReservation(r)));
        if (r.is("PUT", "api/shops/*/reservations/*/accept_late_time")) return acceptLateTime(r);
        if (r.is("DELETE", "api/shops/*/reservations/*")) return cancel(r);
        if (r.is("POST", "api/shops/*/reservations/*/satisfaction")) return satisfaction(r);
        if (r.is("GET", "api/stripe")) return cards(r);
        if (r.is("POST", "api/stripe")) return addCard(r);
        if (r.is("DELETE", "api/stripe/*")) return deleteCard(r);
        if (r.is("POST", "api/stripe/*/session")) return checkoutSession(r);
        if (r.is("POST", "api/purchases/*/payments")) return pay(r);
        if (r.is("POST", "api/notifications/tracker/*")) return tracker(r);
        if (r.is("GET", "maps/api/distancematrix/json")) return distanceMatrix(r);
        throw r.pathMatched ? err(405, "Method " + r.method + " is not allowed here") : err(404, "Not found");
    }

    // ---------------------------------------------------------------------------------------
    // Data helpers

    private static JSONObject wrap(String key, Object value) throws JSONException {
        return new JSONObject().put(key, value);
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    private static String utcDateTime(long ms) {
        return UTC_DATE_TIME.format(Instant.ofEpochMilli(ms));
    }

    /** A time of day in the shop's own offset at that moment, e.g. "12:00+1100". */
    private static String shopTime(JSONObject shop, long ms) {
        return SHOP_TIME.format(Instant.ofEpochMilli(ms).atZone(Slots.zone(shop)));
    }

    private JSONArray arr(String key) throws JSONException {
        return db.getJSONArray(key);
    }

    private static JSONObject find(JSONArray a, String key, long value) {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optLong(key, Long.MIN_VALUE) == value) return o;
        }
        return null;
    }

    private int nextId(String kind) throws JSONException {
        JSONObject counters = db.getJSONObject("counters");
        int max = 0;
        JSONArray a = db.optJSONArray(kind);
        for (int i = 0; a != null && i < a.length(); i++) max = Math.max(max, a.getJSONObject(i).optInt("id"));
        int id = Math.max(counters.optInt(kind, 0), max) + 1;
        counters.put(kind, id);
        return id;
    }

    private static int intArg(String s, String what) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw err(404, what + " not found");
        }
    }

    private JSONObject shop(int id) throws JSONException {
        JSONObject s = find(arr("shops"), "id", id);
        if (s == null) throw err(404, "Shop not found");
        return s;
    }

    private static JSONObject service(JSONObject shop, int id) throws JSONException {
        JSONObject prices = shop.optJSONObject("prices");
        for (var it = prices == null ? null : prices.keys(); it != null && it.hasNext(); ) {
            JSONObject s = find(prices.getJSONArray(it.next()), "id", id);
            if (s != null) return s;
        }
        return null;
    }

    private static List<JSONObject> services(JSONObject shop) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONObject prices = shop.optJSONObject("prices");
        for (var it = prices == null ? null : prices.keys(); it != null && it.hasNext(); ) {
            JSONArray a = prices.getJSONArray(it.next());
            for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        }
        return out;
    }

    /** The user of the bearer token, or null. */
    private JSONObject optUser(Req r) throws JSONException {
        if (r.auth == null) return null;
        String token = r.auth.trim();
        if (token.toLowerCase(Locale.US).startsWith("bearer")) token = token.substring(6).trim();
        if (token.isEmpty() || !db.getJSONObject("tokens").has(token)) return null;
        return find(arr("users"), "id", db.getJSONObject("tokens").getInt(token));
    }

    private JSONObject user(Req r) throws JSONException {
        JSONObject u = optUser(r);
        if (u == null) throw err(401, "Unauthenticated. Please log in.");
        return u;
    }

    private String issueToken(JSONObject user, Req r) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        db.getJSONObject("tokens").put(token, user.getInt("id"));
        if (!r.body.optString("device_token").isEmpty()) user.put("device_token", r.body.optString("device_token"));
        if (!r.body.optString("device_type").isEmpty()) user.put("device_type", r.body.optString("device_type"));
        return token;
    }

    private JSONObject userByEmail(String email) throws JSONException {
        JSONArray users = arr("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).optString("email").equalsIgnoreCase(email.trim())) return users.getJSONObject(i);
        }
        return null;
    }

    private JSONObject userOut(JSONObject u) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "first_name", "last_name", "email", "phone", "timezone", "fbid", "user_type"}) o.put(k, u.opt(k));
        o.put("full_name", (u.optString("first_name") + " " + u.optString("last_name")).trim());
        return o;
    }

    // ---------------------------------------------------------------------------------------
    // Authentication and account

    private JSONObject authenticate(Req r) throws JSONException {
        JSONObject u = userByEmail(r.body.optString("email"));
        if (u == null || u.optString("password").isEmpty() || !u.optString("password").equals(r.body.optString("password"))) {
            throw err(401, "These credentials do not match our records.");
        }
        return new JSONObject().put("token", issueToken(u, r));
    }

    private JSONObject facebook(Req r) throws JSONException {
        String fbid = r.body.optString("fbid"), email = r.body.optString("email").trim();
        if (fbid.isEmpty()) throw err(422, "The fbid field is required.");
        JSONArray users = arr("users");
        JSONObject u = null;
        for (int i = 0; i < users.length() && u == null; i++) if (fbid.equals(users.getJSONObject(i).optString("fbid"))) u = users.getJSONObject(i);
        if (u == null && !email.isEmpty()) u = userByEmail(email);
        if (u == null) {
            if (!email.contains("@")) throw err(422, "The email field is required.");
            u = new JSONObject().put("id", nextId("users")).put("email", email).put("password", "")
                    .put("first_name", r.body.optString("first_name")).put("last_name", r.body.optString("last_name"))
                    .put("user_type", "user").put("phone", r.body.optString("phone")).put("timezone", r.body.optString("timezone"))
                    .put("favs", new JSONArray()).put("created_at", utcDateTime(now()));
            users.put(u);
        }
        u.put("fbid", fbid);
        if (!r.body.optString("phone").isEmpty()) u.put("phone", r.body.optString("phone"));
        return new JSONObject().put("token", issueToken(u, r));
    }

    private JSONObject signUp(Req r) throws JSONException {
        JSONObject b = r.body;
        List<String> problems = new ArrayList<>();
        if (b.optString("first_name").trim().isEmpty()) problems.add("The first name field is required.");
        if (b.optString("last_name").trim().isEmpty()) problems.add("The last name field is required.");
        String email = b.optString("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) problems.add("The email must be a valid email address.");
        else if (userByEmail(email) != null) problems.add("The email has already been taken.");
        if (b.optString("password").length() < 6) problems.add("The password must be at least 6 characters.");
        if (!b.optString("phone").matches("\\+[0-9]{8,15}")) problems.add("The phone must be a valid international number.");
        if (!problems.isEmpty()) throw err(422, String.join("\n", problems));
        JSONObject u = new JSONObject().put("id", nextId("users")).put("email", email).put("password", b.optString("password"))
                .put("first_name", b.optString("first_name").trim()).put("last_name", b.optString("last_name").trim())
                .put("user_type", b.optString("user_type", "user")).put("phone", b.optString("phone"))
                .put("timezone", b.optString("timezone")).put("favs", new JSONArray()).put("created_at", utcDateTime(now()));
        arr("users").put(u);
        return new JSONObject().put("token", issueToken(u, r));
    }

    private JSONObject forgotPassword(Req r) throws JSONException {
        JSONObject u = userByEmail(r.body.optString("email"));
        if (u == null) throw err(404, "We can't find a user with that e-mail address.");
        u.put("reset_token", UUID.randomUUID().toString()).put("reset_requested_at", utcDateTime(now()));
        return new JSONObject().put("status", "success").put("msg", "We have e-mailed your password reset link!");
    }

    private JSONObject me(Req r) throws JSONException {
        JSONObject u = user(r);
        JSONObject o = userOut(u);
        JSONArray progresses = new JSONArray();
        JSONArray programs = db.optJSONArray("programs");
        for (int i = 0; programs != null && i < programs.length(); i++) progresses.put(loyaltyProgress(u, programs.getJSONObject(i)));
        o.put("loyalty_progresses", progresses);
        return wrap("user", o);
    }

    /** Shop ids a loyalty program covers: its shop, or every shop of the organisation when shop_id is 0. */
    private List<Integer> programShops(JSONObject program) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        JSONArray shops = arr("shops");
        for (int i = 0; i < shops.length(); i++) {
            JSONObject s = shops.getJSONObject(i);
            if (program.optInt("shop_id") > 0 ? s.getInt("id") == program.optInt("shop_id")
                    : s.optInt("organization_id") == db.getJSONObject("organization").getInt("id")) ids.add(s.getInt("id"));
        }
        return ids;
    }

    private JSONObject loyaltyProgress(JSONObject u, JSONObject program) throws JSONException {
        List<Integer> shopIds = programShops(program);
        int visits = 0;
        JSONArray res = arr("reservations");
        for (int i = 0; i < res.length(); i++) {
            JSONObject r = res.getJSONObject(i);
            if (r.getInt("user_id") == u.getInt("id") && shopIds.contains(r.getInt("shop_id")) && "finish".equals(r.optString("status"))) visits++;
        }
        boolean eligible = visits >= program.optInt("visits_required", 1);
        JSONObject coupon = null;
        if (eligible) {
            String code = "LOYAL" + program.getInt("id") + "U" + u.getInt("id");
            coupon = couponByCode(code);
            if (coupon == null) {
                JSONObject reward = program.optJSONObject("reward") == null ? new JSONObject() : program.getJSONObject("reward");
                coupon = copy(reward).put("id", nextId("coupons")).put("code", code).put("name", program.optString("name"))
                        .put("user_id", u.getInt("id")).put("program_id", program.getInt("id"))
                        .put("shop_ids", new JSONArray(shopIds)).put("expires_at", "2099-12-31 23:59:59");
                arr("coupons").put(coupon);
            }
        }
        JSONObject p = copy(program);
        JSONArray orgShops = new JSONArray();
        for (int id : programShops(new JSONObject().put("shop_id", 0))) orgShops.put(new JSONObject().put("shop_id", id));
        p.put("organization", copy(db.getJSONObject("organization")).put("shops", orgShops));
        if (program.optInt("shop_id") > 0) p.put("shop", shopItem(shop(program.getInt("shop_id")), u, Double.NaN));
        return new JSONObject().put("program", p).put("is_award_eligible", eligible ? 1 : 0)
                .put("is_award_taken", coupon != null && couponTaken(coupon, u) ? 1 : 0)
                .put("discount_code", coupon == null ? "" : coupon.getString("code"));
    }

    // ---------------------------------------------------------------------------------------
    // Shops

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double number(String s, String name) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NullPointerException | NumberFormatException e) {
            throw err(422, "The " + name + " field must be a number.");
        }
    }

    private static int positive(String s, int dflt) {
        try {
            return s == null ? dflt : Math.max(1, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private JSONObject search(Req r) throws JSONException {
        double lat = number(r.q("lat"), "lat"), lng = number(r.q("lng"), "lng");
        int org = r.q("organization_id") == null ? db.getJSONObject("organization").getInt("id") : (int) number(r.q("organization_id"), "organization_id");
        String q = r.q("q") == null ? "" : r.q("q").trim().toLowerCase(Locale.US);
        int page = positive(r.q("page"), 1), perPage = Math.min(100, positive(r.q("per_page"), 10));
        double reach = db.getJSONObject("organization").optDouble("search_radius_miles", 50);
        JSONObject u = optUser(r);
        List<JSONObject> found = new ArrayList<>();
        JSONArray shops = arr("shops");
        for (int i = 0; i < shops.length(); i++) {
            JSONObject s = shops.getJSONObject(i);
            double d = miles(lat, lng, s.getDouble("lat"), s.getDouble("lng"));
            boolean text = q.isEmpty() || s.optString("name").toLowerCase(Locale.US).contains(q) || s.optString("suburb").toLowerCase(Locale.US).contains(q);
            if (s.optInt("organization_id") == org && d <= reach && text) found.add(shopItem(s, u, d));
        }
        found.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) data.put(found.get(i));
        return wrap("shops", new JSONObject().put("total", found.size()).put("per_page", perPage).put("current_page", page)
                .put("last_page", Math.max(1, (found.size() + perPage - 1) / perPage)).put("data", data));
    }

    private static boolean isFav(JSONObject shop, JSONObject u) {
        JSONArray favs = u == null ? null : u.optJSONArray("favs");
        for (int i = 0; favs != null && i < favs.length(); i++) if (favs.optInt(i) == shop.optInt("id")) return true;
        return false;
    }

    /** Wait time in minutes until the first free slot now (any staff, the shortest service), −1 none left today, −2 closed now. */
    private Object[] waitTime(JSONObject shop) throws JSONException {
        long now = now();
        LocalDate today = Slots.day(shop, now);
        long[] h = Slots.hours(shop, today);
        if (h == null || now < h[0] || now >= h[1]) return new Object[]{-2, Slots.nextOpening(shop, now)};
        int shortest = Integer.MAX_VALUE;
        for (JSONObject s : services(shop)) shortest = Math.min(shortest, s.optInt("duration", 30));
        Long first = null;
        JSONArray barbers = shop.optJSONArray("barbers");
        for (int i = 0; barbers != null && i < barbers.length(); i++) {
            List<Long> t = Slots.free(arr("reservations"), shop, barbers.getJSONObject(i), today, now, shortest, null);
            if (!t.isEmpty() && (first == null || t.get(0) < first)) first = t.get(0);
        }
        return new Object[]{first == null ? -1 : (int) ((first - now) / Slots.MINUTE), ""};
    }

    private JSONObject shopItem(JSONObject s, JSONObject u, double distance) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "name", "satisfaction", "centre_name", "unit", "street_no", "street_name", "suburb", "state",
                "postcode", "price_range", "background_image", "is_split_shop", "lat", "lng", "queue_type", "timezone", "currency", "discount"}) {
            o.put(k, s.opt(k));
        }
        if (!Double.isNaN(distance)) o.put("distance", Math.round(distance * 1000) / 1000.0);
        Object[] w = waitTime(s);
        return o.put("wait_time", w[0]).put("opens", w[1]).put("is_fav", isFav(s, u) ? 1 : 0);
    }

    private JSONObject shopDetails(Req r) throws JSONException {
        JSONObject s = shop(intArg(r.arg(0), "Shop"));
        JSONObject d = copy(s);
        d.remove("satisfaction_ratings");
        StringBuilder keys = new StringBuilder();
        for (var it = s.getJSONObject("prices").keys(); it.hasNext(); ) keys.append(keys.length() > 0 ? "," : "").append(it.next());
        Object[] w = waitTime(s);
        d.put("services", keys.toString()).put("wait_time", w[0]).put("opens", w[1]).put("is_fav", isFav(s, optUser(r)) ? 1 : 0);
        return new JSONObject().put("status", "success").put("shop_details", d);
    }

    private JSONObject fav(Req r) throws JSONException {
        JSONObject u = user(r);
        JSONObject s = shop(intArg(r.arg(0), "Shop"));
        JSONArray favs = new JSONArray(), old = u.optJSONArray("favs");
        for (int i = 0; old != null && i < old.length(); i++) if (old.optInt(i) != s.getInt("id")) favs.put(old.optInt(i));
        if (r.method.equals("POST")) favs.put(s.getInt("id"));
        u.put("favs", favs);
        return new JSONObject().put("status", "success").put("is_fav", r.method.equals("POST") ? 1 : 0);
    }

    // ---------------------------------------------------------------------------------------
    // Booking flow

    /** Service ids of "services[]" values such as "4,9" (repeated keys also accepted). */
    private static List<Integer> serviceIds(Req r) {
        List<Integer> ids = new ArrayList<>();
        for (String key : new String[]{"services[]", "services"}) {
            for (String v : r.query.getOrDefault(key, List.of())) {
                for (String part : v.split(",")) {
                    try {
                        if (!part.trim().isEmpty() && !ids.contains(Integer.parseInt(part.trim()))) ids.add(Integer.parseInt(part.trim()));
                    } catch (NumberFormatException e) {
                        throw err(422, "Invalid service id " + part);
                    }
                }
            }
        }
        return ids;
    }

    private JSONObject times(Req r, String time, String date) throws JSONException {
        JSONObject shop = shop(intArg(r.arg(0), "Shop"));
        List<Integer> ids = serviceIds(r);
        if (ids.isEmpty()) throw err(422, "Please select at least one service");
        int minutes = 0;
        for (int id : ids) {
            JSONObject s = service(shop, id);
            if (s == null) throw err(422, "Service " + id + " is not offered by this shop");
            minutes += s.optInt("duration", 30);
        }
        long now = now(), from = now;
        if (date != null) {
            try {
                from = Math.max(now, LocalDateTime.parse(date + "T" + time).atZone(Slots.zone(shop)).toInstant().toEpochMilli());
            } catch (RuntimeException e) {
                throw err(422, "Expected /seats/times/HH:mm/yyyy-MM-dd");
            }
        }
        LocalDate day = date != null ? LocalDate.parse(date) : Slots.day(shop, now);
        boolean closed = Slots.hours(shop, day) == null;
        boolean split = shop.optInt("is_split_shop") == 1;
        JSONObject barbersOut = new JSONObject();
        JSONObject all = new JSONObject();
        java.util.TreeSet<Long> union = new java.util.TreeSet<>();
        boolean working = false;
        double ratings = 0;
        JSONArray barbers = shop.optJSONArray("barbers");
        for (int i = 0; barbers != null && i < barbers.length(); i++) {
            JSONObject b = barbers.getJSONObject(i);
            JSONObject e = new JSONObject().put("user", b.opt("user")).put("rating", b.opt("rating")).put("is_fixed", b.optInt("is_fixed", 1));
            List<Long> free = Slots.free(arr("reservations"), shop, b, day, from, minutes, null);
            int wait = closed ? -2 : Slots.off(b, day) ? -3 : free.isEmpty() ? -1 : (int) ((free.get(0) - now) / Slots.MINUTE);
            working |= !Slots.off(b, day);
            ratings += b.optDouble("rating", 0);
            union.addAll(free);
            e.put("available_times", localTimes(shop, free)).put("waittime", wait);
            if (split && free.isEmpty()) e.put("message", wait == -2 ? noTimes(day, true) : wait == -3
                    ? b.getJSONObject("user").optString("full_name") + " is not working on " + Slots.dayName(day) + ". Please choose another day."
                    : noTimes(day, false));
            barbersOut.put(String.valueOf(b.getInt("id")), e);
        }
        int allWait = closed ? -2 : !working ? -3 : union.isEmpty() ? -1 : (int) ((union.first() - now) / Slots.MINUTE);
        all.put("available_times", localTimes(shop, new ArrayList<>(union))).put("waittime", allWait)
                .put("rating", barbers == null || barbers.length() == 0 ? 0 : ratings / barbers.length());
        barbersOut.put("all", all);
        String message = split && union.isEmpty() ? noTimes(day, closed) : "";
        return new JSONObject().put("status", "success").put("message", message).put("barbers", barbersOut);
    }

    private static String noTimes(LocalDate day, boolean closed) {
        return closed ? "The shop is closed on " + Slots.dayName(day) + ". Please choose another day."
                : "No times are left on this day for the selected services. Please choose another day.";
    }

    private static JSONArray localTimes(JSONObject shop, List<Long> times) {
        JSONArray a = new JSONArray();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US).withZone(Slots.zone(shop));
        for (long t : times) a.put(f.format(Instant.ofEpochMilli(t)));
        return a;
    }

    private JSONObject couponByCode(String code) throws JSONException {
        JSONArray coupons = arr("coupons");
        for (int i = 0; i < coupons.length(); i++) if (coupons.getJSONObject(i).optString("code").equalsIgnoreCase(code.trim())) return coupons.getJSONObject(i);
        return null;
    }

    private boolean couponTaken(JSONObject coupon, JSONObject u) throws JSONException {
        JSONArray res = arr("reservations");
        for (int i = 0; i < res.length(); i++) {
            JSONObject r = res.getJSONObject(i);
            if (r.getInt("user_id") == u.getInt("id") && r.optInt("discount_id") == coupon.getInt("id") && !"cancelled".equals(r.optString("status"))) return true;
        }
        return false;
    }

    private static boolean contains(JSONArray a, Object v) {
        for (int i = 0; a != null && i < a.length(); i++) if (String.valueOf(a.opt(i)).equalsIgnoreCase(String.valueOf(v))) return true;
        return false;
    }

    /** Checks the coupon at that time for that shop and user (422 with the reason otherwise). */
    private void checkCoupon(JSONObject c, JSONObject shop, JSONObject u, long at) throws JSONException {
        if (c == null || (c.has("user_id") && (u == null || c.getInt("user_id") != u.getInt("id")))) throw err(422, "Invalid promo code.");
        String time = utcDateTime(at);
        if (!c.optString("expires_at").isEmpty() && time.compareTo(c.optString("expires_at")) > 0) throw err(422, "This promo code has expired.");
        if (!c.optString("starts_at").isEmpty() && time.compareTo(c.optString("starts_at")) < 0) throw err(422, "This promo code is not valid yet.");
        if (c.optJSONArray("shop_ids") != null && c.getJSONArray("shop_ids").length() > 0 && !contains(c.getJSONArray("shop_ids"), shop.getInt("id"))) {
            throw err(422, "This promo code is not valid at " + shop.optString("name") + ".");
        }
        if (c.optJSONArray("days") != null && c.getJSONArray("days").length() > 0 && !contains(c.getJSONArray("days"), Slots.dayName(Slots.day(shop, at)))) {
            List<String> days = new ArrayList<>();
            for (int i = 0; i < c.getJSONArray("days").length(); i++) days.add(c.getJSONArray("days").optString(i));
            throw err(422, "This promo code is only valid on " + String.join(", ", days) + ".");
        }
        if (c.has("program_id") && u != null && couponTaken(c, u)) throw err(422, "This reward has already been used.");
    }

    /** {serviceId: {discounted_price, cost, name}} of the coupon's services in this shop. */
    private static JSONObject couponServices(JSONObject c, JSONObject shop) throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray only = c.optJSONArray("services");
        for (JSONObject s : services(shop)) {
            if (only != null && only.length() > 0 && !contains(only, s.getInt("id"))) continue;
            double cost = s.getDouble("cost"), v = c.optDouble("discount", 0);
            double price = "amount".equals(c.optString("discount_type")) ? Math.max(0, cost - v) : cost * (1 - Math.min(100, v) / 100.0);
            out.put(String.valueOf(s.getInt("id")), new JSONObject().put("discounted_price", round2(price)).put("cost", cost).put("name", s.optString("name")));
        }
        return out;
    }

    /** Discount over lines [{id, qty}] in order, max_service_usage units shared; ids that got a discount go to "discounted". */
    private static double discountOf(JSONObject c, JSONObject shop, JSONArray lines, Set<Integer> discounted) throws JSONException {
        JSONObject eligible = couponServices(c, shop);
        int left = c.optInt("max_service_usage", 0);
        double total = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject e = eligible.optJSONObject(String.valueOf(line.optInt("id")));
            if (e == null) continue;
            for (int j = 0; j < line.optInt("qty") && left > 0; j++, left--) {
                total += e.getDouble("cost") - e.getDouble("discounted_price");
                discounted.add(line.optInt("id"));
            }
        }
        return round2(total);
    }

    /** The booking fee as QueueActivity shows it: fixed per counted unit, or a fraction of the subtotal. */
    private static double fee(JSONObject shop, JSONArray lines, Set<Integer> discounted, boolean feeFree, double subtotal) throws JSONException {
        JSONObject st = shop.getJSONObject("settings");
        double fee = st.optDouble("booking_fee", 0);
        if (fee <= 0 || st.optInt("charges_fee_from_client") != 1) return 0;
        if ("percentage".equals(st.optString("booking_fee_type"))) return round2(subtotal * fee);
        if (!"fixed".equals(st.optString("booking_fee_type"))) return 0;
        int units = 0;
        boolean plain = false;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject s = service(shop, line.optInt("id"));
            if (s == null || line.optInt("qty") <= 0 || discounted.contains(line.optInt("id")) || feeFree) continue;
            if (s.optInt("for_family") == 1) units += line.optInt("qty");
            else plain = true;
        }
        return round2(fee * (units + (plain ? 1 : 0)));
    }

    private static long parseUtc(String s, String name) {
        try {
            String t = s.trim();
            if (t.length() == 16) t += ":00";
            return LocalDateTime.parse(t.replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException e) {
            throw err(422, "The " + name + " must be a UTC date-time yyyy-MM-dd HH:mm.");
        }
    }

    private JSONObject verifyCoupon(Req r) throws JSONException {
        JSONObject shop = shop(intArg(r.arg(0), "Shop"));
        JSONObject u = optUser(r);
        String code = r.body.optString("code").trim();
        if (code.isEmpty()) throw err(422, "Please enter a promo code.");
        long at = r.body.optString("requested_time").isEmpty() ? now() : parseUtc(r.body.optString("requested_time"), "requested_time");
        JSONObject c = couponByCode(code);
        checkCoupon(c, shop, u, at);
        JSONArray lines = r.body.optJSONArray("services") == null ? new JSONArray() : r.body.getJSONArray("services");
        for (int i = 0; i < lines.length(); i++) {
            if (service(shop, lines.getJSONObject(i).optInt("id")) == null) throw err(422, "Service " + lines.getJSONObject(i).optInt("id") + " is not offered by this shop");
        }
        JSONObject eligible = couponServices(c, shop);
        if (eligible.length() == 0) throw err(422, "This promo code does not apply to any service of this shop.");
        double discount = discountOf(c, shop, lines, new HashSet<>());
        JSONObject d = new JSONObject().put("id", c.getInt("id")).put("code", c.getString("code")).put("name", c.optString("name"))
                .put("discount_type", c.optString("discount_type")).put("discount", c.optDouble("discount", 0))
                .put("max_service_usage", c.optInt("max_service_usage", 0)).put("fee_free", c.optInt("fee_free", 0));
        return new JSONObject().put("discount_amount", discount).put("discount", d).put("services", eligible);
    }

    private JSONObject isFirstReservation(Req r) throws JSONException {
        JSONObject u = user(r);
        boolean pending = false;
        JSONArray res = arr("reservations");
        for (int i = 0; i < res.length(); i++) {
            JSONObject x = res.getJSONObject(i);
            pending |= x.getInt("user_id") == u.getInt("id") && "pending".equals(x.optString("status"));
        }
        return new JSONObject().put("is_first_reservation", !pending);
    }

    private static JSONObject line(JSONObject s) throws JSONException {
        return new JSONObject().put("id", s.getInt("id")).put("name", s.optString("name")).put("cost", s.getDouble("cost")).put("duration", s.optInt("duration", 30));
    }

    private JSONObject reserve(Req r) throws JSONException {
        JSONObject u = user(r);
        JSONObject shop = shop(intArg(r.arg(0), "Shop"));
        JSONArray asked = r.body.optJSONArray("services");
        if (asked == null || asked.length() == 0) throw err(422, "Please select at least one service");
        JSONArray main = new JSONArray(), lines = new JSONArray();
        List<JSONArray> kids = new ArrayList<>();
        int minutes = 0;
        double subtotal = 0;
        for (int i = 0; i < asked.length(); i++) {
            int id = asked.getJSONObject(i).optInt("id");
            JSONObject s = service(shop, id);
            if (s == null) throw err(422, "Service " + id + " is not offered by this shop");
            boolean family = s.optInt("for_family") == 1;
            int units = family ? Math.max(1, asked.getJSONObject(i).optInt("num", 1)) : 1;
            lines.put(new JSONObject().put("id", id).put("qty", units));
            for (int k = 0; k < units; k++) {
                if (family) kids.add(new JSONArray().put(line(s)));
                else main.put(line(s));
            }
            minutes += units * s.optInt("duration", 30);
            subtotal += units * s.getDouble("cost");
        }
        if (main.length() == 0) main = kids.remove(0);

        long now = now();
        Long requested = r.body.optString("requested_time").isEmpty() ? null : parseUtc(r.body.optString("requested_time"), "requested_time");
        long from = requested == null ? now : Math.max(requested, now);
        LocalDate day = Slots.day(shop, from);
        if (Slots.hours(shop, day) == null) throw err(422, shop.optString("name") + " is closed on " + Slots.dayName(day) + ".");
        JSONArray barbers = shop.optJSONArray("barbers");
        JSONObject chosen = null;
        Long start = null;
        for (int i = 0; barbers != null && i < barbers.length(); i++) {
            JSONObject b = barbers.getJSONObject(i);
            if (r.body.has("barber_id") && b.getInt("id") != r.body.optInt("barber_id")) continue;
            if (r.body.has("barber_id") && Slots.off(b, day)) throw err(422, b.getJSONObject("user").optString("full_name") + " is not working on " + Slots.dayName(day) + ".");
            List<Long> free = Slots.free(arr("reservations"), shop, b, day, from, minutes, requested);
            if (!free.isEmpty() && (start == null || free.get(0) < start)) {
                start = free.get(0);
                chosen = b;
            }
        }
        if (r.body.has("barber_id") && find(barbers, "id", r.body.optInt("barber_id")) == null) throw err(422, "Unknown staff member.");
        if (start == null) throw err(422, "No free time is left on " + Slots.dayName(day) + " for the selected services. Please choose another time.");

        JSONObject coupon = null;
        Set<Integer> discounted = new HashSet<>();
        double discount = 0;
        if (r.body.optInt("discount_id") != 0) {
            coupon = find(arr("coupons"), "id", r.body.optInt("discount_id"));
            checkCoupon(coupon, shop, u, start);
            discount = discountOf(coupon, shop, lines, discounted);
        }
        double fee = fee(shop, lines, discounted, coupon != null && coupon.optInt("fee_free") != 0, subtotal);

        int id = nextId("reservations");
        long t = start;
        for (int i = 0; i < main.length(); i++) t += main.getJSONObject(i).optInt("duration") * Slots.MINUTE;
        JSONArray children = new JSONArray();
        for (JSONArray k : kids) {
            children.put(new JSONObject().put("id", nextId("reservations")).put("services", k).put("start_ms", t));
            t += k.getJSONObject(0).optInt("duration") * Slots.MINUTE;
        }
        JSONObject res = new JSONObject().put("id", id).put("user_id", u.getInt("id")).put("shop_id", shop.getInt("id"))
                .put("barber_id", chosen.getInt("id")).put("status", "pending").put("is_accept_late_time", 0)
                .put("requested_ms", requested == null ? start : requested).put("start_ms", start).put("end_ms", start + minutes * Slots.MINUTE)
                .put("time_type", r.body.optString("time_type")).put("services", main).put("children", children)
                .put("num_services", r.body.optString("num_services")).put("payment_method", r.body.optString("payment_method"))
                .put("lat", r.body.optString("lat")).put("lng", r.body.optString("lng")).put("type", r.body.optString("type"))
                .put("track_code", r.body.optString("track_code")).put("discount_id", coupon == null ? 0 : coupon.getInt("id"))
                .put("discount_amt", discount).put("cancel_reason", "").put("created_ms", now);
        if (r.body.optInt("add_purchase") == 1) {
            JSONObject p = new JSONObject().put("id", nextId("purchases")).put("reservation_id", id).put("user_id", u.getInt("id"))
                    .put("status", "unpaid").put("subtotal_amount", round2(subtotal)).put("discount_amount", discount).put("fees_amount", fee)
                    .put("total_amount", round2(Math.max(0, subtotal - discount + fee))).put("currency", shop.optString("currency"));
            if (shop.optInt("payments_on") == 1 && shop.optInt("time_to_pay_minutes") > 0) {
                p.put("delete_unpaid_at_ms", now + shop.getInt("time_to_pay_minutes") * Slots.MINUTE);
            }
            arr("purchases").put(p);
            res.put("purchase_id", p.getInt("id"));
        }
        if (!r.body.optString("track_code").isEmpty()) {
            JSONArray tr = arr("trackers");
            for (int i = 0; i < tr.length(); i++) if (tr.getJSONObject(i).optString("code").equals(r.body.optString("track_code"))) tr.getJSONObject(i).put("reservation_id", id);
        }
        arr("reservations").put(res);
        return wrap("reservation", resOut(res));
    }

    // ---------------------------------------------------------------------------------------
    // Reservations

    /** Moves booking statuses on with the clock; unpaid bookings past their payment deadline are cancelled (system_unpaid). */
    private void refresh() {
        try {
            long now = now();
            JSONArray res = arr("reservations");
            for (int i = 0; i < res.length(); i++) {
                JSONObject r = res.getJSONObject(i);
                if ("cancelled".equals(r.optString("status"))) continue;
                String status = now < r.getLong("start_ms") ? "pending" : now < r.getLong("end_ms") ? "in_progress" : "finish";
                JSONObject p = find(arr("purchases"), "id", r.optInt("purchase_id", -1));
                if (status.equals("pending") && p != null && "unpaid".equals(p.optString("status"))
                        && p.has("delete_unpaid_at_ms") && now >= p.getLong("delete_unpaid_at_ms")) {
                    status = "cancelled";
                    r.put("cancel_reason", "system_unpaid").put("cancelled_ms", now);
                }
                r.put("status", status);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject purchaseOut(JSONObject p) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "status", "total_amount", "fees_amount", "currency"}) o.put(k, p.opt(k));
        return o.put("delete_unpaid_at_datetime", p.has("delete_unpaid_at_ms") ? utcDateTime(p.getLong("delete_unpaid_at_ms")) : "");
    }

    private JSONObject resOut(JSONObject r) throws JSONException {
        JSONObject shop = shop(r.getInt("shop_id"));
        JSONObject s = new JSONObject();
        for (String k : new String[]{"id", "name", "timezone", "currency", "queue_type", "payments_on", "time_to_pay_minutes", "lat", "lng",
                "phone", "centre_name", "unit", "street_no", "street_name", "suburb", "state", "postcode", "background_image",
                "allow_cancellations_minutes", "is_split_shop", "settings"}) {
            s.put(k, shop.opt(k));
        }
        JSONArray children = new JSONArray();
        for (int i = 0; i < r.getJSONArray("children").length(); i++) {
            JSONObject c = r.getJSONArray("children").getJSONObject(i);
            children.put(new JSONObject().put("id", Long.toHexString(c.getLong("id"))).put("services", c.get("services"))
                    .put("reported_wait_time", shopTime(shop, c.getLong("start_ms"))));
        }
        JSONArray purchases = new JSONArray();
        JSONObject p = find(arr("purchases"), "id", r.optInt("purchase_id", -1));
        if (p != null) purchases.put(purchaseOut(p));
        return new JSONObject().put("id", Long.toHexString(r.getLong("id"))).put("status", r.getString("status"))
                .put("is_accept_late_time", r.optInt("is_accept_late_time"))
                .put("requested_time", utcDateTime(r.getLong("requested_ms")))
                .put("reported_wait_time", shopTime(shop, r.getLong("start_ms"))).put("actual_wait_time", shopTime(shop, r.getLong("start_ms")))
                .put("cancel_reason", r.optString("cancel_reason")).put("total_fee", p != null ? p.getDouble("total_amount") : 0.0)
                .put("services", r.get("services")).put("children", children).put("purchases", purchases).put("shop", s);
    }

    private JSONObject reservations(Req r) throws JSONException {
        JSONObject u = user(r);
        int page = positive(r.q("page"), 1), count = Math.min(100, positive(r.q("count"), 10));
        List<JSONObject> mine = new ArrayList<>();
        JSONArray res = arr("reservations");
        for (int i = res.length() - 1; i >= 0; i--) if (res.getJSONObject(i).getInt("user_id") == u.getInt("id")) mine.add(res.getJSONObject(i));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * count; i < Math.min(mine.size(), page * count); i++) data.put(resOut(mine.get(i)));
        return wrap("reservations", new JSONObject().put("total", mine.size()).put("data", data));
    }

    /** The caller's booking named by the URL's shop id and decimal booking id. */
    private JSONObject ownReservation(Req r) throws JSONException {
        JSONObject u = user(r);
        long id;
        try {
            id = Long.parseLong(r.arg(1));
        } catch (NumberFormatException e) {
            throw err(404, "Reservation not found");
        }
        JSONObject res = find(arr("reservations"), "id", id);
        if (res == null || res.getInt("user_id") != u.getInt("id") || !String.valueOf(res.getInt("shop_id")).equals(r.arg(0))) {
            throw err(404, "Reservation not found");
        }
        return res;
    }

    private JSONObject acceptLateTime(Req r) throws JSONException {
        JSONObject res = ownReservation(r);
        if (!"pending".equals(res.getString("status"))) throw err(422, "This booking is " + res.getString("status").replace('_', ' ') + ".");
        res.put("is_accept_late_time", 1);
        return new JSONObject().put("status", "success").put("reservation", resOut(res));
    }

    private JSONObject cancel(Req r) throws JSONException {
        JSONObject res = ownReservation(r);
        String status = res.getString("status");
        if (status.equals("cancelled")) throw err(422, "This booking is already cancelled.");
        if (!status.equals("pending")) throw err(422, "This booking can no longer be cancelled.");
        long now = now();
        res.put("status", "cancelled").put("cancel_reason", r.q("reason") == null ? "" : r.q("reason")).put("cancelled_ms", now);
        JSONObject p = find(arr("purchases"), "id", res.optInt("purchase_id", -1));
        int allow = shop(res.getInt("shop_id")).optInt("allow_cancellations_minutes");
        if (p != null && "paid".equals(p.optString("status")) && res.getLong("start_ms") - now >= allow * Slots.MINUTE) {
            p.put("status", "refunded").put("refunded_ms", now);
        }
        return new JSONObject().put("status", "success").put("reservation", resOut(res));
    }

    private JSONObject satisfaction(Req r) throws JSONException {
        JSONObject res = ownReservation(r);
        Object rating = r.body.opt("rating");
        int value;
        try {
            value = Integer.parseInt(String.valueOf(rating).trim());
        } catch (NumberFormatException e) {
            value = 0;
        }
        if (value < 1 || value > 5) throw err(422, "The rating must be between 1 and 5.");
        if (!"finish".equals(res.getString("status"))) throw err(422, "A booking can be rated once it is finished.");
        res.put("rating", value).put("comment", r.body.optString("comment")).put("rated_ms", now());
        JSONObject shop = shop(res.getInt("shop_id"));
        updateSatisfaction(shop);
        return new JSONObject().put("status", "success").put("satisfaction", shop.optString("satisfaction"));
    }

    /** The shop's satisfaction text: the average of its seed ratings and its rated bookings, e.g. "4.5/5". */
    private void updateSatisfaction(JSONObject shop) throws JSONException {
        double sum = 0;
        int n = 0;
        JSONArray seed = shop.optJSONArray("satisfaction_ratings");
        for (int i = 0; seed != null && i < seed.length(); i++, n++) sum += seed.getDouble(i);
        JSONArray res = arr("reservations");
        for (int i = 0; i < res.length(); i++) {
            JSONObject r = res.getJSONObject(i);
            if (r.getInt("shop_id") == shop.getInt("id") && r.has("rating")) {
                sum += r.getDouble("rating");
                n++;
            }
        }
        shop.put("satisfaction", n == 0 ? "" : String.format(Locale.US, "%.1f/5", sum / n));
    }

    // ---------------------------------------------------------------------------------------
    // Cards and payments

    private JSONObject cardOut(JSONObject c) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "card_last_digits", "is_default"}) o.put(k, c.opt(k));
        return o;
    }

    private List<JSONObject> userCards(JSONObject u) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray cards = arr("cards");
        for (int i = 0; i < cards.length(); i++) if (cards.getJSONObject(i).getInt("user_id") == u.getInt("id")) out.add(cards.getJSONObject(i));
        return out;
    }

    private JSONObject cards(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : userCards(user(r))) out.put(cardOut(c));
        return wrap("cards", out);
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private JSONObject addCard(Req r) throws JSONException {
        JSONObject u = user(r);
        String number = r.body.optString("number").replaceAll("[\\s-]", ""), cvc = r.body.optString("cvc").trim();
        String month = r.body.optString("exp_month").trim(), year = r.body.optString("exp_year").trim();
        JSONObject errors = new JSONObject();
        if (!number.matches("[0-9]{12,19}") || !luhn(number)) errors.put("number", new JSONArray().put("Your card number is incorrect."));
        if (!cvc.matches("[0-9]{3,4}")) errors.put("cvc", new JSONArray().put("Your card's security code is invalid."));
        int m = month.matches("[0-9]{1,2}") ? Integer.parseInt(month) : 0;
        int y = year.matches("[0-9]{2}") ? 2000 + Integer.parseInt(year) : year.matches("[0-9]{4}") ? Integer.parseInt(year) : 0;
        YearMonth current = YearMonth.from(Instant.ofEpochMilli(now()).atZone(ZoneOffset.UTC));
        if (m < 1 || m > 12) errors.put("exp_month", new JSONArray().put("Your card's expiration month is invalid."));
        if (y == 0 || y < current.getYear()) errors.put("exp_year", new JSONArray().put(y == 0 ? "Your card's expiration year is invalid." : "Your card has expired."));
        else if (m >= 1 && m <= 12 && YearMonth.of(y, m).isBefore(current)) errors.put("exp_month", new JSONArray().put("Your card has expired."));
        if (errors.length() > 0) throw err(422, errors);
        JSONObject card = new JSONObject().put("id", nextId("cards")).put("user_id", u.getInt("id"))
                .put("card_last_digits", number.substring(number.length() - 4))
                .put("is_default", userCards(u).isEmpty() ? 1 : 0).put("created_at", utcDateTime(now()));
        arr("cards").put(card);
        return wrap("card", cardOut(card));
    }

    private JSONObject deleteCard(Req r) throws JSONException {
        JSONObject u = user(r);
        JSONObject card = find(arr("cards"), "id", intArg(r.arg(0), "Card"));
        if (card == null || card.getInt("user_id") != u.getInt("id")) throw err(404, "Card not found");
        JSONArray kept = new JSONArray(), cards = arr("cards");
        for (int i = 0; i < cards.length(); i++) if (cards.getJSONObject(i) != card) kept.put(cards.getJSONObject(i));
        db.put("cards", kept);
        List<JSONObject> left = userCards(u);
        if (card.optInt("is_default") == 1 && !left.isEmpty()) left.get(0).put("is_default", 1);
        return new JSONObject().put("status", "success").put("deleted", card.getInt("id"));
    }

    private JSONObject ownPurchase(Req r, JSONObject u) throws JSONException {
        JSONObject p = find(arr("purchases"), "id", intArg(r.arg(0), "Purchase"));
        if (p == null || p.getInt("user_id") != u.getInt("id")) throw err(404, "Purchase not found");
        if (!"unpaid".equals(p.optString("status"))) throw err(422, "This purchase is " + p.optString("status") + ".");
        JSONObject res = find(arr("reservations"), "id", p.getLong("reservation_id"));
        if (res != null && "cancelled".equals(res.optString("status"))) throw err(422, "This booking is cancelled.");
        return p;
    }

    private int recordPayment(JSONObject p, String type, int cardId, boolean approved) throws JSONException {
        int id = nextId("payments");
        arr("payments").put(new JSONObject().put("id", id).put("purchase_id", p.getInt("id")).put("type", type).put("card_id", cardId)
                .put("amount", p.getDouble("total_amount")).put("status", approved ? "succeeded" : "declined").put("created_at", utcDateTime(now())));
        if (approved) p.put("status", "paid").put("paid_ms", now()).put("payment_id", id);
        return id;
    }

    private JSONObject checkoutSession(Req r) throws JSONException {
        JSONObject u = user(r);
        JSONObject p = ownPurchase(r, u);
        String ok = r.body.optString("success_url"), fail = r.body.optString("failure_url");
        if (ok.isEmpty() || fail.isEmpty()) throw err(422, "The success_url and failure_url fields are required.");
        int id = nextId("sessions");
        arr("sessions").put(new JSONObject().put("id", id).put("purchase_id", p.getInt("id")).put("user_id", u.getInt("id"))
                .put("success_url", ok).put("failure_url", fail).put("status", "open"));
        String base = r.host != null ? "http://" + r.host : baseUrl;
        return new JSONObject().put("id", id).put("url", base + "/checkout/" + id);
    }

    /** The checkout page: the billing decision is taken on the first visit; the page then redirects to success_url or failure_url. */
    private String checkoutPage(Req r) throws JSONException {
        JSONObject session = find(arr("sessions"), "id", intArg(r.arg(0), "Session"));
        if (session == null) throw err(404, "Checkout session not found");
        JSONObject p = find(arr("purchases"), "id", session.getInt("purchase_id"));
        // Stripe's hosted Checkout waits for the customer to enter card details. This page asks
        // for nothing and settles the session on its first GET. Later visits only replay the
        // stored "complete" or "declined" outcome and redirect again.
        if (session.getString("status").equals("open")) {
            boolean approved = "unpaid".equals(p.optString("status")) && paymentApproved(p);
            if (approved) recordPayment(p, "stripe_checkout", 0, true);
            session.put("status", approved ? "complete" : "declined");
        }
        String target = session.getString(session.getString("status").equals("complete") ? "success_url" : "failure_url");
        String t = target.replace("&", "&amp;").replace("\"", "&quot;");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Checkout</title>"
                + "<meta http-equiv=\"refresh\" content=\"1;url=" + t + "\"></head><body>"
                + "<h1>Checkout</h1><p>Purchase " + p.getInt("id") + ": " + p.optString("currency") + " "
                + String.format(Locale.US, "%.2f", p.getDouble("total_amount")) + "</p>"
                + "<p>Payment " + (session.getString("status").equals("complete") ? "approved" : "declined") + ".</p>"
                + "<p><a href=\"" + t + "\">Continue</a></p>"
                + "<script>setTimeout(function(){location.replace(" + JSONObject.quote(target) + ");},300);</script></body></html>";
    }

    private JSONObject pay(Req r) throws JSONException {
        JSONObject u = user(r);
        JSONObject p = ownPurchase(r, u);
        if (!"stripe".equals(r.body.optString("type"))) throw err(422, "Unsupported payment type.");
        JSONObject card = find(arr("cards"), "id", r.body.optInt("card_id"));
        if (card == null || card.getInt("user_id") != u.getInt("id")) throw err(422, "Card not found.");
        // Stripe declines only the cards it refuses. Here every card payment is stored as
        // "declined" and answered with 402, unless a subclass overrides paymentApproved.
        boolean approved = paymentApproved(p);
        int id = recordPayment(p, "stripe", card.getInt("id"), approved);
        if (!approved) throw err(402, "Your card was declined.");
        return wrap("payment", new JSONObject().put("id", id).put("amount", p.getDouble("total_amount")).put("status", "succeeded"));
    }

    // ---------------------------------------------------------------------------------------
    // Tracker and distance matrix

    private JSONObject tracker(Req r) throws JSONException {
        JSONObject u = optUser(r);
        arr("trackers").put(new JSONObject().put("code", r.arg(0)).put("user_id", u == null ? JSONObject.NULL : u.get("id"))
                .put("created_at", utcDateTime(now())));
        return new JSONObject().put("status", "success").put("track_code", r.arg(0));
    }

    /**
     * Google's Distance Matrix needs an API key and routes over real roads. It accepts addresses
     * and several origins or destinations separated by "|". This handler ignores any key and reads
     * only the first origin and the first destination, each as "lat,lng". Anything it cannot parse
     * gives INVALID_REQUEST with no rows, instead of a per-element status.
     */
    private JSONObject distanceMatrix(Req r) throws JSONException {
        String[] o = r.q("origins") == null ? new String[0] : r.q("origins").split(",");
        String[] d = r.q("destinations") == null ? new String[0] : r.q("destinations").split(",");
        // Google fills origin_addresses and destination_addresses with resolved addresses; these
        // arrays always stay empty here.
        JSONObject out = new JSONObject().put("origin_addresses", new JSONArray()).put("destination_addresses", new JSONArray());
        double miles;
        try {
            miles = miles(Double.parseDouble(o[0]), Double.parseDouble(o[1]), Double.parseDouble(d[0]), Double.parseDouble(d[1]));
            if (Double.isNaN(miles)) throw new NumberFormatException();
        } catch (RuntimeException e) {
            return out.put("status", "INVALID_REQUEST").put("rows", new JSONArray());
        }
        String mode = r.q("mode") == null ? "driving" : r.q("mode");
        // The distance is the great-circle length times 1.3, and the time assumes a fixed speed.
        // Walking uses 5 km/h and bicycling 15 km/h. Any other mode, transit included, is timed as
        // driving: 35 km/h under 30 km, otherwise 80 km/h. For example, 10 miles gives 10 ×
        // 1.60934 × 1.3 ≈ 20.92 km, shown as "20.9 km". Driving at 35 km/h, that is 20.92 / 35 ×
        // 60 ≈ 35.9, rounded to 36, shown as "36 mins" with a value of 2160 seconds.
        double km = miles * 1.60934 * 1.3, kmh = mode.equals("walking") ? 5 : mode.equals("bicycling") ? 15 : km < 30 ? 35 : 80;
        long mins = Math.max(1, Math.round(km / kmh * 60));
        String text = mins < 60 ? mins + (mins == 1 ? " min" : " mins")
                : (mins / 60) + (mins / 60 == 1 ? " hour" : " hours") + (mins % 60 == 0 ? "" : " " + mins % 60 + (mins % 60 == 1 ? " min" : " mins"));
        JSONObject element = new JSONObject().put("status", "OK")
                .put("distance", new JSONObject().put("text", String.format(Locale.US, "%.1f km", km)).put("value", Math.round(km * 1000)))
                .put("duration", new JSONObject().put("text", text).put("value", mins * 60));
        return out.put("status", "OK").put("rows", new JSONArray().put(new JSONObject().put("elements", new JSONArray().put(element))));
    }

    // ---------------------------------------------------------------------------------------
    // Images: a plain-colour PNG per path (staff pictures square, others 16:9)

    static byte[] png(String path) throws IOException {
        int w = path.contains("/staff/") ? 96 : 320, h = path.contains("/staff/") ? 96 : 180;
        int hash = path.hashCode();
        float hue = ((hash >>> 8) % 360) / 360f;
        int rgb = hsvToRgb(hue, 0.45f, 0.75f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + w * 3];
            for (int x = 0; x < w; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int n = data.length;
        long c = crc.getValue();
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.write(t);
        out.write(data);
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    private static int hsvToRgb(float h, float s, float v) {
        int i = (int) (h * 6) % 6;
        float f = h * 6 - (int) (h * 6), p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s);
        float[][] table = {{v, t, p}, {q, v, p}, {p, v, t}, {p, q, v}, {t, p, v}, {v, p, q}};
        float[] c = table[i];
        return ((int) (c[0] * 255) << 16) | ((int) (c[1] * 255) << 8) | (int) (c[2] * 255);
    }
}
