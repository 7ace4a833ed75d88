/*
 * StubApiServer: a stand-in for the app's server API (the real server cannot be reached here), for the tests and
 * for the local start. JDK HttpServer + Gson, bound to 127.0.0.1 on a port chosen at start.
 *
 * It answers POST /api/ with every verb the app sends (single calls {"APIRequests":[{...}]}, combined calls
 * {"APIRequests":{"id":{...}}} and the multipart form of UpdateAccountInfo), from the catalogue in
 * stubs/server/catalogue.json and from accounts, tokens, lightboxes, downloads, reports and devices kept in memory.
 * Any signed-in account can read or copy a lightbox by its id (as a shared link does); only its owner changes it.
 * The same server serves the placeholder images, the download files (after one redirect), the uploaded faces,
 * picture pages, the app's fixed CC0 cover and credits page, the browser sign-in (/api/login.php) and the
 * log upload (/api/service.php).
 * Nothing in the protocol adds credits: accounts start with 0 credits and 0 subscriptions; tests give them
 * with setCredits. A download can be made again for a year (tests age downloads with backdateDownloads).
 */
package com.quarolin.buyer.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.quarolin.buyer.stub.StubCatalogue.Cat;
import com.quarolin.buyer.stub.StubCatalogue.Offer;
import com.quarolin.buyer.stub.StubCatalogue.Pic;

import static com.quarolin.buyer.stub.StubCatalogue.obj;
import static com.quarolin.buyer.stub.StubCatalogue.put;

public class StubApiServer {
    // Error codes. 200/202/205 are among the app's token codes (it re-authenticates once and resends),
    // 3000-3002 its email codes; the app shows the messages of the others.
    static final int ERR_REQUEST = 100, ERR_LOGIN = 110, ERR_NEED_USER = 111, ERR_PARAM = 120, ERR_NOT_FOUND = 130,
            ERR_CREDITS = 140, ERR_NOT_FREE = 141, ERR_LIGHTBOX_NAME = 150,
            ERR_TOKEN_MISSING = 200, ERR_TOKEN_INVALID = 202, ERR_TOKEN_EXPIRED = 205,
            ERR_NO_EMAIL = 3000, ERR_INVALID_EMAIL = 3001, ERR_EMAIL_TAKEN = 3002,
            ERR_USERNAME_TAKEN = 3003, ERR_INVALID_USERNAME = 3004, ERR_PASSWORD = 3005, ERR_NO_ACCOUNT = 3006;
    private static final long DAY_MS = 24L * 3600 * 1000, TOKEN_IDLE_MS = DAY_MS, ONLINE_MS = 15L * 60 * 1000,
            REDOWNLOAD_MS = 365 * DAY_MS;
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_.-]{3,30}");
    private static final Set<String> USER_VERBS = new HashSet<>(Arrays.asList("GetAccountInfo", "UpdateAccountInfo",
            "RegisterDevice", "GetLightboxes", "GetLightbox", "CopyLightbox", "GetLightboxImages", "AddLightboxImage",
            "DeleteLightboxImage", "DeleteLightboxImages", "CreateLightbox", "UpdateLightbox", "DeleteLightbox",
            "GetDownloadedImages", "DownloadFreeImage", "DownloadPaidImage"));

    /** One upload of the app's log (RemoteLog.sendLog): the form fields and the log file. */
    public static final class LogUpload {
        public final Map<String, String> fields;
        public final String fileName;
        public final byte[] file;

        LogUpload(Map<String, String> fields, String fileName, byte[] file) {
            this.fields = fields; this.fileName = fileName; this.file = file;
        }
    }

    static final class Account {
        String clientId, username, password, email, firstName = "", lastName = "", address = "", city = "", state = "",
                zipCode = "", phone = "", countryId = "", subscriptionsEnd = "";
        int credits, subscriptions, faceVersion, recoveryRequests;
        byte[] face;
        final List<Lightbox> lightboxes = new ArrayList<>();
        final List<Download> downloads = new ArrayList<>();
        final List<JsonObject> reports = new ArrayList<>(), messages = new ArrayList<>();
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
    }
    static final class Lightbox { String id, name, client; long created; Account owner; final List<String> images = new ArrayList<>(); }
    static final class Download { String token, imageId, size, license, name; long time; }
    static final class Session { Account account; long lastUsed; boolean expired; }
    static final class Part { String name, fileName; byte[] data; }
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    private final StubCatalogue catalogue;
    private final HttpServer http;
    private final ExecutorService executor;
    private final String host;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by lower-case username
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Download> files = new HashMap<>();           // by download token
    private final Map<String, Integer> searchCounts = new HashMap<>();
    private final List<JsonObject> guestReports = new ArrayList<>(), guestMessages = new ArrayList<>();
    private final List<LogUpload> logUploads = new CopyOnWriteArrayList<>();
    private final Set<String> refused = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();
    private int nextClientId = 5001, nextLightboxId = 70001;

    private StubApiServer(StubCatalogue catalogue, int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.catalogue = catalogue;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        host = "http://127.0.0.1:" + http.getAddress().getPort();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
    }

    // ---- public API for the tests and the local start -----------------------------------------------------------

    public static StubApiServer start() throws IOException { return start(0); }

    /** Starts on 127.0.0.1:port (0 = a free port) and prints the base URL. */
    public static StubApiServer start(int port) throws IOException {
        StubApiServer server = new StubApiServer(StubCatalogue.load(), port);
        server.http.start();
        System.out.println("StubApiServer listening on " + server.baseUrl() + " (port " + server.port() + ")");
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    /** http://127.0.0.1:PORT/api/ : each fixed URL of the app maps to http://127.0.0.1:PORT/<same path>. */
    public String baseUrl() { return host + "/api/"; }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** For tests only: sets an account's credits and subscription downloads (the website sells them). */
    public synchronized void setCredits(String username, int credits, int subscriptions) {
        Account a = accounts.get(username.toLowerCase(Locale.ROOT));
        if (a == null) throw new IllegalArgumentException("no account " + username);
        a.credits = credits;
        a.subscriptions = subscriptions;
        a.subscriptionsEnd = subscriptions > 0 ? day(System.currentTimeMillis() + 30 * DAY_MS) : "";
    }

    /** For tests only: creates an account as CreateAccount does (0 credits); throws when it is refused. */
    public synchronized void createAccount(String username, String password, String email) {
        JsonObject r = createAccount(Map.of("Username", username, "Password", password, "Email", email));
        if (r.has("ErrorMessage")) throw new IllegalArgumentException(r.get("ErrorMessage").getAsString());
    }

    /** For tests only: moves the account's downloads back by days, as if they had been made that long ago. */
    public synchronized void backdateDownloads(String username, int days) {
        for (Download d : accounts.get(username.toLowerCase(Locale.ROOT)).downloads) d.time -= days * DAY_MS;
    }

    /** For tests only: the account as GetAccountInfo shows it, plus lightboxes, downloads, reports, devices, messages. */
    public synchronized JsonObject account(String username) {
        Account a = accounts.get(username.toLowerCase(Locale.ROOT));
        if (a == null) return null;
        List<JsonObject> lightboxes = new ArrayList<>(), downloads = new ArrayList<>();
        for (Lightbox lb : a.lightboxes) lightboxes.add(lightboxJson(a, lb));
        for (Download d : a.downloads) downloads.add(redownload(d));
        return put(accountInfo(a), "Lightboxes", toArray(lightboxes), "PreviousDownloads", toArray(downloads),
                "Reports", toArray(a.reports), "Devices", toArray(new ArrayList<>(a.devices.values())),
                "Messages", toArray(a.messages), "RecoveryRequests", a.recoveryRequests);
    }

    /** For tests only: the next call of verb is refused with a server error, as in a passing server fault. */
    public void refuseNext(String verb) { refused.add(verb); }

    /** For tests only: the log uploads received on /api/service.php, oldest first. */
    public List<LogUpload> logUploads() { return Collections.unmodifiableList(logUploads); }

    public static void main(String[] args) throws Exception {
        StubApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    // ---- HTTP --------------------------------------------------------------------------------------------------

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/api/") || path.equals("/api")) api(ex);
            else if (path.equals("/api/service.php")) logUpload(ex);
            else if (path.equals("/api/login.php")) webLogin(ex);
            else if (path.startsWith("/images/") || path.matches("/[tb]/[^/]+\\.jpg")) image(ex, path);
            else if (path.startsWith("/files/")) file(ex, path);
            else if (path.startsWith("/faces/")) face(ex, path);
            else if (path.startsWith("/photo/")) photoPage(ex, path);
            else if (path.equals("/credits")) send(ex, 200, "text/html; charset=utf-8", ("<html><body><p>Credits and subscriptions are sold"
                    + " on the website; this stand-in server sells none.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            else text(ex, 404, "Not found");
        } catch (RuntimeException e) {
            e.printStackTrace();
            text(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean noBody = body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, noBody ? -1 : body.length);
        if (!noBody) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static void text(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, null, new byte[0]);
    }

    private void api(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            text(ex, 405, "POST only");
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JsonObject out;
        try {
            byte[] json = body, face = null;
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                json = null;
                for (Part p : multipart(body, type)) {
                    if ("Request".equals(p.name)) json = p.data;
                    else if ("Face".equals(p.name)) face = p.data;
                }
                if (json == null) throw new ApiError(ERR_REQUEST, "Missing Request part");
            }
            JsonElement requests = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject().get("APIRequests");
            if (requests == null) throw new ApiError(ERR_REQUEST, "Missing APIRequests");
            out = dispatch(requests, face);
        } catch (ApiError e) {
            out = error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            out = error(ERR_REQUEST, "Invalid request: " + e.getMessage());
        }
        send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An array answers each call in order; an object keyed by request id (combined call) answers by the same ids. */
    private synchronized JsonObject dispatch(JsonElement requests, byte[] face) {
        if (requests.isJsonArray()) {
            JsonArray responses = new JsonArray();
            for (JsonElement r : requests.getAsJsonArray()) responses.add(call(r.getAsJsonObject(), face));
            return ok("APIResponses", responses);
        }
        JsonObject responses = new JsonObject();
        for (Map.Entry<String, JsonElement> e : requests.getAsJsonObject().entrySet()) {
            JsonObject r = call(e.getValue().getAsJsonObject(), face);
            // A token error fails the whole combined call, so that the app re-authenticates and resends it.
            if (r.has("ErrorCode") && r.get("ErrorCode").getAsInt() >= 200 && r.get("ErrorCode").getAsInt() <= 208) return r;
            responses.add(e.getKey(), put(r, "RequestId", e.getKey()));
        }
        return ok("APIResponses", responses);
    }

    private static JsonObject ok(Object... kv) { return put(obj("Status", "Success"), kv); }

    private static JsonObject error(int code, String message) {
        return obj("Status", "Error", "ErrorCode", code, "ErrorMessage", message);
    }

    // ---- verbs -------------------------------------------------------------------------------------------------

    private JsonObject call(JsonObject request, byte[] face) {
        Map<String, String> p = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : request.entrySet()) {
            if (e.getValue().isJsonPrimitive()) p.put(e.getKey(), e.getValue().getAsString());
        }
        String verb = p.getOrDefault("Verb", "");
        if (refused.remove(verb)) return error(ERR_REQUEST, "Service unavailable, try again later");
        try {
            if (verb.equals("Authenticate")) return authenticate(p);
            String token = p.get("AuthToken");
            if (token == null || token.isEmpty()) return error(ERR_TOKEN_MISSING, "Authentication token missing");
            Session s = sessions.get(token);
            long now = System.currentTimeMillis();
            if (s == null) return error(ERR_TOKEN_INVALID, "Invalid authentication token");
            if (s.expired || now - s.lastUsed > TOKEN_IDLE_MS) {
                s.expired = true;
                return error(ERR_TOKEN_EXPIRED, "Authentication token expired");
            }
            s.lastUsed = now;
            if ("1".equals(p.get("_ForceExpiredToken"))) s.expired = true;   // the app's way to test re-authentication
            if (s.account == null && USER_VERBS.contains(verb)) return error(ERR_NEED_USER, "Please log in first");
            return verb(verb, p, request, s.account, face);
        } catch (ApiError e) {
            return error(e.code, e.getMessage());
        } catch (NumberFormatException e) {
            return error(ERR_PARAM, "Invalid number: " + e.getMessage());
        }
    }

    private JsonObject verb(String verb, Map<String, String> p, JsonObject request, Account a, byte[] face) {
        String inLightboxId = p.get("InLightboxId");
        switch (verb) {
            // ---- account
            case "GetTokenInfo": return ok("Username", a == null ? "" : a.username, "Anonymous", a == null ? "1" : "0");
            case "GetAccountInfo": return accountInfo(a);
            case "CreateAccount": return createAccount(p);
            case "CheckUsername": {
                String name = p.getOrDefault("Username", "");
                boolean taken = usernameTaken(name);
                return ok("UsernameTaken", taken ? 1 : 0, "SuggestedUsername", taken || name.length() < 6 ? suggestUsername(name) : "");
            }
            case "CheckEmail":
                checkEmail(p.get("Email"));
                return ok();
            case "UpdateAccountInfo": return updateAccount(a, p, face);
            case "GetAccountLists": return ok("States", strings(catalogue.data.states), "Countries", strings(catalogue.data.countries));
            case "Contact": {
                JsonObject m = obj("Email", p.getOrDefault("Email", a == null ? "" : a.email), "Message", need(p, "Message"),
                        "Time", time(System.currentTimeMillis()));
                (a == null ? guestMessages : a.messages).add(m);
                return ok();
            }
            case "RecoverPassword": {
                Account found = p.containsKey("Email") ? byEmail(p.get("Email")) : accounts.get(p.getOrDefault("Username", "").toLowerCase(Locale.ROOT));
                if (found == null) throw new ApiError(ERR_NO_ACCOUNT, "No account matches this username or email");
                found.recoveryRequests++;
                return ok();
            }
            case "RegisterDevice": {
                JsonObject device = new JsonObject();
                for (String k : new String[] {"AppOS", "AppName", "AppVersion", "DeviceUId", "DeviceToken", "DeviceName", "DeviceModel", "DeviceVersion"}) {
                    device.addProperty(k, p.getOrDefault(k, ""));
                }
                String deviceToken = need(p, "DeviceToken");
                for (Account other : accounts.values()) other.devices.remove(deviceToken);
                a.devices.put(deviceToken, device);
                return ok();
            }
            case "UnregisterDevice": {
                String deviceToken = need(p, "DeviceToken");
                for (Account other : accounts.values()) other.devices.remove(deviceToken);
                return ok();
            }
            // ---- categories and home
            case "GetCategories": {
                JsonArray array = new JsonArray();
                JsonObject byId = new JsonObject();
                for (Cat c : catalogue.cats.values()) {
                    array.add(catalogue.category(host, c));
                    byId.add(c.id, catalogue.category(host, c));
                }
                return ok("Categories", "Hash".equalsIgnoreCase(p.get("ReturnType")) ? byId : array);
            }
            case "GetTopCategoryImages": {
                JsonArray array = new JsonArray();
                for (Cat c : catalogue.cats.values()) if (c.parent.equals("0")) array.add(catalogue.category(host, c));
                return ok("CategoryImages", array);
            }
            case "GetShowcaseImages": {
                List<String> urls = new ArrayList<>();
                for (String id : catalogue.data.showcase) if (catalogue.pics.containsKey(id)) urls.add(StubCatalogue.previewUrl(host, catalogue.pics.get(id)));
                return ok("Images", toArray(urls));
            }
            case "GetEditorsChoiceImages":
            case "GetFeaturedContributorImages": {
                boolean editors = verb.equals("GetEditorsChoiceImages");
                List<Pic> list = new ArrayList<>();
                for (Pic pic : catalogue.pics.values()) if (editors ? pic.editorsChoice : !pic.free && catalogue.author(pic).featured) list.add(pic);
                catalogue.sort(list, editors ? "LatestUploads" : "MostDownloaded", null);
                return page(list, p, a, inLightboxId, 40);
            }
            case "GetCommunityStats": return communityStats();
            case "GetDailyImage": return dailyImage(p);
            // ---- search
            case "SearchPaidImages":
            case "SearchFreeImages": return search(p, a, verb.equals("SearchFreeImages"));
            case "GetRelatedSearches": {
                String keywords = p.getOrDefault("Keywords", "");
                return ok("RelatedSearches", toArray(catalogue.relatedSearches(keywords)), "SearchSuggestions", toArray(catalogue.searchSuggestions(keywords)));
            }
            case "GetPopularSearches": {
                // What was searched here most, then the catalogue's most downloaded keywords.
                Set<String> popular = new LinkedHashSet<>(StubCatalogue.topKeys(searchCounts, 10));
                for (String k : StubCatalogue.topKeys(catalogue.keywordWeights(new ArrayList<>(catalogue.pics.values())), 10)) {
                    if (popular.size() < 10) popular.add(k);
                }
                return ok("PopularSearches", toArray(new ArrayList<>(popular)));
            }
            // ---- images
            case "GetPaidImage":
            case "GetFreeImage": {
                Pic pic = image(p);
                if (verb.equals("GetFreeImage") && !pic.free) throw new ApiError(ERR_NOT_FREE, "This image is not free");
                return imageDetails(pic, a, inLightboxId);
            }
            case "GetSimilarImages": return page(catalogue.similar(image(p)), p, a, inLightboxId, 40);
            case "GetRelatedImages": return relatedImages(image(p), a, inLightboxId);
            case "ReportAbuse": {
                JsonObject report = obj("ImageId", image(p).id, "Reason", p.getOrDefault("Reason", ""), "Time", time(System.currentTimeMillis()));
                (a == null ? guestReports : a.reports).add(report);
                return ok();
            }
            // ---- lightboxes (in creation order; images newest first)
            case "GetLightboxes": {
                int page = Math.max(1, intParam(p, "Page", 1)), size = Math.max(1, intParam(p, "PageSize", 20));
                List<JsonObject> list = new ArrayList<>();
                for (long i = (long) (page - 1) * size; i < Math.min(a.lightboxes.size(), (long) page * size); i++) {
                    list.add(lightboxJson(a, a.lightboxes.get((int) i)));
                }
                return ok("Lightboxes", toArray(list), "LightboxesCount", String.valueOf(a.lightboxes.size()));
            }
            case "GetLightbox": return ok("Lightbox", lightboxJson(a, anyLightbox(p)));
            case "CopyLightbox": {
                Lightbox from = anyLightbox(p);
                String name = from.name + " copy";
                for (int n = 2; byName(a, name) != null; n++) name = from.name + " copy " + n;
                Lightbox copy = newLightbox(a, name, from.client);
                copy.images.addAll(from.images);
                return ok("LightboxId", copy.id);
            }
            case "GetLightboxImages": {
                Lightbox lb = anyLightbox(p);
                List<Pic> list = new ArrayList<>();
                for (String id : lb.images) if (catalogue.pics.containsKey(id)) list.add(catalogue.pics.get(id));
                return page(list, p, a, lb.id, 40);
            }
            case "AddLightboxImage": {
                Lightbox lb = lightbox(a, p);
                Pic pic = image(p);
                if (!lb.images.contains(pic.id)) lb.images.add(0, pic.id);
                return ok();
            }
            case "DeleteLightboxImage":
                if (!lightbox(a, p).images.remove(need(p, "ImageId"))) throw new ApiError(ERR_NOT_FOUND, "The image is not in this lightbox");
                return ok();
            case "DeleteLightboxImages": {
                Lightbox lb = lightbox(a, p);
                JsonElement ids = request.get("ImageIds");
                if (ids == null || !ids.isJsonArray()) throw new ApiError(ERR_PARAM, "Missing parameter ImageIds");
                for (JsonElement id : ids.getAsJsonArray()) lb.images.remove(id.getAsString());
                return ok();
            }
            case "CreateLightbox":
            case "UpdateLightbox": {
                Lightbox lb = verb.equals("UpdateLightbox") ? lightbox(a, p) : null;
                String name = need(p, "LightboxName").trim();
                Lightbox same = byName(a, name);
                if (same != null && same != lb) throw new ApiError(ERR_LIGHTBOX_NAME, "You already have a lightbox named " + name);
                if (lb != null) lb.name = name;
                return lb != null ? ok() : ok("LightboxId", newLightbox(a, name, p.getOrDefault("ClientName", "")).id);
            }
            case "DeleteLightbox":
                a.lightboxes.remove(lightbox(a, p));
                return ok();
            // ---- downloads and purchases
            case "GetDownloadedImages": return downloadedImages(a, p);
            case "DownloadFreeImage": {
                Pic pic = image(p);
                if (!pic.free) throw new ApiError(ERR_NOT_FREE, "This image is not free");
                List<Offer> offers = catalogue.offers(pic);
                String size = offers.get(offers.size() - 1).size;   // the largest
                Download d = findDownload(a, pic.id, size, pic.license);
                if (d == null) pic.downloads++;
                return ok("DownloadURL", downloadUrl(record(a, d, pic, size, pic.license)));
            }
            case "DownloadPaidImage": return buy(a, p);
            default: return error(ERR_REQUEST, "Unknown verb: " + verb);
        }
    }

    private JsonObject authenticate(Map<String, String> p) {
        Account a = null;
        if (p.containsKey("Email") || p.containsKey("Username") || p.containsKey("Password")) {
            a = p.containsKey("Email") ? byEmail(p.get("Email")) : accounts.get(p.getOrDefault("Username", "").toLowerCase(Locale.ROOT));
            if (a == null || !a.password.equals(p.get("Password"))) return error(ERR_LOGIN, "Invalid username or password");
        }
        Session s = new Session();
        s.account = a;
        s.lastUsed = System.currentTimeMillis();
        String token = randomToken();
        sessions.put(token, s);
        return ok("APIUrl", baseUrl(), "AuthToken", token);
    }

    private JsonObject createAccount(Map<String, String> p) {
        try {
            String username = p.getOrDefault("Username", "").trim(), password = p.getOrDefault("Password", "");
            if (!USERNAME.matcher(username).matches()) throw new ApiError(ERR_INVALID_USERNAME, "Usernames have 3 to 30 letters, digits, '.', '_' or '-'");
            if (usernameTaken(username)) throw new ApiError(ERR_USERNAME_TAKEN, "This username is already taken");
            checkEmail(p.get("Email"));
            if (password.length() < 6) throw new ApiError(ERR_PASSWORD, "Passwords need at least 6 characters");
            Account a = new Account();
            a.clientId = String.valueOf(nextClientId++);
            a.username = username;
            a.password = password;
            a.email = p.get("Email").trim();
            accounts.put(username.toLowerCase(Locale.ROOT), a);
            return ok("ClientId", a.clientId);
        } catch (ApiError e) {
            return error(e.code, e.getMessage());
        }
    }

    private void checkEmail(String email) {
        if (email == null || email.trim().isEmpty()) throw new ApiError(ERR_NO_EMAIL, "Please provide an email address");
        if (!EMAIL.matcher(email.trim()).matches()) throw new ApiError(ERR_INVALID_EMAIL, "Invalid email address");
        if (byEmail(email) != null) throw new ApiError(ERR_EMAIL_TAKEN, "This email address is already registered");
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) if (email != null && a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private boolean usernameTaken(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        return accounts.containsKey(key) || catalogue.authors.containsKey(key);
    }

    /** The name's letters and digits, padded to 6 characters or numbered until free: "ann" gives "ann001". */
    private String suggestUsername(String name) {
        String base = name.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
        if (base.isEmpty()) base = "user";
        String candidate = base;
        for (int n = 1; candidate.length() < 6 || usernameTaken(candidate); n++) {
            candidate = base.length() + String.valueOf(n).length() < 6 ? String.format("%s%0" + (6 - base.length()) + "d", base, n) : base + n;
        }
        return candidate;
    }

    private JsonObject accountInfo(Account a) {
        return ok("Username", a.username, "FirstName", a.firstName, "LastName", a.lastName, "ZipCode", a.zipCode,
                "Country", catalogue.data.countries.getOrDefault(a.countryId, ""), "CountryId", a.countryId, "State", a.state,
                "Address", a.address, "Phone", a.phone, "City", a.city, "Company", "", "ClientId", a.clientId, "Message", "",
                "Email", a.email, "Credits", String.valueOf(a.credits),
                "Face", a.face == null ? null : host + "/faces/" + a.clientId + ".jpg?v=" + a.faceVersion,
                "Sales", "0", "Subscriptions", String.valueOf(a.subscriptions), "Downloads", String.valueOf(a.downloads.size()),
                "Uploads", "0", "Earnings", "0.00",
                "SubscriptionsReset", a.subscriptionsEnd.isEmpty() ? "" : day(System.currentTimeMillis() + DAY_MS),
                "SubscriptionsEnd", a.subscriptionsEnd);
    }

    /** Name is "first last"; State of the United States (224) arrives as a state id and is kept as its name. */
    private JsonObject updateAccount(Account a, Map<String, String> p, byte[] face) {
        String countryId = p.get("CountryId");
        if (countryId != null && !countryId.isEmpty() && !catalogue.data.countries.containsKey(countryId)) throw new ApiError(ERR_PARAM, "Unknown country");
        if (p.containsKey("Name")) {
            String name = p.get("Name").trim();
            int space = name.indexOf(' ');
            a.firstName = space < 0 ? name : name.substring(0, space);
            a.lastName = space < 0 ? "" : name.substring(space + 1).trim();
        }
        if (p.containsKey("City")) a.city = p.get("City");
        if (p.containsKey("Address")) a.address = p.get("Address");
        if (p.containsKey("ZipCode")) a.zipCode = p.get("ZipCode");
        if (p.containsKey("Phone")) a.phone = p.get("Phone");
        if (countryId != null) a.countryId = countryId;
        if (p.containsKey("State")) a.state = "224".equals(a.countryId) ? catalogue.data.states.getOrDefault(p.get("State"), p.get("State")) : p.get("State");
        if (face != null && face.length > 0) {
            a.face = face;
            a.faceVersion++;
        }
        return ok();
    }

    private JsonObject communityStats() {
        long now = System.currentTimeMillis();
        String monthAgo = day(now - 30 * DAY_MS);
        int monthly = 0, guests = 0, collections = 0;
        for (Pic p : catalogue.pics.values()) if (p.uploaded.compareTo(monthAgo) >= 0) monthly++;
        Set<Account> online = new HashSet<>();
        for (Session s : sessions.values()) {
            if (s.expired || now - s.lastUsed > ONLINE_MS) continue;
            if (s.account == null) guests++;
            else online.add(s.account);
        }
        for (Account a : accounts.values()) collections += a.lightboxes.size();
        return ok("PendingImages", "0", "TotalFiles", String.valueOf(catalogue.pics.size()), "MonthlyImages", String.valueOf(monthly),
                "TotalUsers", String.valueOf(accounts.size() + catalogue.authors.size()), "Photographers", String.valueOf(catalogue.authors.size()),
                "UsersOnline", String.valueOf(online.size()), "GuestsOnline", String.valueOf(guests),
                "Collections", String.valueOf(collections), "BoardThreads", "0", "BoardPosts", "0");
    }

    /** The picture of the day for Date and Orientation (with its wallpaper Url), and the next ones as AlternateImages. */
    private JsonObject dailyImage(Map<String, String> p) {
        boolean portrait = "Portrait".equalsIgnoreCase(p.get("Orientation"));
        List<Pic> list = new ArrayList<>();
        for (Pic pic : catalogue.pics.values()) if (!pic.sensitive && (pic.height > pic.width) == portrait) list.add(pic);
        if (list.isEmpty()) throw new ApiError(ERR_NOT_FOUND, "No daily image");
        int first = (p.getOrDefault("Date", day(System.currentTimeMillis())).hashCode() & 0x7fffffff) % list.size();
        JsonArray alternates = new JsonArray();
        for (int i = 1; i < Math.min(5, list.size()); i++) alternates.add(dailyJson(list.get((first + i) % list.size())));
        return put(dailyJson(list.get(first)), "Status", "Success", "AlternateImages", alternates);
    }

    private JsonObject dailyJson(Pic pic) { return put(catalogue.listing(host, pic), "Image", host + "/images/w/" + pic.id + ".jpg"); }

    /** Without matches for the keywords, searches the nearest catalogue words instead and says so in SuggestedKeywords. */
    private JsonObject search(Map<String, String> p, Account a, boolean free) {
        List<Pic> list = catalogue.search(p, free);
        String keywords = p.getOrDefault("Keywords", "").trim(), suggested = null;
        if (list.isEmpty() && !keywords.isEmpty() && (suggested = catalogue.suggest(keywords)) != null) {
            Map<String, String> q = new HashMap<>(p);
            q.put("Keywords", suggested);
            list = catalogue.search(q, free);
            if (list.isEmpty()) suggested = null;
        }
        if (!keywords.isEmpty() && !list.isEmpty() && intParam(p, "Page", 1) == 1) {
            searchCounts.merge(suggested != null ? suggested : keywords.toLowerCase(Locale.ROOT), 1, Integer::sum);
        }
        return put(page(list, p, a, p.get("InLightboxId"), 40), "SuggestedKeywords", suggested);
    }

    /** Image, Sizes, Licenses and Prices (a Price carries Redownload when the account bought that size before). */
    private JsonObject imageDetails(Pic pic, Account a, String inLightboxId) {
        List<JsonObject> sizes = new ArrayList<>(), prices = new ArrayList<>();
        List<Offer> offers = catalogue.offers(pic);
        String defaultSize = catalogue.offer(pic, catalogue.data.defaultSize) != null ? catalogue.data.defaultSize : offers.get(offers.size() - 1).size;
        for (Offer off : offers) {
            sizes.add(obj("Size", off.size, "ShortName", off.size, "FullName", off.name, "Width", String.valueOf(off.width),
                    "Height", String.valueOf(off.height), "Default", off.size.equals(defaultSize) ? "1" : "0", "FileSize", String.valueOf(off.fileSize)));
            Download d = a == null ? null : findDownload(a, pic.id, off.size, pic.license);
            prices.add(obj("Size", off.size, "License", pic.license, "Price", String.valueOf(off.price), "PriceUnit", pic.unit,
                    "Redownload", d == null ? null : redownload(d)));
        }
        StubCatalogue.Lic lic = catalogue.data.licenses.get(pic.license);
        JsonObject license = obj("License", pic.license, "ShortName", lic.shortName, "FullName", lic.fullName, "Link", lic.link, "Default", "1");
        return ok("Image", item(pic, a, inLightboxId), "Sizes", toArray(sizes), "Licenses", toArray(List.of(license)), "Prices", toArray(prices));
    }

    /** Sections "More from <author>", "Similar images" and "More in <category>", each with a More call for the rest. */
    private JsonObject relatedImages(Pic pic, Account a, String inLightboxId) {
        String searchVerb = pic.free ? "SearchFreeImages" : "SearchPaidImages";
        Map<String, String> byAuthor = Map.of("FromContributor", pic.author, "OrderBy", "BestSelling");
        Map<String, String> byCategory = Map.of("CategoryId", pic.category, "OrderBy", "MostRelevant");
        JsonArray sections = new JsonArray();
        section(sections, "More from " + catalogue.author(pic).name, catalogue.search(byAuthor, pic.free), pic, a, inLightboxId, searchVerb, byAuthor);
        section(sections, "Similar images", catalogue.similar(pic), pic, a, inLightboxId, "GetSimilarImages", Map.of("ImageId", pic.id));
        section(sections, "More in " + catalogue.cats.get(pic.category).name, catalogue.search(byCategory, pic.free), pic, a, inLightboxId, searchVerb, byCategory);
        return ok("RelatedImages", sections);
    }

    private void section(JsonArray sections, String title, List<Pic> pics, Pic self, Account a, String inLightboxId,
                         String verb, Map<String, String> params) {
        JsonArray images = new JsonArray();
        for (Pic p : pics) if (p != self && images.size() < 10) images.add(item(p, a, inLightboxId));
        JsonObject more = obj("Verb", verb);
        params.forEach(more::addProperty);
        if (images.size() > 0) sections.add(obj("Title", title, "Images", images, "More", more));
    }

    /** The account's downloaded pictures, latest first, each with its PreviousDownloads. */
    private JsonObject downloadedImages(Account a, Map<String, String> p) {
        Map<String, List<Download>> byImage = new LinkedHashMap<>();
        for (int i = a.downloads.size() - 1; i >= 0; i--) byImage.computeIfAbsent(a.downloads.get(i).imageId, k -> new ArrayList<>()).add(a.downloads.get(i));
        List<Pic> list = new ArrayList<>();
        for (String id : byImage.keySet()) list.add(catalogue.pics.get(id));
        JsonObject o = page(list, p, a, null, 40);
        for (JsonElement e : o.getAsJsonArray("Images")) {
            List<JsonObject> previous = new ArrayList<>();
            for (Download d : byImage.get(e.getAsJsonObject().get("ImageId").getAsString())) previous.add(redownload(d));
            e.getAsJsonObject().add("PreviousDownloads", toArray(previous));
        }
        return o;
    }

    /** Charges Credits (Subscriptions for PriceUnit Subscription) unless the account bought this size and licence within a year. */
    private JsonObject buy(Account a, Map<String, String> p) {
        Pic pic = image(p);
        if (pic.free) throw new ApiError(ERR_NOT_FREE, "This image is free: download it with DownloadFreeImage");
        String size = need(p, "Size"), license = need(p, "License");
        Offer offer = catalogue.offer(pic, size);
        if (offer == null) throw new ApiError(ERR_PARAM, "Size " + size + " is not available for this image");
        if (!license.equals(pic.license)) throw new ApiError(ERR_PARAM, "License " + license + " is not available for this image");
        Download d = findDownload(a, pic.id, size, license);
        if (d == null || !canRedownload(d)) {
            boolean subscription = "Subscription".equals(pic.unit);
            int balance = subscription ? a.subscriptions : a.credits;
            if (balance < offer.price) {
                throw new ApiError(ERR_CREDITS, subscription
                        ? "Not enough subscription downloads: this size needs " + offer.price + ", you have " + balance
                        : "Not enough credits: this size costs " + offer.price + " credits, you have " + balance);
            }
            if (subscription) a.subscriptions -= offer.price;
            else a.credits -= offer.price;
            pic.downloads++;
            pic.sales++;
        }
        return ok("DownloadURL", downloadUrl(record(a, d, pic, size, license)));
    }

    private static Download findDownload(Account a, String imageId, String size, String license) {
        for (Download d : a.downloads) if (d.imageId.equals(imageId) && d.size.equals(size) && d.license.equals(license)) return d;
        return null;
    }

    /** Records a new download, or moves an earlier one of the same size and licence to now. */
    private Download record(Account a, Download d, Pic pic, String size, String license) {
        if (d == null) {
            d = new Download();
            d.token = randomToken();
            d.imageId = pic.id;
            d.size = size;
            d.license = license;
            d.name = pic.title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "") + "-" + pic.id + "-" + size + ".jpg";
            files.put(d.token, d);
        } else {
            a.downloads.remove(d);
        }
        d.time = System.currentTimeMillis();
        a.downloads.add(d);
        return d;
    }

    /** A name followed by a query: the app takes the file name between the last "/" and the last "?". */
    private String downloadUrl(Download d) { return host + "/files/" + d.token + "/" + d.name + "?dl=" + d.time / 1000; }

    /** A download can be made again for a year after it was made. */
    private static boolean canRedownload(Download d) { return System.currentTimeMillis() - d.time < REDOWNLOAD_MS; }

    private JsonObject redownload(Download d) {
        String when = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(d.time));
        return obj("RedownloadURL", downloadUrl(d), "DownloadTime", when, "Redownload", canRedownload(d) ? 1 : 0, "Size", d.size, "License", d.license);
    }

    // ---- helpers -----------------------------------------------------------------------------------------------

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) throw new ApiError(ERR_PARAM, "Missing parameter " + key);
        return v;
    }

    private static int intParam(Map<String, String> p, String key, int def) {
        String v = p.get(key);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
    }

    private Pic image(Map<String, String> p) {
        Pic pic = catalogue.pics.get(need(p, "ImageId"));
        if (pic == null) throw new ApiError(ERR_NOT_FOUND, "Image " + p.get("ImageId") + " not found");
        return pic;
    }

    /** A listing object with InLightbox/InLightboxId: the lightbox asked for, else the first of the account's holding it. */
    private JsonObject item(Pic pic, Account a, String inLightboxId) {
        String asked = inLightboxId == null ? "" : inLightboxId, lightboxId = a == null ? "" : asked;
        int in = 0;
        for (Lightbox lb : a == null ? List.<Lightbox>of() : a.lightboxes) {
            if ((asked.isEmpty() || lb.id.equals(asked)) && lb.images.contains(pic.id)) {
                lightboxId = lb.id;
                in = 1;
                break;
            }
        }
        return put(catalogue.listing(host, pic), "InLightbox", in, "InLightboxId", lightboxId);
    }

    /** Images of the page (Page, PageSize) and ImagesCount = all matches. */
    private JsonObject page(List<Pic> list, Map<String, String> p, Account a, String inLightboxId, int defaultSize) {
        int page = Math.max(1, intParam(p, "Page", 1)), size = Math.max(1, intParam(p, "PageSize", defaultSize));
        JsonArray images = new JsonArray();
        for (long i = (long) (page - 1) * size; i < Math.min(list.size(), (long) page * size); i++) images.add(item(list.get((int) i), a, inLightboxId));
        return ok("Images", images, "ImagesCount", String.valueOf(list.size()));
    }

    private Lightbox lightbox(Account a, Map<String, String> p) {
        String id = need(p, "LightboxId");
        for (Lightbox lb : a.lightboxes) if (lb.id.equals(id)) return lb;
        throw new ApiError(ERR_NOT_FOUND, "Lightbox " + id + " not found");
    }

    /** Any account's lightbox, for the verbs that only read it. */
    private Lightbox anyLightbox(Map<String, String> p) {
        String id = need(p, "LightboxId");
        for (Account owner : accounts.values()) for (Lightbox lb : owner.lightboxes) if (lb.id.equals(id)) return lb;
        throw new ApiError(ERR_NOT_FOUND, "Lightbox " + id + " not found");
    }

    private static Lightbox byName(Account a, String name) {
        for (Lightbox lb : a.lightboxes) if (lb.name.equalsIgnoreCase(name)) return lb;
        return null;
    }

    private Lightbox newLightbox(Account a, String name, String client) {
        Lightbox lb = new Lightbox();
        lb.id = String.valueOf(nextLightboxId++);
        lb.name = name;
        lb.client = client == null ? "" : client;
        lb.created = System.currentTimeMillis();
        lb.owner = a;
        a.lightboxes.add(lb);
        return lb;
    }

    /** A Lightbox object as account a sees it: Editable for its owner only; PreviewImage is its newest picture, if any. */
    private JsonObject lightboxJson(Account a, Lightbox lb) {
        Pic first = lb.images.isEmpty() ? null : catalogue.pics.get(lb.images.get(0));
        JsonObject preview = first == null ? null : StubCatalogue.preview(host, first, new JsonObject());
        if (preview != null) preview.remove("ImageId");
        return obj("LightboxId", lb.id, "Name", lb.name, "Client", lb.client, "Created", time(lb.created), "Owner", lb.owner.username,
                "Editable", lb.owner == a ? "1" : "0", "ImagesCount", String.valueOf(lb.images.size()), "Shared", "0", "PreviewImage", preview);
    }

    private String randomToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String time(long millis) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis)); }

    private static String day(long millis) { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis)); }

    private static JsonArray toArray(List<?> list) {
        JsonArray array = new JsonArray();
        for (Object o : list) {
            if (o instanceof JsonElement) array.add((JsonElement) o);
            else array.add(String.valueOf(o));
        }
        return array;
    }

    private static JsonObject strings(Map<String, String> map) {
        JsonObject o = new JsonObject();
        map.forEach(o::addProperty);
        return o;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String headerParam(String headers, String name) {
        Matcher m = Pattern.compile("(?i)(?<![a-z])" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** The parts (name, file name, bytes) of a multipart/form-data body. */
    static List<Part> multipart(byte[] body, String contentType) {
        Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) throw new ApiError(ERR_REQUEST, "multipart without boundary");
        byte[] delimiter = ("--" + m.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1), blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        for (int pos = indexOf(body, delimiter, 0), next; pos >= 0; pos = next) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            if ((next = indexOf(body, delimiter, start)) < 0) break;
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            int headerEnd = indexOf(body, blank, start);
            if (headerEnd < 0 || headerEnd > end) continue;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.name = headerParam(headers, "name");
            part.fileName = headerParam(headers, "filename");
            part.data = Arrays.copyOfRange(body, Math.min(headerEnd + 4, end), end);
            parts.add(part);
        }
        return parts;
    }

    // ---- other paths -------------------------------------------------------------------------------------------

    /** RemoteLog.sendLog: keeps the form fields and the log file. */
    private void logUpload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (!ex.getRequestMethod().equals("POST") || type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            text(ex, 400, "multipart POST expected");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] file = new byte[0];
        for (Part p : multipart(ex.getRequestBody().readAllBytes(), type)) {
            if (p.fileName != null) {
                fileName = p.fileName;
                file = p.data;
            } else if (p.name != null) {
                fields.put(p.name, new String(p.data, StandardCharsets.UTF_8));
            }
        }
        logUploads.add(new LogUpload(Collections.unmodifiableMap(fields), fileName, file));
        text(ex, 200, "OK");
    }

    /** The browser sign-in of DeepLinkingService: with a live account token, goes on to RedirectUrl. */
    private void webLogin(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        Session s;
        synchronized (this) { s = sessions.get(q.getOrDefault("AuthToken", "")); }
        String target = q.get("RedirectUrl");
        if (s == null || s.expired || s.account == null) text(ex, 403, "Your session has expired. Please sign in again.");
        else if (target == null || !target.matches("(?i)https?://.*")) text(ex, 400, "Missing RedirectUrl");
        else redirect(ex, target);
    }

    /**
     * /images/{t|b|w}/<id>.jpg: thumbnail, preview (the hi-res thumbnail) and wallpaper of a picture, one colour each.
     * /t/<name>.jpg and /b/<name>.jpg: the app's fixed CC0 category cover (Category.createCC0Category, crop 800x466).
     */
    private void image(HttpExchange ex, String path) throws IOException {
        Matcher m = Pattern.compile("(/images)?/([tbw])/([^/]+)\\.jpg").matcher(path);
        Pic pic = m.matches() && m.group(1) != null ? catalogue.pics.get(m.group(3)) : null;
        if (pic == null && (!m.matches() || m.group(1) != null)) {
            text(ex, 404, "No such image");
            return;
        }
        int side = m.group(2).equals("t") ? StubCatalogue.THUMB_SIDE : m.group(2).equals("b") ? StubCatalogue.PREVIEW_SIDE : StubCatalogue.WALLPAPER_SIDE;
        int[] wh = pic == null ? StubCatalogue.fit(800, 466, side) : StubCatalogue.fit(pic.width, pic.height, side);
        Color colour = pic == null ? Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.4f, 0.7f) : StubCatalogue.colour(pic);
        send(ex, 200, "image/jpeg", imageCache.computeIfAbsent(path, k -> StubCatalogue.jpeg(wh[0], wh[1], colour)));
    }

    /** /files/<token>/<name>?...: redirects once to /files/<token>/<name>, which sends the file as an attachment. */
    private void file(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        Download d;
        Offer offer;
        synchronized (this) {
            d = parts.length == 4 ? files.get(parts[2]) : null;
            offer = d == null ? null : catalogue.offer(catalogue.pics.get(d.imageId), d.size);
        }
        if (d == null || offer == null || !d.name.equals(parts[3])) {
            text(ex, 404, "No such file");
        } else if (ex.getRequestURI().getRawQuery() != null) {
            redirect(ex, host + "/files/" + d.token + "/" + d.name);
        } else {
            Pic pic = catalogue.pics.get(d.imageId);
            int[] wh = StubCatalogue.fit(offer.width, offer.height, StubCatalogue.FILE_SIDE);
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + d.name + "\"");
            send(ex, 200, "image/jpeg", imageCache.computeIfAbsent("/files/" + pic.id + "/" + d.size, k -> StubCatalogue.jpeg(wh[0], wh[1], StubCatalogue.colour(pic))));
        }
    }

    /** /faces/<clientId>.jpg: the photo uploaded with UpdateAccountInfo. */
    private void face(HttpExchange ex, String path) throws IOException {
        byte[] face = null;
        synchronized (this) {
            for (Account a : accounts.values()) if (path.equals("/faces/" + a.clientId + ".jpg")) face = a.face;
        }
        if (face == null) text(ex, 404, "No such face");
        else send(ex, 200, face.length > 1 && face[0] == (byte) 0x89 && face[1] == 'P' ? "image/png" : "image/jpeg", face);
    }

    /** DetailUrl: a small web page of the picture. */
    private void photoPage(HttpExchange ex, String path) throws IOException {
        Pic pic = catalogue.pics.get(path.substring("/photo/".length()));
        if (pic == null) {
            text(ex, 404, "No such photo");
            return;
        }
        String html = "<html><head><title>" + escape(pic.title) + "</title></head><body><h1>" + escape(pic.title) + "</h1><img src=\""
                + StubCatalogue.previewUrl(host, pic) + "\"><p>" + escape(pic.description) + "</p><p>by " + escape(catalogue.author(pic).name) + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
