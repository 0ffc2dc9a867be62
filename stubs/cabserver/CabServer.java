/*
 * Stand-in for the app's own server: the CAB API that transport/CabApiClient calls under /api/v1/
 * (the real server can't be had). A small working HTTP server on the JDK's HttpServer, bound to
 * 127.0.0.1 (port 8099 by default, the app's cab_api_domains entry 0). It reads its data files
 * (stubs/cabserver/data: company.json, modules.json, orders.json) and keeps what the app sends in
 * memory: it checks passwords, issues and refreshes tokens, records EULA acceptance, hands out
 * setup with fresh entity-id blocks, modules, forms, users, groups, orders and transfers, stores
 * submissions and answers their status checks, delivers messages, keeps the GPS track and events,
 * stores uploaded binaries and serves them back, changes and resets passwords and signs out.
 *
 * Wire rules the client relies on: request bodies may be gzipped (Content-Encoding: gzip); the
 * token call sends a form body with the literal content type "x-www-form-urlencoded"; JSON answers
 * carry exactly "application/json;charset=utf-8"; errors are {"Code","Message"} except the token
 * call, which answers OAuth-style {"error","error_description"} with the client's own texts.
 *
 * Start: java -cp <classes>:<gson-2.8.9.jar> cabserver.CabServer [port] [dataDir]
 * Tests: new CabServer().start(port) ... stop().
 */
package cabserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

public class CabServer {
    public static final int DEFAULT_PORT = 8099;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String JSON_TYPE = "application/json;charset=utf-8";
    static final String TEXT_TYPE = "text/plain;charset=utf-8";
    static final long DAY_MS = 24L * 3600L * 1000L;
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** One login of a user: the token pair and the session id the client sends back on refresh. */
    static class Session {
        User user;
        long sessionId;
        String accessToken;
        String refreshToken;
        long accessExpires;
    }

    /** A user of the company, loaded from company.json; password and EULA state change at run time. */
    static class User {
        int id;
        String userName;
        String name;
        String email;
        String password;
        boolean temporaryPassword;
        long passwordSetAt;
        int eulaAccepted;
        List<Long> modules = new ArrayList<>();
        List<Long> groups = new ArrayList<>();
        String layout;
        List<Integer> crew;
        JsonObject carrierInfo;
        JsonArray track = new JsonArray();
        JsonArray events = new JsonArray();
    }

    /** What the server answers at a status-check URL for one submitted item. */
    static class ItemStatus {
        int userId;
        String kind;
        String error;
    }

    final File dataDir;
    final long startedAt = System.currentTimeMillis();
    final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService executor;

    JsonObject company;
    JsonObject modulesData;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Session> byAccess = new HashMap<>();
    final Map<String, Session> byRefresh = new HashMap<>();
    final Map<Long, ItemStatus> statuses = new HashMap<>();
    final List<JsonObject> submissions = new ArrayList<>();
    final Map<String, JsonObject> pushRegs = new HashMap<>();
    final Map<String, String> uploadTypes = new HashMap<>();
    final Map<String, byte[]> blobs = new HashMap<>();
    final Map<String, String> blobTypes = new HashMap<>();
    final Map<String, byte[]> icons = new HashMap<>();
    long nextEntityId = 1_000_000L;
    long nextSessionId = 1;
    long nextStatusId = 1;
    Work work;

    public CabServer() {
        this(new File(System.getProperty("cabserver.data", "stubs/cabserver/data")));
    }

    public CabServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        CabServer server = args.length > 1 ? new CabServer(new File(args[1])) : new CabServer();
        server.start(port);
        System.out.println("[cabserver] listening on http://127.0.0.1:" + server.getPort() + " data: " + server.dataDir.getAbsolutePath());
    }

    public synchronized void start(int port) throws IOException {
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Ends every access token now, as if their lifetime had run out; refresh tokens stay valid. */
    public synchronized void expireAccessTokens() {
        for (Session s : byAccess.values()) {
            s.accessExpires = 0;
        }
    }

    /** Ends every session (both tokens), as a server-side sign-out would. */
    public synchronized void revokeSessions() {
        byAccess.clear();
        byRefresh.clear();
    }

    private JsonObject readJson(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void load() throws IOException {
        company = readJson("company.json");
        modulesData = readJson("modules.json");
        users.clear();
        for (JsonElement e : company.getAsJsonArray("Users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("Id").getAsInt();
            u.userName = o.get("UserName").getAsString();
            u.name = o.get("Name").getAsString();
            u.email = o.get("Email").getAsString();
            u.password = o.get("Password").getAsString();
            u.temporaryPassword = o.get("TemporaryPassword").getAsBoolean();
            u.passwordSetAt = startedAt - o.get("PasswordAgeDays").getAsLong() * DAY_MS;
            o.getAsJsonArray("Modules").forEach(m -> u.modules.add(m.getAsLong()));
            o.getAsJsonArray("Groups").forEach(g -> u.groups.add(g.getAsLong()));
            u.layout = o.has("Layout") ? o.get("Layout").getAsString() : null;
            if (o.has("Crew")) {
                u.crew = new ArrayList<>();
                o.getAsJsonArray("Crew").forEach(c -> u.crew.add(c.getAsInt()));
            }
            users.put(u.id, u);
        }
        work = new Work(this, readJson("orders.json"));
    }

    // ---------------------------------------------------------------------------------------
    // HTTP plumbing

    /** One request: method, path, query, headers, the (gunzipped) body and this server's base URL. */
    static class Req {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        HttpExchange exchange;
        byte[] body;
        String base;
        Session session;

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JsonElement json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(s);
        }

        JsonObject obj() {
            JsonElement e = json();
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        JsonArray array() {
            JsonElement e = json();
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        }

        /** Returns the part of the path matched by a trailing "*", "" for an exact match, else null. */
        String match(String m, String pattern) {
            if (!method.equals(m)) {
                return null;
            }
            if (pattern.endsWith("*")) {
                String prefix = pattern.substring(0, pattern.length() - 1);
                return path.startsWith(prefix) && path.length() > prefix.length() ? path.substring(prefix.length()) : null;
            }
            return path.equals(pattern) ? "" : null;
        }
    }

    /** An answer: status, content type (null for none) and body bytes, plus extra headers. */
    static class Resp {
        int status;
        String type;
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static Resp json(JsonElement e) {
        return new Resp(200, JSON_TYPE, GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    static Resp error(int status, String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Code", code);
        o.addProperty("Message", message);
        Resp r = json(o);
        r.status = status;
        return r;
    }

    static Resp noContent() {
        return new Resp(204, null, null);
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = new Req();
            r.exchange = ex;
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0) {
                        r.query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            r.body = in.readAllBytes();
            synchronized (this) {
                resp = route(r);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            resp = error(500, "1", "Internal server error");
        }
        for (Map.Entry<String, String> h : resp.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        if (resp.type != null) {
            ex.getResponseHeaders().add("Content-Type", resp.type);
        }
        boolean empty = resp.body == null || resp.body.length == 0;
        ex.sendResponseHeaders(resp.status, empty ? -1 : resp.body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(resp.body);
            }
        }
        ex.close();
    }

    private Resp route(Req r) {
        String arg;
        if ((arg = r.match("PUT", "/blobs/*")) != null) {
            return putBlob(r, arg);
        }
        if ((arg = r.match("GET", "/blobs/*")) != null) {
            return blobs.containsKey(arg) ? new Resp(200, blobTypes.get(arg), blobs.get(arg)) : error(404, "14", "No data");
        }
        if ((arg = r.match("GET", "/icons/*")) != null) {
            return icon(arg);
        }
        if (!r.path.startsWith("/api/v1/")) {
            return error(404, "14", "No data");
        }
        r.path = r.path.substring("/api/v1/".length());
        if (r.match("POST", "token") != null) {
            return token(r);
        }
        if (r.match("POST", "account/resetpassword") != null) {
            return resetPassword(r);
        }
        if (r.match("GET", "utctime") != null) {
            JsonObject o = new JsonObject();
            o.addProperty("UtcDateAndTime", iso(System.currentTimeMillis()));
            return json(o);
        }
        String auth = r.header("Authorization");
        Session s = auth != null && auth.startsWith("Bearer ") ? byAccess.get(auth.substring(7)) : null;
        if (s == null || s.accessExpires < System.currentTimeMillis()) {
            return error(401, "3", "Authorization has been denied for this request.");
        }
        r.session = s;
        Resp resp = account(r, s.user);
        if (resp == null) {
            resp = modules(r, s.user);
        }
        if (resp == null) {
            resp = work.route(r, s.user);
        }
        return resp != null ? resp : error(404, "14", "No data");
    }

    // ---------------------------------------------------------------------------------------
    // Tokens, EULA, passwords, sign-out

    /** An OAuth-style token error; extra holds further name/value pairs. */
    private static Resp oauthError(String error, String description, String... extra) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        for (int i = 0; i + 1 < extra.length; i += 2) {
            o.addProperty(extra[i], extra[i + 1]);
        }
        Resp r = json(o);
        r.status = 400;
        return r;
    }

    String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.US, "%02x", x));
        }
        return sb.toString();
    }

    long lifetimeMs() {
        return company.getAsJsonObject("PasswordPolicy").get("LifetimeDays").getAsLong() * DAY_MS;
    }

    boolean passwordExpired(User u) {
        return !u.temporaryPassword && u.passwordSetAt + lifetimeMs() < System.currentTimeMillis();
    }

    private Map<String, String> form(Req r) {
        Map<String, String> m = new HashMap<>();
        for (String pair : new String(r.body, StandardCharsets.UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                m.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    User findUser(String userName) {
        for (User u : users.values()) {
            if (u.userName.equalsIgnoreCase(userName == null ? "" : userName.trim())) {
                return u;
            }
        }
        return null;
    }

    private Resp token(Req r) {
        Map<String, String> f = form(r);
        String grant = f.get("grant_type");
        Session s;
        if ("password".equals(grant)) {
            User u = findUser(f.get("username"));
            if (u == null || !u.password.equals(f.get("password"))) {
                return oauthError("invalid_grant", "User authentication failed. Incorrect email and/or password");
            }
            if ("Elevated".equals(company.get("HandsetSecurityLevel").getAsString())) {
                if ("true".equals(r.header("X-Passcode-Disabled"))) {
                    return oauthError("passcode_disabled", "Current security level doesn't allow to log in if passcode disabled");
                }
                if ("true".equals(r.header("X-Jailbroken"))) {
                    return oauthError("device_jailbroken", "Current security level doesn't allow to log in if device is jailbroken");
                }
            }
            if (passwordExpired(u)) {
                return oauthError("invalid_grant_password_expired_reset_required", "Password is expired. Reset is required.",
                        "email_address", u.email, "password_lifetime_days", String.valueOf(lifetimeMs() / DAY_MS));
            }
            s = new Session();
            s.user = u;
            s.sessionId = nextSessionId++;
            s.refreshToken = newToken();
            byRefresh.put(s.refreshToken, s);
        } else if ("refresh_token".equals(grant)) {
            s = byRefresh.get(f.get("refresh_token"));
            if (s == null || !String.valueOf(s.sessionId).equals(f.get("sessionId"))) {
                return oauthError("invalid_grant", "Refresh token is not valid");
            }
            if (passwordExpired(s.user)) {
                return oauthError("invalid_grant", "Refresh token is not valid", "error_reason", "password_expired");
            }
            byAccess.remove(s.accessToken);
        } else {
            return oauthError("invalid_request", "Credentials data wrong");
        }
        long now = System.currentTimeMillis();
        long lifetime = company.get("AccessTokenLifetimeSeconds").getAsLong();
        s.accessToken = newToken();
        s.accessExpires = now + lifetime * 1000L;
        byAccess.put(s.accessToken, s);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", s.accessToken);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", lifetime);
        o.addProperty("refresh_token", s.refreshToken);
        o.addProperty("sessionId", s.sessionId);
        o.addProperty("has_temporary_password", s.user.temporaryPassword);
        o.addProperty(".issued", http(now));
        o.addProperty(".expires", http(s.accessExpires));
        return json(o);
    }

    private String policyText() {
        JsonObject p = company.getAsJsonObject("PasswordPolicy");
        StringBuilder sb = new StringBuilder(String.format(Locale.US, "Passwords must be at least %d characters long", p.get("MinLength").getAsInt()));
        if (p.get("RequireUpper").getAsBoolean()) {
            sb.append(", contain an uppercase letter");
        }
        if (p.get("RequireDigit").getAsBoolean()) {
            sb.append(", contain a digit");
        }
        return sb.append(String.format(Locale.US, " and differ from the old password. Passwords expire after %d days.", lifetimeMs() / DAY_MS)).toString();
    }

    private boolean meetsPolicy(String password) {
        JsonObject p = company.getAsJsonObject("PasswordPolicy");
        return password != null && password.length() >= p.get("MinLength").getAsInt()
                && (!p.get("RequireUpper").getAsBoolean() || !password.equals(password.toLowerCase(Locale.ROOT)))
                && (!p.get("RequireDigit").getAsBoolean() || password.chars().anyMatch(Character::isDigit));
    }

    private Resp resetPassword(Req r) {
        User u = findUser(r.query.get("username"));
        if (u == null) {
            return error(400, "40", "User is not registered");
        }
        u.password = "Tmp" + (100000 + random.nextInt(900000)) + "!";
        u.temporaryPassword = true;
        u.passwordSetAt = System.currentTimeMillis();
        System.out.println("[cabserver] mail to " + u.email + ": your temporary password is " + u.password);
        JsonObject o = new JsonObject();
        o.addProperty("email", u.email);
        return json(o);
    }

    private Resp account(Req r, User u) {
        if (r.match("GET", "eula/isaccepted") != null) {
            JsonObject o = new JsonObject();
            o.addProperty("Result", u.eulaAccepted >= company.getAsJsonObject("Eula").get("EULAVersion").getAsInt());
            return json(o);
        }
        if (r.match("GET", "eula") != null) {
            return json(company.getAsJsonObject("Eula"));
        }
        if (r.match("POST", "eula/accept") != null) {
            JsonObject body = r.obj();
            int version = company.getAsJsonObject("Eula").get("EULAVersion").getAsInt();
            if (!body.has("EULAVersion") || body.get("EULAVersion").getAsInt() != version) {
                return error(400, "34", "The EULA version is not the current one");
            }
            u.eulaAccepted = version;
            return noContent();
        }
        if (r.match("GET", "account/password/status") != null) {
            JsonObject o = new JsonObject();
            o.addProperty("changeRequired", u.temporaryPassword || passwordExpired(u));
            o.addProperty("expireTimeUtc", iso(u.passwordSetAt + lifetimeMs()));
            o.addProperty("serverTimeUtc", iso(System.currentTimeMillis()));
            return json(o);
        }
        if (r.match("GET", "account/passwordpolicy") != null) {
            JsonObject o = new JsonObject();
            o.addProperty("Policy", policyText());
            return json(o);
        }
        if (r.match("PUT", "account/password") != null) {
            JsonObject body = r.obj();
            String oldPassword = str(body, "OldPassword");
            String newPassword = str(body, "NewPassword");
            if (!u.password.equals(oldPassword)) {
                return error(400, "51", "The old password is not valid");
            }
            if (!meetsPolicy(newPassword) || newPassword.equals(oldPassword)) {
                return error(400, "52", "The new password is not valid. " + policyText());
            }
            u.password = newPassword;
            u.temporaryPassword = false;
            u.passwordSetAt = System.currentTimeMillis();
            return noContent();
        }
        if (r.match("POST", "account/signout") != null) {
            JsonObject event = r.obj();
            event.addProperty("eventType", "signout");
            u.events.add(event);
            byAccess.remove(r.session.accessToken);
            byRefresh.remove(r.session.refreshToken);
            return noContent();
        }
        if (r.match("POST", "carrierinfo") != null) {
            u.carrierInfo = r.obj();
            return noContent();
        }
        if (r.match("POST", "push/createid") != null) {
            String id = "reg-" + newToken().substring(0, 16);
            JsonObject reg = new JsonObject();
            reg.addProperty("UserId", u.id);
            pushRegs.put(id, reg);
            return new Resp(200, TEXT_TYPE, id.getBytes(StandardCharsets.UTF_8));
        }
        String arg;
        if ((arg = r.match("PUT", "push/*")) != null) {
            JsonObject reg = pushRegs.get(arg);
            if (reg == null) {
                return error(410, "27", "The push registration id has expired");
            }
            r.obj().entrySet().forEach(e -> reg.add(e.getKey(), e.getValue()));
            return noContent();
        }
        if ((arg = r.match("DELETE", "push/*")) != null) {
            pushRegs.remove(arg);
            return noContent();
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Setup, modules, language packs, users, groups, custom lists, icons

    JsonObject module(long companyModuleId) {
        for (JsonElement e : modulesData.getAsJsonArray("Modules")) {
            if (e.getAsJsonObject().get("CompanyModuleId").getAsLong() == companyModuleId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The module as the module list shows it: no definition, with icon URLs and a modified date. */
    JsonObject moduleHeader(JsonObject m, String base) {
        JsonObject o = m.deepCopy();
        o.remove("Settings");
        o.remove("Color");
        o.addProperty("ModifiedDate", iso(startedAt));
        String icon = base + "/icons/" + m.get("CompanyModuleId").getAsLong() + ".png";
        o.addProperty("SmallIconUrl", icon);
        o.addProperty("MediumIconUrl", icon);
        o.addProperty("LargeIconUrl", icon);
        return o;
    }

    List<JsonObject> userModules(User u, String type) {
        List<JsonObject> list = new ArrayList<>();
        for (long id : u.modules) {
            JsonObject m = module(id);
            if (m != null && (type == null || type.equals(m.get("Type").getAsString()))) {
                list.add(m);
            }
        }
        return list;
    }

    /** The user's module with that id and type, or an error answer in its place. */
    private Object moduleFor(User u, String id, String type) {
        JsonObject m = module(Long.parseLong(id));
        if (m == null) {
            return error(404, "11", "The requested module was not found");
        }
        if (!u.modules.contains(Long.parseLong(id))) {
            return error(403, "50", "The module is not available for the user");
        }
        if (type != null && !m.get("Type").getAsString().matches(type)) {
            return error(400, "12", "The requested module is not a " + type + " module");
        }
        return m;
    }

    private Resp modules(Req r, User u) {
        String arg;
        if (r.match("GET", "setup") != null) {
            long block = company.get("EntityIdBlockSize").getAsLong();
            JsonObject o = new JsonObject();
            o.addProperty("CompanyName", company.get("CompanyName").getAsString());
            o.addProperty("UserId", String.valueOf(u.id));
            o.addProperty("CounterBase", nextEntityId);
            o.addProperty("CounterMax", nextEntityId + block);
            nextEntityId += block;
            o.addProperty("Layout", u.layout != null ? u.layout : company.get("Layout").getAsString());
            for (String size : new String[] {"Large", "Medium", "Small"}) {
                o.addProperty(size + "LogoUrl", r.base + "/icons/logo.png");
            }
            o.add("Theme", company.get("Theme"));
            o.addProperty("HandsetSecurityLevel", company.get("HandsetSecurityLevel").getAsString());
            return json(o);
        }
        if (r.match("GET", "modules") != null) {
            JsonArray list = new JsonArray();
            userModules(u, null).forEach(m -> list.add(moduleHeader(m, r.base)));
            JsonObject o = new JsonObject();
            o.add("Modules", list);
            o.add("DeletedModuleIds", new JsonArray());
            return json(o);
        }
        if ((arg = r.match("GET", "module/*")) != null) {
            Object m = moduleFor(u, arg, null);
            return m instanceof Resp ? (Resp) m : json(moduleHeader((JsonObject) m, r.base));
        }
        if ((arg = r.match("GET", "form/active/id/*")) != null || (arg = r.match("GET", "timekeeping/id/*")) != null) {
            Object m = moduleFor(u, arg, r.path.startsWith("form") ? "Form" : "TimeKeeping|CrewTimekeeping");
            if (m instanceof Resp) {
                return (Resp) m;
            }
            JsonObject o = moduleHeader((JsonObject) m, r.base);
            o.add("Settings", ((JsonObject) m).get("Settings"));
            return json(o);
        }
        if ((arg = r.match("GET", "forms/langpack/*")) != null) {
            return languagePack(u, arg.split("/"));
        }
        if (r.match("GET", "gps/settings") != null) {
            JsonObject o = company.getAsJsonObject("GpsSettings").deepCopy();
            o.addProperty("IsEnabled", o.get("IsEnabled").getAsBoolean() && !userModules(u, "GpsTracking").isEmpty());
            return json(o);
        }
        if (r.match("GET", "modules/users") != null) {
            JsonArray list = new JsonArray();
            for (User x : users.values()) {
                // UserId, Name, RoutingModuleTypes in this order: the client reads them with a streaming parser.
                JsonObject o = new JsonObject();
                o.addProperty("UserId", x.id);
                o.addProperty("Name", x.name);
                JsonArray types = new JsonArray();
                for (String[] t : new String[][] {{"Dispatching", "Dispatching"}, {"FormRouting", "Form"}, {"Messaging", "Messaging"}}) {
                    if (!userModules(x, t[0]).isEmpty()) {
                        types.add(t[1]);
                    }
                }
                o.add("RoutingModuleTypes", types);
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("Users", list);
            Resp resp = json(o);
            resp.headers.put("Last-Modified", http(startedAt));
            return resp;
        }
        if (r.match("GET", "modules/groups") != null) {
            JsonObject o = new JsonObject();
            o.add("Groups", company.get("Groups"));
            return json(o);
        }
        if ((arg = r.match("GET", "custom-lists/definitions/*")) != null) {
            JsonObject list = customList(arg);
            if (list == null) {
                return error(404, "56", "The custom list definition does not exist");
            }
            JsonObject o = list.deepCopy();
            o.remove("Rows");
            return json(o);
        }
        if ((arg = r.match("GET", "custom-lists/data/*")) != null) {
            return customListData(arg, r.query);
        }
        return null;
    }

    private Resp languagePack(User u, String[] args) {
        JsonObject m = args.length == 2 ? module(Long.parseLong(args[0])) : null;
        boolean offered = false;
        if (m != null && m.has("LangPacks") && u.modules.contains(Long.parseLong(args[0]))) {
            for (JsonElement c : m.getAsJsonArray("LangPacks")) {
                offered |= c.getAsString().equals(args[1]);
            }
        }
        if (!offered) {
            return error(404, "37", "The language pack was not found");
        }
        // The pack is built from the form's own captions, then the data file's translations for
        // that culture are laid over it.
        JsonObject translations = new JsonObject();
        for (JsonElement pe : m.getAsJsonObject("Settings").getAsJsonObject("Form").getAsJsonArray("Pages")) {
            JsonObject page = pe.getAsJsonObject();
            String pagePath = "P:" + page.get("Index").getAsInt();
            translations.add(pagePath, item(page));
            for (JsonElement fe : page.getAsJsonArray("Fields")) {
                JsonObject field = fe.getAsJsonObject();
                String fieldPath = pagePath + ";F:" + field.get("Index").getAsInt();
                translations.add(fieldPath, item(field));
                if (field.has("Section")) {
                    for (JsonElement se : field.getAsJsonObject("Section").getAsJsonArray("Fields")) {
                        translations.add(fieldPath + ";SF:" + se.getAsJsonObject().get("Index").getAsInt(), item(se.getAsJsonObject()));
                    }
                }
            }
        }
        JsonObject pack = new JsonObject();
        pack.addProperty("Caption", m.get("Name").getAsString());
        pack.addProperty("Description", m.get("Description").getAsString());
        JsonObject overlay = modulesData.getAsJsonObject("LanguagePacks").getAsJsonObject(args[0] + "/" + args[1]);
        if (overlay != null) {
            pack.add("Caption", overlay.get("Caption"));
            pack.add("Description", overlay.get("Description"));
            for (Map.Entry<String, JsonElement> e : overlay.getAsJsonObject("Translations").entrySet()) {
                JsonObject target = translations.getAsJsonObject(e.getKey());
                if (target != null && e.getValue().isJsonPrimitive()) {
                    target.add("Caption", e.getValue());
                } else if (target != null) {
                    e.getValue().getAsJsonObject().entrySet().forEach(x -> target.add(x.getKey(), x.getValue()));
                }
            }
        }
        pack.addProperty("CompanyModuleId", Long.parseLong(args[0]));
        pack.addProperty("Culture", args[1]);
        pack.addProperty("ModifiedTimestamp", startedAt);
        pack.add("Translations", translations);
        pack.add("Version", m.get("Version"));
        JsonObject o = new JsonObject();
        o.addProperty("CompanyModuleId", Long.parseLong(args[0]));
        o.addProperty("Culture", args[1]);
        o.add("LanguagePack", pack);
        return json(o);
    }

    private static JsonObject item(JsonObject captioned) {
        JsonObject o = new JsonObject();
        o.add("Caption", captioned.get("Caption"));
        if (captioned.has("LookupValues")) {
            o.add("LookupValues", captioned.get("LookupValues"));
        }
        return o;
    }

    private JsonObject customList(String id) {
        for (JsonElement e : modulesData.getAsJsonArray("CustomLists")) {
            if (e.getAsJsonObject().get("CompanyModuleId").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private Resp customListData(String id, Map<String, String> query) {
        JsonObject list = customList(id);
        if (list == null) {
            return error(404, "56", "The custom list definition does not exist");
        }
        int column = Integer.parseInt(query.getOrDefault("search_column_index", "0"));
        String search = query.getOrDefault("search_value", "").toLowerCase(Locale.ROOT);
        int pageIndex = Integer.parseInt(query.getOrDefault("page_index", "0"));
        int pageSize = Integer.parseInt(query.getOrDefault("page_size", "20"));
        if (pageIndex < 0 || pageSize <= 0) {
            return error(400, "19", "Invalid page index or page size");
        }
        List<JsonArray> found = new ArrayList<>();
        for (JsonElement e : list.getAsJsonArray("Rows")) {
            JsonArray row = e.getAsJsonArray();
            if (column < row.size() && row.get(column).getAsString().toLowerCase(Locale.ROOT).contains(search)) {
                found.add(row);
            }
        }
        JsonArray data = new JsonArray();
        for (int i = pageIndex * pageSize; i < Math.min(found.size(), (pageIndex + 1) * pageSize); i++) {
            JsonArray values = new JsonArray();
            for (int c = 0; c < found.get(i).size(); c++) {
                JsonObject v = new JsonObject();
                v.addProperty("ColumnIndex", c);
                v.add("Value", found.get(i).get(c));
                values.add(v);
            }
            JsonObject row = new JsonObject();
            row.add("ColumnValues", values);
            data.add(row);
        }
        JsonObject o = new JsonObject();
        o.add("Version", list.get("Version"));
        o.add("Data", data);
        return json(o);
    }

    /** A plain square in the module's colour (the company's accent colour for the logo), as PNG. */
    private Resp icon(String name) {
        byte[] png = icons.get(name);
        if (png == null) {
            String color = null;
            if (name.equals("logo.png")) {
                color = company.getAsJsonObject("Theme").get("AccentColor").getAsString();
            } else if (name.matches("\\d+\\.png") && module(Long.parseLong(name.replace(".png", ""))) != null) {
                color = module(Long.parseLong(name.replace(".png", ""))).get("Color").getAsString();
            }
            if (color == null) {
                return error(404, "14", "No data");
            }
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(Color.decode(color));
            g.fillRect(0, 0, 96, 96);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            png = out.toByteArray();
            icons.put(name, png);
        }
        return new Resp(200, "image/png", png);
    }

    // ---------------------------------------------------------------------------------------
    // Binaries: upload URLs are handed out per binary id, the app PUTs the bytes there.

    JsonArray uploadUrls(Req r, String kind) {
        JsonArray list = new JsonArray();
        for (JsonElement id : r.obj().getAsJsonArray("Ids")) {
            uploadTypes.put(id.getAsString(), kind);
            JsonObject o = new JsonObject();
            o.add("Id", id);
            o.addProperty("Url", r.base + "/blobs/" + id.getAsString());
            o.addProperty("Expiration", iso(System.currentTimeMillis() + 3600_000L));
            list.add(o);
        }
        return list;
    }

    private Resp putBlob(Req r, String id) {
        if (!uploadTypes.containsKey(id)) {
            return error(403, "17", "No upload URL was issued for this binary");
        }
        blobs.put(id, r.body);
        String type = r.header("Content-Type");
        blobTypes.put(id, type != null ? type : "application/octet-stream");
        return new Resp(201, null, null);
    }

    // ---------------------------------------------------------------------------------------
    // Shared helpers

    /** Records the outcome of a submitted item and answers with its status-check URL. */
    Resp submitted(Req r, User u, String kind, String error) {
        ItemStatus st = new ItemStatus();
        st.userId = u.id;
        st.kind = kind;
        st.error = error;
        long id = nextStatusId++;
        statuses.put(id, st);
        JsonObject o = new JsonObject();
        o.addProperty("StatusCheckUrl", r.base + "/api/v1/status/" + id);
        return json(o);
    }

    static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    static long num(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsLong() : -1L;
    }

    static String iso(long ms) {
        return ISO.format(Instant.ofEpochMilli(ms));
    }

    static String http(long ms) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC));
    }

    static long parseHttp(String s) {
        try {
            return s == null ? 0 : ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    JsonObject userRef(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", u.id);
        o.addProperty("UserId", u.id);
        o.addProperty("Name", u.name);
        return o;
    }

    /** The group with that id and all groups below it, from the company's group tree. */
    static void collectGroups(JsonArray tree, long id, boolean inside, Set<Long> out) {
        for (JsonElement e : tree) {
            JsonObject g = e.getAsJsonObject();
            boolean hit = inside || g.get("GroupId").getAsLong() == id;
            if (hit) {
                out.add(g.get("GroupId").getAsLong());
            }
            collectGroups(g.getAsJsonArray("SubGroups"), id, hit, out);
        }
    }

    /** The users named, plus the members of the groups named (sub-groups included). */
    Set<User> resolve(JsonArray userIds, JsonArray groupIds) {
        Set<User> out = new LinkedHashSet<>();
        if (userIds != null) {
            userIds.forEach(id -> {
                if (users.containsKey(id.getAsInt())) {
                    out.add(users.get(id.getAsInt()));
                }
            });
        }
        Set<Long> groups = new LinkedHashSet<>();
        if (groupIds != null) {
            groupIds.forEach(id -> collectGroups(company.getAsJsonArray("Groups"), id.getAsLong(), false, groups));
        }
        for (User u : users.values()) {
            for (long g : u.groups) {
                if (groups.contains(g)) {
                    out.add(u);
                }
            }
        }
        return out;
    }

    /** Finds a group object anywhere in the tree. */
    static JsonObject group(JsonArray tree, long id) {
        for (JsonElement e : tree) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("GroupId").getAsLong() == id) {
                return g;
            }
            JsonObject sub = group(g.getAsJsonArray("SubGroups"), id);
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }
}
