/*
 * Stand-in for the app's own backend server, which is not available here: the REST service at
 * model.config.serverURL plus the service's upload balancer, upload host and video/stream hosts
 * (the *.example hosts of the code, now serverURL + "balancer/", "lb/", "video/" and "stream/"),
 * and a stand-in for Twitter's OAuth sign-in service at serverURL + "oauth/" (twitter4j.properties).
 * Built from what the app's code sends and parses. Users, sessions, records, images, albums and
 * files are kept in memory with ids it hands out; it listens on loopback only.
 * In tests: new TogetherServer(0).start(), then serverURL = getBaseUrl(); stop() at the end.
 * Alone: java -cp <gson jar>:<classes>:stubs/server/resources ru.cyvavo.together.server.TogetherServer PORT
 */
package ru.cyvavo.together.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TogetherServer {
    private static final int GUEST = 1, TWITTER = 4;
    /** The Twitter account signed in on the Twitter sign-in page's stand-in (the browser's user). */
    private static final String TWITTER_ACCOUNT = "together_tester";
    private static final long DAY_MS = 24L * 3600 * 1000;

    private final int requestedPort;
    private final Gson gson = new Gson();
    private HttpServer http;
    private ExecutorService executor;
    private File dir;
    private long counter;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Rec> records = new LinkedHashMap<>();
    private final Map<String, Img> images = new LinkedHashMap<>();
    private final Map<String, Album> albums = new LinkedHashMap<>();
    private final List<Deleted> deleted = new ArrayList<>();
    private final Map<String, File> files = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Chunks> chunkUploads = new HashMap<>();
    private final Map<String, JsonObject> purchasesByToken = new HashMap<>();
    private final List<Map<String, String>> crashReports = new ArrayList<>();
    private final List<Map<String, String>> seen = new ArrayList<>();
    private JsonObject catalog;
    /** Twitter sign-in: request token -> {secret, callback, verifier}; access token -> {secret, screen name}. */
    private final Map<String, String[]> twitterRequestTokens = new HashMap<>();
    private final Map<String, String[]> twitterAccessTokens = new HashMap<>();

    static final class User {
        String id, key, login, installationId;
        int accType;
        double created, updated;
        long premiumUntil;
        boolean youtubeLinked;
        final TreeSet<Integer> accounts = new TreeSet<>();
        final List<JsonObject> purchases = new ArrayList<>();
        final Map<String, Map<String, String>> pushTokens = new HashMap<>();
        final Map<String, String> stats = new HashMap<>();
        final List<String> premiumTracking = new ArrayList<>();
    }

    static final class Rec {
        String id, owner, title, externalId, locality, utcOffset, shortId, snapshot, video;
        List<String> tags = new ArrayList<>();
        double created, updated, processed;
        float duration;
        Float lat, lon;
        int status, uploadState, shareState;
        boolean youtubeQueued;
        final List<String> publishedTo = new ArrayList<>();
    }

    static final class Img {
        String id, owner, title, file;
        double created, updated;
        float duration;
        boolean zoom;
    }

    static final class Item {
        final String id;
        final boolean photo;
        Boolean sound;
        Item(String id, boolean photo) { this.id = id; this.photo = photo; }
    }

    static final class Album {
        String id, owner, title, shortId, merged, stExternalId, stUrl, stTitle;
        double created, updated, processed;
        int border, status;
        boolean youtubeQueued;
        final List<Item> items = new ArrayList<>();
        final TreeMap<Integer, Integer> effects = new TreeMap<>();
        final List<String> publishedTo = new ArrayList<>();
    }

    static final class Deleted {
        final String kind, id;
        String owner;
        final double time;
        Deleted(String kind, String id, String owner, double time) {
            this.kind = kind; this.id = id; this.owner = owner; this.time = time;
        }
    }

    /** A segmented (v2) upload: the byte ranges received so far of one file. */
    static final class Upload {
        String recordId;
        long total;
        File file;
        boolean complete;
        final TreeMap<Long, Long> ranges = new TreeMap<>();
    }

    /** A chunked (v1, HLS .ts) upload: chunks are appended in order. */
    static final class Chunks {
        File file;
        int next = -1;
    }

    static final class Resp {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new HashMap<>();
    }

    public TogetherServer(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] args) throws Exception {
        TogetherServer server = new TogetherServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("Together server stand-in listening on " + server.getBaseUrl());
        Thread.currentThread().join();
    }

    public synchronized TogetherServer start() throws IOException {
        dir = Files.createTempDirectory("together-server").toFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "together-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        loadCatalog();
        http.start();
        return this;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The value for the app's serverURL setting, ending in "/". */
    public String getBaseUrl() {
        String host = http.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + getPort() + "/";
    }

    /**
     * The requests received so far, oldest first: each one's query and form fields plus "method"
     * and "path" (without the leading '/'). For tests that check what the app sent.
     */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(seen);
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        if (dir != null) {
            File[] list = dir.listFiles();
            if (list != null) for (File f : list) f.delete();
            dir.delete();
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) {
        Resp r;
        try {
            Request q = new Request(ex);
            synchronized (this) {
                Map<String, String> fields = new HashMap<>(q.query);
                fields.putAll(q.form);
                fields.put("method", q.method);
                fields.put("path", join(q.path, 0));
                seen.add(fields);
                r = route(q);
            }
        } catch (Exception e) {
            r = error(500, 500, String.valueOf(e));
        }
        try {
            for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            boolean noBody = r.status == 304 || r.status == 204 || "HEAD".equals(ex.getRequestMethod());
            if (!noBody) ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
            if (!noBody) {
                OutputStream out = ex.getResponseBody();
                out.write(r.body);
                out.close();
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Resp route(Request q) throws IOException {
        String[] p = q.path;
        String m = q.method;
        String p0 = p.length > 0 ? p[0] : "";
        String p1 = p.length > 1 ? p[1] : null;
        switch (p0) {
            case "session":
                if ("user".equals(p1) && m.equals("GET")) return sessionUser(q);
                if (m.equals("POST") && p1 != null) return signIn(q, p1);
                break;
            case "crash-info":
                Map<String, String> report = new HashMap<>(q.form);
                crashReports.add(report);
                return ok(new JsonObject(), true);
            case "album-borders":
                return cached(q, catalogList(q, "borders", "border_id"));
            case "stickers":
                return ok(catalogList(q, "stickers", "sticker_id"), false);
            case "soundtracks":
                return cached(q, catalogList(q, "soundtracks", null));
            case "balancer":
            case "lb":
                if ("upload".equals(p1) || "get".equals(p1)) {
                    String url = q.base + ("lb".equals(p0) ? "hls-upload" : "upload");
                    return text(200, "application/xml", "<result><url>" + url + "</url></result>");
                }
                break;
            case "upload":
                return segment(q);
            case "hls-upload":
                return chunk(q, p1);
            case "video":
                if (p1 != null) return video(q, p1);
                break;
            case "stream":
                if (p1 != null) return stream(q, p1);
                break;
            case "files":
                if (p1 != null) return file(p1);
                break;
            case "oauth":
                return twitterOAuth(q, p1);
            default:
                break;
        }
        User u = userOf(q);
        if (u == null) return error(401, 401, "Unauthorized");
        switch (p0) {
            case "records": return records(q, u, p);
            case "images": return images(q, u, p);
            case "albums": return albums(q, u, p);
            case "dates":
            case "localities":
            case "tags":
                return p1 == null ? groupBy(q, u, p0) : groupFor(q, u, p0, join(p, 1));
            case "sync":
                if ("deleted".equals(p1)) return syncDeleted(q, u);
                break;
            case "google-purchase": return purchase(q, u);
            case "purchases":
                return ok(obj("purchases", gson.toJsonTree(u.purchases)), false);
            case "users": return users(q, u, p);
            default:
                break;
        }
        return error(404, 404, "Not found: " + m + " /" + join(p, 0));
    }

    // ---------------------------------------------------------------- sessions and users

    private Resp signIn(Request q, String kind) {
        int type = Arrays.asList("", "guestauth", "fbauth", "googleauth", "twitter_reverse_auth").indexOf(kind);
        if (type < GUEST) return error(404, 404, "Unknown sign-in " + kind);
        String token = q.param(type == GUEST ? "installation_id" : type == TWITTER ? "oauth_token" : "access_token");
        if (token == null || token.trim().isEmpty()) return error(400, 400, "Missing token");
        String[] twitterAccount = twitterAccessTokens.get(token);
        if (type == TWITTER && (twitterAccount == null || !twitterAccount[0].equals(q.param("oauth_token_secret")))) {
            return error(401, 401, "Invalid Twitter token");
        }
        String identity = type == GUEST ? token.trim() : type == TWITTER ? twitterAccount[1]
                : token.substring(token.lastIndexOf(':') + 1).trim();
        if (identity.isEmpty()) identity = token.trim();
        String key = new String[]{"", "guest", "facebook", "google", "twitter"}[type] + ":" + identity;
        User user = null;
        for (User x : users.values()) if (key.equals(x.key)) user = x;
        if (user == null) {
            user = new User();
            user.id = newId();
            user.key = key;
            user.accType = type;
            user.login = type == GUEST ? null : identity;
            user.installationId = type == GUEST ? token : null;
            user.created = user.updated = now();
            users.put(user.id, user);
        }
        user.accounts.add(type);
        User previous = type == GUEST ? null : userOf(q);
        if (previous != null && previous != user && previous.accType == GUEST) moveItems(previous, user);
        String session = newSecret();
        sessions.put(session, user.id);
        return ok(obj("session", session), false);
    }

    /** The guest's records, images and albums become the signed-in user's. */
    private void moveItems(User from, User to) {
        for (Rec r : records.values()) if (from.id.equals(r.owner)) r.owner = to.id;
        for (Img i : images.values()) if (from.id.equals(i.owner)) i.owner = to.id;
        for (Album a : albums.values()) if (from.id.equals(a.owner)) a.owner = to.id;
        for (Deleted d : deleted) if (from.id.equals(d.owner)) d.owner = to.id;
        to.updated = now();
    }

    /**
     * Twitter's OAuth 1.0a sign-in, the three steps twitter4j calls (stubs/server/resources/
     * twitter4j.properties points it here): request_token, the authentication (or authorization)
     * page, which redirects to the request's callback as if TWITTER_ACCOUNT approved it, and
     * access_token for that request token and verifier. Signatures are not checked.
     */
    private Resp twitterOAuth(Request q, String step) {
        Map<String, String> oauth = new HashMap<>();
        String header = q.header("Authorization");
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header);
        while (m.find()) oauth.put(m.group(1), Request.decode(m.group(2), false));
        oauth.putAll(q.query);
        oauth.putAll(q.form);
        String token = oauth.get("oauth_token");
        String[] request = token == null ? null : twitterRequestTokens.get(token);
        if ("request_token".equals(step) && oauth.get("oauth_callback") != null) {
            token = newSecret();
            String secret = newSecret();
            twitterRequestTokens.put(token, new String[]{secret, oauth.get("oauth_callback"), null});
            return text(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret
                    + "&oauth_callback_confirmed=true");
        }
        // Twitter shows a page on which the user signs in and approves the app before it
        // redirects, but here the page is skipped: any known request token gets a fresh verifier
        // and an immediate 302 to its callback, with no sign-in step.
        if (("authenticate".equals(step) || "authorize".equals(step)) && request != null) {
            request[2] = newSecret();
            Resp r = text(302, "text/plain", "");
            r.headers.put("Location", request[1] + (request[1].contains("?") ? "&" : "?")
                    + "oauth_token=" + token + "&oauth_verifier=" + request[2]);
            return r;
        }
        if ("access_token".equals(step) && request != null && request[2] != null
                && request[2].equals(oauth.get("oauth_verifier"))) {
            twitterRequestTokens.remove(token);
            // Twitter returns the signed-in account's own numeric id, but here user_id is a fixed
            // number made from TWITTER_ACCOUNT's hash. The access token starts with that id and a
            // hyphen, as Twitter's access tokens do.
            String userId = Integer.toString(TWITTER_ACCOUNT.hashCode() & 0x7fffffff);
            String access = userId + "-" + newSecret(), secret = newSecret();
            twitterAccessTokens.put(access, new String[]{secret, TWITTER_ACCOUNT});
            return text(200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + secret
                    + "&user_id=" + userId + "&screen_name=" + TWITTER_ACCOUNT);
        }
        return text(401, "text/plain", "Invalid or expired token");
    }

    private static String newSecret() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private User userOf(Request q) {
        String session = q.header("Authorization");
        String id = session == null ? null : sessions.get(session.trim());
        return id == null ? null : users.get(id);
    }

    private Resp sessionUser(Request q) {
        User u = userOf(q);
        if (u == null) return error(401, 401, "Unauthorized");
        int count = 0;
        long bytes = 0;
        for (Rec r : records.values()) {
            if (!u.id.equals(r.owner)) continue;
            count++;
            bytes += size(r.video) + size(r.snapshot);
        }
        for (Img i : images.values()) if (u.id.equals(i.owner)) bytes += size(i.file);
        for (Album a : albums.values()) if (u.id.equals(a.owner) && a.stUrl != null && a.stUrl.startsWith("sound_")) bytes += size(a.stUrl);
        return ok(obj("user", obj("user_id", u.id, "login", u.login, "first_name", u.login, "last_name", "",
                "gender", 0, "acc_type", u.accType, "records_count", count, "space_used", (int) ((bytes + (1 << 20) - 1) >> 20),
                "premium", u.premiumUntil > System.currentTimeMillis(), "external_accounts", u.accounts,
                "created", u.created, "updated", u.updated)), false);
    }

    private Resp users(Request q, User u, String[] p) {
        if (p.length < 3 || !u.id.equals(p[1])) return error(403, 403, "Forbidden");
        String what = p[2];
        if (what.equals("push-tokens") && q.method.equals("PUT")) {
            Map<String, String> t = new HashMap<>();
            t.put("service", q.param("service"));
            t.put("token", q.param("token"));
            String device = q.param("device_id");
            u.pushTokens.put(device == null ? "" : device, t);
        } else if (what.equals("stats-data") && q.method.equals("PUT")) {
            u.stats.putAll(q.form);
        } else if (what.equals("process-auth-code") && q.method.equals("POST")) {
            String code = q.param("code");
            if (code == null || code.isEmpty()) return error(200, 400, "Missing code");
            u.youtubeLinked = true;
        } else if (what.equals("youtube-tokens") && q.method.equals("DELETE")) {
            u.youtubeLinked = false;
        } else if (what.equals("premium-tracking") && q.method.equals("POST")) {
            String feature = q.param("feature");
            if (feature == null || feature.isEmpty()) return error(400, 400, "Missing feature");
            u.premiumTracking.add(feature);
        } else {
            return error(404, 404, "Not found");
        }
        u.updated = now();
        return ok(new JsonObject(), true);
    }

    private Resp purchase(Request q, User u) {
        if (!q.method.equals("POST")) return error(405, 405, "Method not allowed");
        String token = q.param("token");
        String product = q.param("product_id");
        if (token == null || token.isEmpty() || product == null || product.isEmpty()) {
            return error(400, 400, "Missing purchase token");
        }
        JsonObject pr = purchasesByToken.get(token);
        if (pr == null) {
            String lower = product.toLowerCase(Locale.ROOT);
            int days = lower.contains("year") ? 365 : lower.contains("week") ? 7 : 30;
            long nowMs = System.currentTimeMillis();
            long start = Math.max(nowMs, u.premiumUntil);
            u.premiumUntil = start + days * DAY_MS;
            pr = obj("purchase_id", newId(), "title", product, "description", "Premium for " + days + " days",
                    "start_time", (double) start, "expiration_time", (double) u.premiumUntil);
            purchasesByToken.put(token, pr);
            u.purchases.add(pr);
            u.updated = now();
        }
        return ok(obj("purchase", pr), true);
    }

    // ---------------------------------------------------------------- records

    private Resp records(Request q, User u, String[] p) throws IOException {
        if (p.length == 1) {
            if (q.method.equals("POST")) return createRecord(q, u);
            List<Rec> list = visibleRecords(q, u);
            final boolean byLocality = "locality".equals(q.query.get("sort_by"));
            Comparator<Rec> c = byLocality
                    ? Comparator.comparing((Rec r) -> r.locality == null ? "" : r.locality).thenComparingDouble(r -> r.created)
                    : Comparator.comparingDouble((Rec r) -> r.created);
            if (!"asc".equals(q.query.get("sort_order"))) c = c.reversed();
            list.sort(c);
            JsonArray arr = new JsonArray();
            for (Rec r : page(q, list)) arr.add(recordJson(q, r, null));
            return cached(q, obj("records", arr, "total_items", list.size(), "last_delete", lastDelete(u)));
        }
        Rec r = records.get(p[1]);
        if (r == null || !u.id.equals(r.owner)) return error(404, 404, "Record not found");
        String sub = p.length > 2 ? p[2] : "";
        switch (q.method + " " + sub) {
            case "GET ":
                return cached(q, obj("record", recordJson(q, r, null)));
            case "PUT ":
                applyRecordForm(q, u, r, false);
                return ok(new JsonObject(), true);
            case "DELETE ":
                records.remove(r.id);
                for (Album a : albums.values()) removeItem(a, r.id);
                deleted.add(new Deleted("records", r.id, r.owner, now()));
                return ok(new JsonObject(), true);
            case "POST snapshot":
                if (firstFile(q) == null) return error(400, 400, "No file");
                r.snapshot = store("snap_" + r.id + "_" + (++counter) + ".jpg", firstFile(q));
                r.updated = now();
                return ok(obj("url", q.base + "files/" + r.snapshot), true);
            case "GET download":
            case "POST download":
                return downloadLink(q, r.video, r.processed, q.method.equals("POST"), 612, "Video not available");
            case "PUT published":
                return published(q, r.publishedTo, r);
            case "POST upload":
                if (r.youtubeQueued) return error(200, 610, "Already in YouTube queue");
                if (!u.youtubeLinked) return error(200, 611, "No YouTube tokens");
                if (r.video == null) return error(200, 612, "Video not available");
                r.youtubeQueued = true;
                return ok(new JsonObject(), true);
            default:
                return error(404, 404, "Not found");
        }
    }

    private Resp createRecord(Request q, User u) {
        String external = q.param("external_id");
        if (external != null && !external.isEmpty()) {
            for (Rec x : records.values()) {
                if (u.id.equals(x.owner) && external.equals(x.externalId)) return error(200, 614, "Duplicate record");
            }
        }
        Rec r = new Rec();
        r.id = newId();
        r.owner = u.id;
        r.shortId = Long.toString(counter, 36);
        r.created = r.updated = now();
        applyRecordForm(q, u, r, true);
        records.put(r.id, r);
        return ok(obj("record", recordJson(q, r, null)), true);
    }

    private void applyRecordForm(Request q, User u, Rec r, boolean create) {
        if (q.has("title")) r.title = q.param("title");
        if (q.has("share_state")) r.shareState = q.intParam("share_state", r.shareState);
        Double d = q.doubleParam("duration");
        if (d != null) r.duration = d.floatValue();
        Double lat = q.doubleParam("latitude"), lon = q.doubleParam("longitude");
        if (lat != null && lon != null) {
            r.lat = lat.floatValue();
            r.lon = lon.floatValue();
        }
        if (q.has("utc_offset")) r.utcOffset = q.param("utc_offset");
        if (q.has("external_id")) r.externalId = q.param("external_id");
        Double created = q.doubleParam("created");
        if (created != null && created > 0) r.created = created;
        r.tags = new ArrayList<>();
        String tags = q.param("tags");
        if (tags != null) for (String t : tags.split(",")) if (!t.trim().isEmpty()) r.tags.add(t.trim());
        String locality = q.param("locality");
        if (locality != null) r.locality = locality.isEmpty() ? null : locality;
        else if (q.has("geo_tag")) r.locality = emptyToNull(q.param("geo_tag"));
        addToAlbums(u, q.param("album_ids"), r.id, false);
        r.updated = now();
    }

    private void addToAlbums(User u, String ids, String itemId, boolean photo) {
        if (ids == null) return;
        for (String id : ids.split(",")) {
            Album a = albums.get(id.trim());
            if (a == null || !u.id.equals(a.owner) || indexOf(a, itemId) >= 0) continue;
            a.items.add(new Item(itemId, photo));
            contentChanged(a);
        }
    }

    private List<Rec> visibleRecords(Request q, User u) {
        String search = q.query.get("query");
        if ("null".equals(search)) search = null;
        List<Rec> list = new ArrayList<>();
        for (Rec r : records.values()) {
            if (!u.id.equals(r.owner)) continue;
            if (search != null && !search.isEmpty()) {
                String s = search.toLowerCase(Locale.ROOT);
                String hay = (r.title + " " + r.locality + " " + String.join(" ", r.tags)).toLowerCase(Locale.ROOT);
                if (!hay.contains(s)) continue;
            }
            list.add(r);
        }
        return list;
    }

    private JsonObject recordJson(Request q, Rec r, Item inAlbum) {
        JsonArray in = new JsonArray();
        for (Album a : albums.values()) {
            if (indexOf(a, r.id) >= 0) in.add(obj("type", "ShortAlbumResponse", "album_id", a.id, "owner_id", a.owner,
                    "title", a.title, "created", a.created, "updated", a.updated));
        }
        String snapshot = r.snapshot == null ? null : q.base + "files/" + r.snapshot;
        return obj("type", "RecordResponse", "record_id", r.id, "owner_id", r.owner, "title", r.title,
                "created", r.created, "updated", r.updated, "duration", r.duration,
                "snapshot_url", snapshot, "snapshot_url_600", snapshot, "external_id", r.externalId,
                "locality", r.locality, "tags", r.tags, "status", r.status, "sticker", 0, "upload_state", r.uploadState,
                "short_id", r.shortId, "albums", in,
                "stream_url", r.video == null ? null : obj("hls", q.base + "video/" + r.id + ".m3u8"),
                "coordinates", r.lat == null ? null : Arrays.asList(r.lat, r.lon), "download_state", 0,
                "share_state", r.shareState, "utc_offset", r.utcOffset, "processed", r.processed,
                "original_sound", inAlbum == null ? null : inAlbum.sound);
    }

    // ---------------------------------------------------------------- images

    private Resp images(Request q, User u, String[] p) throws IOException {
        if (p.length == 1 && q.method.equals("POST")) {
            byte[] data = firstFile(q);
            if (data == null) return error(400, 400, "No file");
            Img i = new Img();
            i.id = newId();
            i.owner = u.id;
            i.created = now();
            applyImageForm(q, u, i, data);
            images.put(i.id, i);
            return ok(obj("image", imageJson(q, i, null)), true);
        }
        Img i = p.length > 1 ? images.get(p[1]) : null;
        if (i == null || !u.id.equals(i.owner)) return error(404, 404, "Image not found");
        if (q.method.equals("PUT")) {
            applyImageForm(q, u, i, firstFile(q));
            return ok(obj("image_url", q.base + "files/" + thumb(i)), true);
        }
        if (q.method.equals("DELETE")) {
            images.remove(i.id);
            for (Album a : albums.values()) removeItem(a, i.id);
            deleted.add(new Deleted("images", i.id, i.owner, now()));
            return ok(new JsonObject(), true);
        }
        return error(405, 405, "Method not allowed");
    }

    private void applyImageForm(Request q, User u, Img i, byte[] data) throws IOException {
        if (data != null) {
            i.file = "img_" + i.id + "_" + (++counter) + ".jpg";
            store(i.file, data);
            files.put(thumb(i), files.get(i.file));
            files.put(thumb(i).replace("200x156", "original"), files.get(i.file));
        }
        if (q.has("title")) i.title = q.param("title");
        Double d = q.doubleParam("duration");
        if (d != null) i.duration = d.floatValue();
        if (q.has("effects")) i.zoom = String.valueOf(q.param("effects")).contains("zoom");
        addToAlbums(u, q.param("album_ids"), i.id, true);
        i.updated = now();
    }

    private static String thumb(Img i) {
        return i.file.replace(".jpg", "_200x156.jpg");
    }

    private JsonObject imageJson(Request q, Img i, Item inAlbum) {
        return obj("type", "ImageResponse", "image_id", i.id, "owner_id", i.owner, "title", i.title,
                "created", i.created, "updated", i.updated, "duration", i.duration,
                "image_url", q.base + "files/" + thumb(i),
                "image_url_original", q.base + "files/" + thumb(i).replace("200x156", "original"), "status", 1,
                "effects", i.zoom ? Collections.singletonList("zoom") : new ArrayList<>(),
                "original_sound", inAlbum == null ? null : inAlbum.sound);
    }

    // ---------------------------------------------------------------- albums

    private Resp albums(Request q, User u, String[] p) throws IOException {
        if (p.length == 1) {
            if (q.method.equals("GET")) return groupBy(q, u, "albums");
            if (!q.method.equals("POST")) return error(405, 405, "Method not allowed");
            Album a = new Album();
            a.id = newId();
            a.owner = u.id;
            a.shortId = Long.toString(counter, 36);
            a.created = a.updated = now();
            albums.put(a.id, a);
            applyAlbumChanges(q, u, a);
            return ok(obj("album", albumJson(q, a)), true);
        }
        Album a = albums.get(p[1]);
        if (a == null || !u.id.equals(a.owner)) return error(404, 404, "Album not found");
        String sub = p.length > 2 ? p[2] : "";
        switch (q.method + " " + sub) {
            case "GET ":
                return groupFor(q, u, "albums", a.id);
            case "PUT ":
            case "POST ":
                applyAlbumChanges(q, u, a);
                return ok(obj("album", albumJson(q, a)), true);
            case "DELETE ":
                albums.remove(a.id);
                deleted.add(new Deleted("albums", a.id, a.owner, now()));
                return ok(new JsonObject(), true);
            case "POST soundtrack": {
                byte[] data = firstFile(q);
                if (q.files.size() > 0) {
                    if (data == null || data.length == 0) {
                        a.stUrl = a.stExternalId = a.stTitle = null;
                        return error(200, 400, "Bad soundtrack file");
                    }
                    String name = q.fileNames.values().iterator().next();
                    String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".mp3";
                    a.stUrl = store("sound_" + a.id + "_" + (++counter) + ext, data);
                    a.stExternalId = q.param("external_id");
                } else {
                    String id = q.param("soundtrack_id");
                    JsonObject st = null;
                    for (JsonElement e : catalog.getAsJsonArray("soundtracks")) {
                        if (e.getAsJsonObject().get("soundtrack_id").getAsString().equals(id)) st = e.getAsJsonObject();
                    }
                    if (st == null) return error(200, 400, "Unknown soundtrack");
                    a.stUrl = st.get("file").getAsString();
                    a.stExternalId = id;
                }
                a.stTitle = q.param("title");
                contentChanged(a);
                return ok(obj("rc", 0, "url", q.base + "files/" + a.stUrl), true);
            }
            case "DELETE soundtrack":
                a.stUrl = a.stExternalId = a.stTitle = null;
                contentChanged(a);
                return ok(new JsonObject(), true);
            case "GET download":
                return downloadLink(q, a.merged, a.processed, false, 616, null);
            case "POST download": {
                Resp missing = merge(a);
                return missing != null ? missing : downloadLink(q, a.merged, a.processed, true, 616, null);
            }
            case "PUT published":
                return published(q, a.publishedTo, null);
            case "POST upload":
                if (a.youtubeQueued) return error(200, 610, "Already in YouTube queue");
                if (!u.youtubeLinked) return error(200, 611, "No YouTube tokens");
                boolean video = false;
                for (Item it : a.items) video |= !it.photo && records.containsKey(it.id);
                if (!video) return error(200, 616, "No videos in album");
                a.youtubeQueued = true;
                return ok(new JsonObject(), true);
            default:
                return error(404, 404, "Not found");
        }
    }

    /** Title, border, item changes and transitions, as a form or JSON; type/localId are ignored. */
    private void applyAlbumChanges(Request q, User u, Album a) {
        if (q.param("title") != null) a.title = q.param("title");
        if (q.param("border") != null) {
            a.border = q.intParam("border", a.border);
            contentChanged(a);
        }
        JsonElement items = q.jsonParam("items");
        if (items == null && q.json != null && (q.json.has("insert") || q.json.has("delete"))) items = q.json;
        if (items == null) items = q.jsonParam("recordsChanges");
        if ((items == null && q.param("items") != null) || (items != null && items.isJsonPrimitive())) {
            JsonArray ids = new JsonArray();
            for (String id : q.param("items").split(",")) if (!id.trim().isEmpty()) ids.add(id.trim());
            items = ids;
        }
        if (items != null && items.isJsonArray()) {
            a.items.clear();
            for (JsonElement e : items.getAsJsonArray()) insertAtom(u, a, e, a.items.size());
            contentChanged(a);
        } else if (items != null && items.isJsonObject()) {
            JsonObject ch = items.getAsJsonObject();
            if (ch.has("delete") && ch.get("delete").isJsonObject()) {
                for (JsonElement e : atoms(ch.getAsJsonObject("delete"))) {
                    String id = atomId(e);
                    if (id != null) removeItem(a, id);
                }
            }
            JsonElement ins = ch.get("insert");
            if (ins != null && ins.isJsonObject()) {
                JsonArray one = new JsonArray();
                one.add(ins);
                ins = one;
            }
            if (ins != null && ins.isJsonArray()) {
                for (JsonElement block : ins.getAsJsonArray()) {
                    if (!block.isJsonObject()) continue;
                    JsonObject b = block.getAsJsonObject();
                    for (JsonElement e : atoms(b)) {
                        String id = atomId(e);
                        if (id == null) continue;
                        removeItem(a, id);
                        int at = a.items.size();
                        if (b.has("after")) {
                            int n = indexOf(a, atomId(b.get("after")));
                            if (n >= 0) at = n + 1;
                        } else if (b.has("before")) {
                            String anchor = atomId(b.get("before"));
                            int n = indexOf(a, anchor);
                            if (b.get("before").isJsonNull()) at = 0;
                            else if (n >= 0) at = n;
                        }
                        insertAtom(u, a, e, at);
                    }
                }
            }
            contentChanged(a);
        }
        JsonElement effects = q.jsonParam("effects");
        if (effects != null && effects.isJsonObject()) effects = effects.getAsJsonObject().get("effects");
        if (effects != null && effects.isJsonArray()) {
            a.effects.clear();
            for (JsonElement e : effects.getAsJsonArray()) {
                if (!e.isJsonObject() || !e.getAsJsonObject().has("index")) continue;
                JsonObject t = e.getAsJsonObject();
                a.effects.put(t.get("index").getAsInt(), t.has("transition") ? t.get("transition").getAsInt() : 0);
            }
            contentChanged(a);
        }
        a.updated = now();
    }

    private static List<JsonElement> atoms(JsonObject changes) {
        List<JsonElement> out = new ArrayList<>();
        JsonElement items = changes.get("items");
        if (items != null && items.isJsonArray()) for (JsonElement e : items.getAsJsonArray()) out.add(e);
        return out;
    }

    private static String atomId(JsonElement e) {
        if (e != null && e.isJsonPrimitive()) return e.getAsString();
        if (e == null || !e.isJsonObject()) return null;
        JsonObject o = e.getAsJsonObject();
        for (String k : new String[]{"record_id", "image_id", "text_id", "item_id"}) {
            if (o.has(k) && !o.get(k).isJsonNull()) return o.get(k).getAsString();
        }
        return null;
    }

    private void insertAtom(User u, Album a, JsonElement e, int at) {
        String id = atomId(e);
        if (id == null) return;
        JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        boolean photo = images.containsKey(id);
        Object owner = photo ? images.get(id).owner : records.containsKey(id) ? records.get(id).owner : null;
        if (!u.id.equals(owner)) return;
        Item it = new Item(id, photo);
        if (o.has("original_sound") && !o.get("original_sound").isJsonNull()) it.sound = o.get("original_sound").getAsBoolean();
        a.items.add(Math.min(at, a.items.size()), it);
    }

    private static int indexOf(Album a, String id) {
        for (int i = 0; i < a.items.size(); i++) if (a.items.get(i).id.equals(id)) return i;
        return -1;
    }

    private void removeItem(Album a, String id) {
        int n = indexOf(a, id);
        if (n < 0) return;
        a.items.remove(n);
        contentChanged(a);
    }

    /** The album's movie no longer matches its content; it is made again once all its videos are in. */
    private void contentChanged(Album a) {
        a.updated = now();
        a.merged = null;
        a.status = 0;
        merge(a);
    }

    /** Makes the album's movie once all its videos are in; else the answer why it cannot. */
    private Resp merge(Album a) {
        if (a.merged != null) return null;
        Rec first = null;
        boolean waiting = false;
        for (Item it : a.items) {
            Rec r = it.photo ? null : records.get(it.id);
            if (r == null) continue;
            if (r.video == null) waiting = true;
            else if (first == null) first = r;
        }
        if (first == null && !waiting) return error(200, 616, "No videos in album");
        if (waiting) return error(200, 615, "Transcoding in progress");
        // No transcoder here: the album's movie is its first uploaded video.
        a.merged = first.video;
        a.processed = now();
        a.status = 2;
        return null;
    }

    private JsonObject albumJson(Request q, Album a) {
        float duration = 0;
        JsonArray items = new JsonArray();
        for (Item it : a.items) {
            items.add(obj("item_id", it.id, "type", it.photo ? "photo" : "record"));
            duration += it.photo ? (images.containsKey(it.id) ? images.get(it.id).duration : 0)
                    : (records.containsKey(it.id) ? records.get(it.id).duration : 0);
        }
        JsonArray effects = new JsonArray();
        for (Map.Entry<Integer, Integer> e : a.effects.entrySet()) {
            effects.add(obj("type", "TransitionChangeAtom", "index", e.getKey(), "transition", e.getValue()));
        }
        return obj("type", "AlbumResponse", "album_id", a.id, "owner_id", a.owner, "title", a.title,
                "created", a.created, "updated", a.updated, "duration", duration, "short_id", a.shortId,
                "status", a.status, "processed", a.processed,
                "soundtrack", a.stUrl == null ? null
                        : obj("external_id", a.stExternalId, "url", q.base + "files/" + a.stUrl, "title", a.stTitle),
                "effects", effects, "border", a.border, "items", items, "items_count", a.items.size());
    }

    // ---------------------------------------------------------------- groups

    private Map<String, List<Rec>> groups(Request q, User u, String kind) {
        Map<String, List<Rec>> g = kind.equals("dates") ? new TreeMap<>(Collections.reverseOrder()) : new TreeMap<>();
        List<Rec> list = visibleRecords(q, u);
        list.sort(Comparator.comparingDouble((Rec r) -> r.created).reversed());
        for (Rec r : list) {
            List<String> keys = new ArrayList<>();
            if (kind.equals("dates")) keys.add(day(r));
            else if (kind.equals("localities") && r.locality != null) keys.add(r.locality);
            else if (kind.equals("tags")) keys.addAll(r.tags);
            for (String k : keys) g.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
        }
        return g;
    }

    private Resp groupBy(Request q, User u, String kind) {
        int inline = q.intParam("inline_items_count", 5);
        JsonArray groups = new JsonArray();
        JsonArray albumList = new JsonArray();
        int total;
        if (kind.equals("albums")) {
            List<Album> list = new ArrayList<>();
            for (Album a : albums.values()) if (u.id.equals(a.owner)) list.add(a);
            list.sort(Comparator.comparingDouble((Album a) -> a.updated).reversed());
            total = list.size();
            for (Album a : page(q, list)) {
                JsonArray items = new JsonArray();
                for (int i = 0; i < a.items.size() && items.size() < inline; i++) {
                    Item it = a.items.get(i);
                    if (it.photo || !records.containsKey(it.id)) continue;
                    JsonObject j = recordJson(q, records.get(it.id), it);
                    j.addProperty("position", i);
                    items.add(j);
                }
                groups.add(obj("group_id", a.id, "title", a.title == null ? "" : a.title, "total_items", a.items.size(), "items", items));
                albumList.add(albumJson(q, a));
            }
        } else {
            Map<String, List<Rec>> g = groups(q, u, kind);
            total = g.size();
            for (Map.Entry<String, List<Rec>> e : page(q, new ArrayList<>(g.entrySet()))) {
                JsonArray items = new JsonArray();
                for (Rec r : e.getValue().subList(0, Math.min(inline, e.getValue().size()))) items.add(recordJson(q, r, null));
                groups.add(obj("group_id", e.getKey(), "title", e.getKey(), "total_items", e.getValue().size(), "items", items));
            }
        }
        return cached(q, obj("groups", groups, "albums", albumList, "total_items", total, "last_delete", lastDelete(u)));
    }

    private Resp groupFor(Request q, User u, String kind, String key) {
        JsonArray items = new JsonArray();
        JsonObject album = null;
        int total;
        if (kind.equals("albums")) {
            Album a = albums.get(key);
            List<Integer> positions = new ArrayList<>();
            for (int i = 0; i < a.items.size(); i++) positions.add(i);
            total = positions.size();
            for (int i : page(q, positions)) {
                Item it = a.items.get(i);
                JsonObject j = it.photo ? (images.containsKey(it.id) ? imageJson(q, images.get(it.id), it) : null)
                        : (records.containsKey(it.id) ? recordJson(q, records.get(it.id), it) : null);
                if (j == null) continue;
                j.addProperty("position", i);
                items.add(j);
            }
            album = albumJson(q, a);
        } else {
            List<Rec> list = groups(q, u, kind).get(key);
            if (list == null) list = new ArrayList<>();
            total = list.size();
            for (Rec r : page(q, list)) items.add(recordJson(q, r, null));
        }
        return cached(q, obj("album", album, "items", items, "total_items", total, "last_delete", lastDelete(u)));
    }

    private Resp syncDeleted(Request q, User u) {
        double after = 0;
        try {
            if (q.query.get("after") != null) after = Double.parseDouble(q.query.get("after"));
        } catch (NumberFormatException ignored) {
            // no lower bound
        }
        Map<String, JsonArray> kinds = new LinkedHashMap<>();
        for (String k : new String[]{"records", "albums", "images", "texts"}) kinds.put(k, new JsonArray());
        for (Deleted d : deleted) if (u.id.equals(d.owner) && d.time > after) kinds.get(d.kind).add(d.id);
        return cached(q, obj("items", kinds, "last_delete", lastDelete(u)));
    }

    private double lastDelete(User u) {
        double t = 0;
        for (Deleted d : deleted) if (u.id.equals(d.owner)) t = Math.max(t, d.time);
        return t;
    }

    private static <T> List<T> page(Request q, List<T> list) {
        int limit = q.intParam("limit", 0);
        int offset = Math.max(0, q.intParam("offset", 0));
        int from = Math.min(offset, list.size());
        int to = limit > 0 ? Math.min(list.size(), from + limit) : list.size();
        return list.subList(from, to);
    }

    /** yyyy-MM-dd of the record's creation, in its own time zone when utc_offset can be read. */
    private static String day(Rec r) {
        long offset = 0;
        Matcher m = Pattern.compile("([+-]?)(\\d+)(?::(\\d{2}))?").matcher(r.utcOffset == null ? "" : r.utcOffset);
        if (m.find()) {
            String digits = m.group(2);
            long n = Long.parseLong(digits.length() > 9 ? digits.substring(0, 9) : digits);
            if (digits.length() <= 2) offset = n * 3600 + (m.group(3) == null ? 0 : Long.parseLong(m.group(3)) * 60);
            else if (digits.length() == 4) offset = (n / 100) * 3600 + (n % 100) * 60;
            else offset = n > 50400 ? n / 1000 : n;
            if ("-".equals(m.group(1))) offset = -offset;
        }
        return Instant.ofEpochSecond((long) r.created + offset).atZone(ZoneOffset.UTC).toLocalDate().toString();
    }

    // ---------------------------------------------------------------- catalogs

    private void loadCatalog() throws IOException {
        InputStream in = TogetherServer.class.getResourceAsStream("catalog.json");
        if (in == null) {
            File f = new File("stubs/server/resources/ru/cyvavo/together/server/catalog.json");
            in = Files.newInputStream(f.toPath());
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            catalog = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (String list : new String[]{"borders", "stickers"}) {
            for (JsonElement e : catalog.getAsJsonArray(list)) {
                for (JsonElement i : e.getAsJsonObject().getAsJsonArray("images")) {
                    JsonArray size = i.getAsJsonObject().getAsJsonArray("size");
                    String name = i.getAsJsonObject().get("file").getAsString();
                    store(name, png(size.get(0).getAsInt(), size.get(1).getAsInt(), name.hashCode()));
                }
            }
        }
        for (JsonElement e : catalog.getAsJsonArray("soundtracks")) {
            JsonObject s = e.getAsJsonObject();
            store(s.get("file").getAsString(), silentWav(s.get("duration").getAsFloat()));
        }
    }

    /** The catalog list with each "file" turned into an absolute URL (audio_url for soundtracks). */
    private JsonObject catalogList(Request q, String list, String idKey) {
        JsonArray out = new JsonArray();
        for (JsonElement e : catalog.getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            if (idKey == null) {
                o.addProperty("audio_url", q.base + "files/" + o.remove("file").getAsString());
            } else {
                for (JsonElement i : o.getAsJsonArray("images")) {
                    JsonObject img = i.getAsJsonObject();
                    img.addProperty("url", q.base + "files/" + img.remove("file").getAsString());
                }
            }
            out.add(o);
        }
        return obj(list, out);
    }

    private static byte[] png(int w, int h, int seed) throws IOException {
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((seed & 0xff) / 255f, 0.4f, 0.9f);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] silentWav(float seconds) {
        int rate = 8000, n = (int) (rate * Math.max(0.1f, seconds));
        byte[] b = new byte[44 + n];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int t = 0; t < 4; t++) System.arraycopy(tags[t].getBytes(StandardCharsets.US_ASCII), 0, b, at[t], 4);
        le(b, 4, 36 + n, 4);
        le(b, 16, 16, 4);
        le(b, 20, 1, 2);
        le(b, 22, 1, 2);
        le(b, 24, rate, 4);
        le(b, 28, rate, 4);
        le(b, 32, 1, 2);
        le(b, 34, 8, 2);
        le(b, 40, n, 4);
        for (int i = 44; i < b.length; i++) b[i] = (byte) 0x80;
        return b;
    }

    private static void le(byte[] b, int at, int v, int len) {
        for (int i = 0; i < len; i++) b[at + i] = (byte) (v >>> (8 * i));
    }

    // ---------------------------------------------------------------- uploads

    /** v2 segment upload: raw bytes (or one multipart file) with Content-Range "bytes a-b/total". */
    private Resp segment(Request q) throws IOException {
        String session = first(q.header("Session-ID"), q.header("X-Session-ID"), q.query.get("session"));
        byte[] data = q.files.isEmpty() ? q.body : q.files.values().iterator().next();
        long from = 0, to = data.length - 1L, total = data.length;
        String range = first(q.header("Content-Range"), q.header("X-Content-Range"));
        if (range != null) {
            Matcher m = Pattern.compile("(\\d+)-(\\d+)/(\\d+)").matcher(range);
            if (!m.find()) return text(400, "text/plain", "Bad Content-Range");
            from = Long.parseLong(m.group(1));
            to = Long.parseLong(m.group(2));
            total = Long.parseLong(m.group(3));
        }
        if (to - from + 1 != data.length || to >= total || from > to) return text(400, "text/plain", "Range does not match the body");
        String recordId = first(q.header("X-UNIQUE-ID"), q.header("X-Record-ID"), q.query.get("record_id"),
                q.query.get("unique"), q.path.length > 1 ? q.path[1] : null);
        if (session == null) session = recordId;
        if (session == null) return text(400, "text/plain", "No Session-ID");
        Upload up = uploads.get(session);
        if (up == null) {
            if (recordId == null) recordId = recordOfSession(session);
            Rec r = recordId == null ? null : records.get(recordId);
            if (r == null) return text(404, "text/plain", "Unknown record for session " + session);
            up = new Upload();
            up.recordId = r.id;
            up.total = total;
            up.file = new File(dir, "upload_" + (++counter));
            uploads.put(session, up);
            r.uploadState = 3;
        }
        Rec r = records.get(up.recordId);
        if (r == null) return text(404, "text/plain", "Record deleted");
        if (up.complete) return text(200, "text/plain", "0-" + (up.total - 1) + "/" + up.total);
        if (total != up.total) return text(400, "text/plain", "Total size changed");
        try (RandomAccessFile f = new RandomAccessFile(up.file, "rw")) {
            f.seek(from);
            f.write(data);
        }
        up.ranges.put(from, Math.max(to, up.ranges.getOrDefault(from, -1L)));
        // merge the received ranges; the answer lists them as "a-b,c-d/total"
        StringBuilder have = new StringBuilder();
        long start = -1, end = -2;
        for (Map.Entry<Long, Long> e : up.ranges.entrySet()) {
            if (e.getKey() > end + 1) {
                if (start >= 0) have.append(start).append('-').append(end).append(',');
                start = e.getKey();
            }
            end = Math.max(end, e.getValue());
        }
        boolean whole = start == 0 && end == total - 1 && have.length() == 0;
        have.append(start).append('-').append(end).append('/').append(total);
        if (!whole) return text(201, "text/plain", have.toString());
        up.complete = true;
        String ext = r.externalId != null && r.externalId.contains(".") ? r.externalId.substring(r.externalId.lastIndexOf('.')) : ".mp4";
        String name = "video_" + r.id + "_" + (++counter) + (ext.length() <= 5 ? ext : ".mp4");
        files.put(name, up.file);
        markUploaded(r, name);
        return text(200, "text/plain", have.toString());
    }

    /** The client's session id is abs(hash(path)) followed by abs(hash(recordId)). */
    private String recordOfSession(String session) {
        int us = session.lastIndexOf('_');
        if (us >= 0 && records.containsKey(session.substring(us + 1))) return session.substring(us + 1);
        for (Rec r : records.values()) {
            if (session.endsWith(String.valueOf(Math.abs(r.id.hashCode())))) return r.id;
        }
        return null;
    }

    private void markUploaded(Rec r, String video) {
        r.video = video;
        r.status = 2;
        r.uploadState = 4;
        r.processed = r.updated = now();
        for (Album a : albums.values()) if (indexOf(a, r.id) >= 0) contentChanged(a);
    }

    /** v1: .ts chunks (multipart SegNum{n}.ts), then change-status vod, or erase. */
    private Resp chunk(Request q, String op) throws IOException {
        Rec r = records.get(String.valueOf(q.header("X-UNIQUE-ID")));
        if (r == null) return text(404, "text/plain", "Unknown record");
        Chunks c = chunkUploads.get(r.id);
        if ("upload".equals(op)) {
            if (q.files.isEmpty()) return text(400, "text/plain", "No chunk");
            String name = q.fileNames.values().iterator().next();
            Matcher m = Pattern.compile("(\\d+)").matcher(name);
            int n = m.find() ? Integer.parseInt(m.group(1)) : -1;
            if (c == null) {
                c = new Chunks();
                c.file = new File(dir, "chunks_" + (++counter) + ".ts");
                c.next = n;
                chunkUploads.put(r.id, c);
            }
            if (n < c.next) return text(405, "text/plain", "Chunk already received");
            if (n > c.next) return text(406, "text/plain", "Expected chunk " + c.next);
            Files.write(c.file.toPath(), q.files.values().iterator().next(),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            c.next++;
            r.status = 1;
            r.uploadState = 3;
            return text(200, "text/plain", "OK");
        }
        if ("change-status".equals(op)) {
            if (c == null) return text(404, "text/plain", "Nothing uploaded");
            if ("vod".equalsIgnoreCase(q.header("X-STATUS"))) {
                String name = "video_" + r.id + "_" + (++counter) + ".ts";
                files.put(name, c.file);
                markUploaded(r, name);
            } else {
                r.status = 1;
            }
            return text(200, "text/plain", "OK");
        }
        if ("erase".equals(op)) {
            if (c == null) return text(404, "text/plain", "Nothing to erase");
            chunkUploads.remove(r.id);
            c.file.delete();
            r.status = 0;
            r.uploadState = 0;
            return text(200, "text/plain", "OK");
        }
        return text(404, "text/plain", "Not found");
    }

    // ---------------------------------------------------------------- downloads, playback, files

    private Resp downloadLink(Request q, String file, double processed, boolean post, int rcMissing, String missing) {
        if (file == null) {
            return post ? error(200, rcMissing, missing) : ok(obj("merged_status", "not_available"), false);
        }
        return ok(obj("rc", post ? 0 : null, "merged_status", post ? null : "available",
                "download_link", q.base + "files/" + file, "album_processed", processed), post);
    }

    private Resp published(Request q, List<String> services, Rec r) {
        String service = q.param("service");
        if (service != null) services.add(service);
        if (r != null) r.shareState |= q.intParam("share_state", 0);
        return ok(new JsonObject(), true);
    }

    /** video/{id}.m3u8 is a playlist of the stored file; video/{id}.mp4|.3gp redirects to it. */
    private Resp video(Request q, String name) {
        int dot = name.indexOf('.');
        String id = dot < 0 ? name : name.substring(0, dot);
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        String file = null;
        double duration = 0;
        if (records.containsKey(id)) {
            file = records.get(id).video;
            duration = records.get(id).duration;
        } else if (albums.containsKey(id)) {
            file = albums.get(id).merged;
        }
        if (file == null) return text(404, "text/plain", "No video for " + id);
        if (ext.equals("m3u8")) {
            long seconds = Math.max(1, (long) Math.ceil(duration));
            return text(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + seconds
                    + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:" + seconds + ".0,\n" + q.base + "files/" + file + "\n#EXT-X-ENDLIST\n");
        }
        return redirect(q.base + "files/" + file);
    }

    /** stream/{name}.m3u8 redirects to the stored file of the same name stem (soundtrack preview). */
    private Resp stream(Request q, String name) {
        String stem = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        for (String f : new TreeSet<>(files.keySet())) {
            if (f.startsWith(stem + ".")) return redirect(q.base + "files/" + f);
        }
        return text(404, "text/plain", "No stream " + name);
    }

    private Resp file(String name) throws IOException {
        File f = files.get(name);
        if (f == null || !f.isFile()) return text(404, "text/plain", "No file " + name);
        Resp r = new Resp();
        r.body = Files.readAllBytes(f.toPath());
        String n = name.toLowerCase(Locale.ROOT);
        r.type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".wav") ? "audio/wav"
                : n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".3gp") ? "video/3gpp"
                : n.endsWith(".ts") ? "video/mp2t" : "application/octet-stream";
        return r;
    }

    // ---------------------------------------------------------------- helpers

    private String store(String name, byte[] data) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        files.put(name, f);
        return name;
    }

    private long size(String name) {
        File f = name == null ? null : files.get(name);
        return f == null ? 0 : f.length();
    }

    private static byte[] firstFile(Request q) {
        if (q.files.containsKey("file")) return q.files.get("file");
        return q.files.isEmpty() ? null : q.files.values().iterator().next();
    }

    private String newId() {
        return String.format("%08x%016x", (int) (System.currentTimeMillis() / 1000), ++counter);
    }

    private static double now() {
        return System.currentTimeMillis() / 1000.0;
    }

    private static String join(String[] p, int from) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < p.length; i++) b.append(i > from ? "/" : "").append(p[i]);
        return b.toString();
    }

    private static String first(String... values) {
        for (String v : values) if (v != null && !v.trim().isEmpty()) return v.trim();
        return null;
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /** A JSON object from key/value pairs; null values are left out. */
    private JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : gson.toJsonTree(v));
        }
        return o;
    }

    private Resp ok(JsonObject o, boolean withTs) {
        if (withTs) o.addProperty("ts", now());
        return text(200, "application/json; charset=utf-8", gson.toJson(o));
    }

    /** 200 with an ETag of the body, or 304 when If-None-Match names it. */
    private Resp cached(Request q, JsonObject o) {
        String body = gson.toJson(o);
        String etag;
        try {
            byte[] h = MessageDigest.getInstance("SHA-1").digest(body.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder("\"");
            for (int i = 0; i < 10; i++) b.append(String.format("%02x", h[i]));
            etag = b.append('"').toString();
        } catch (Exception e) {
            etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
        }
        String match = q.header("If-None-Match");
        Resp r = text(200, "application/json; charset=utf-8", body);
        if (match != null && (match.equals(etag) || match.equals(etag.replace("\"", "")))) r.status = 304;
        r.headers.put("ETag", etag);
        return r;
    }

    private Resp error(int status, int rc, String message) {
        return text(status, "application/json; charset=utf-8",
                gson.toJson(obj("message", message, "rc", rc, "ts", now(), "errors", new JsonObject())));
    }

    private static Resp text(int status, String type, String body) {
        Resp r = new Resp();
        r.status = status;
        r.type = type;
        r.body = body.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Resp redirect(String location) {
        Resp r = text(302, "text/plain", location);
        r.headers.put("Location", location);
        return r;
    }
}
