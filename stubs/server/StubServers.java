// Stand-in for the servers the app talks to: its own server (apps.service.example), the file service
// (api.4shared.com, www.4shared.com, 4shared.com) and the web search service (www.googleapis.com).
package stubs.server;

import com.dorvivia.sharedpremium.utils.SmartCrypto;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One HTTP (127.0.0.1:80) and one HTTPS (127.0.0.1:443) server; each request goes to a host by its
 * Host header. Test-controlled server state lives in System properties, so that it is shared by
 * every class loader that loads this class.
 */
public final class StubServers {

    private static final String STARTED = "stubs.server.started", VERSION = "stubs.server.versionCode",
            FORCE = "stubs.server.forceUpdate", DOWN = "stubs.server.error", LIMIT = "stubs.server.downloadLimit",
            REPORTS = "stubs.server.limitReports";
    private static final String API = "https://api.4shared.com/v1_2", WWW = "http://www.4shared.com";
    private static final String CONSUMER_KEY = "sharedpremium", CONSUMER_SECRET = "premium-secret";
    private static final String XCLIENT = "SharedPremium/1.2";
    private static final char[] PASSWORD = "stubpass".toCharArray();

    /** oauth_token -> oauth_token_secret, for every token getToken handed out. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** What sendRecent recorded, newest first. */
    private final List<JSONObject> recent = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts both servers once per JVM, whichever class loader calls first. */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) {
                return;
            }
            Exception[] failure = new Exception[1];
            // Server threads inherit daemon status from the thread that creates them.
            Thread starter = new Thread(() -> {
                try {
                    new StubServers().bind();
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (failure[0] != null) {
                throw new IllegalStateException("stand-in servers did not start", failure[0]);
            }
            System.setProperty(STARTED, "true");
        }
    }

    /** checkUpdate answers with this versionCode (default: the manifest's) and forceupdate flag. */
    public static void setLatestVersion(int versionCode, boolean force) {
        System.setProperty(VERSION, String.valueOf(versionCode));
        System.setProperty(FORCE, String.valueOf(force));
    }

    /** While msg is not null, the app server answers every action with {"error":true,"msg":msg}. */
    public static void setAppServerError(String msg) {
        if (msg == null) {
            System.clearProperty(DOWN);
        } else {
            System.setProperty(DOWN, msg);
        }
    }

    /** While reached, download links answer with the service's text/html "limit reached" page. */
    public static void setDownloadLimit(boolean reached) {
        System.setProperty(LIMIT, String.valueOf(reached));
    }

    /** How many reportLimit requests the app server has taken in this JVM. */
    public static int limitReports() {
        return Integer.getInteger(REPORTS, 0);
    }

    /** Back to the defaults of the setters above. */
    public static void reset() {
        System.clearProperty(VERSION);
        System.clearProperty(FORCE);
        System.clearProperty(DOWN);
        System.clearProperty(LIMIT);
    }

    private void bind() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stub-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            if (host.equals("apps.service.example")) {
                app(exchange);
            } else if (host.equals("api.4shared.com")) {
                api(exchange);
            } else if (host.equals("www.4shared.com") || host.equals("4shared.com")) {
                www(exchange);
            } else if (host.equals("www.googleapis.com") && exchange.getRequestURI().getPath().equals("/customsearch/v1element")) {
                google(exchange);
            } else {
                send(exchange, 404, "text/plain", ("no such page on " + host).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            try {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    // ---- app server: encrypted JSON actions ----

    private void app(HttpExchange exchange) throws Exception {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String data = params(form).get("smartData");
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/4shared/4shared_v1.2.php") || data == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        SmartCrypto crypto = new SmartCrypto();
        JSONObject reply;
        try {
            reply = action(new JSONObject(new String(crypto.decrypt(data), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            reply = error("bad request: " + e.getMessage());
        }
        send(exchange, 200, "text/plain", crypto.bytesToHex(crypto.encrypt(reply.toString())).getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject action(JSONObject in) throws Exception {
        String action = in.optString("action");
        if (System.getProperty(DOWN) != null) {
            return error(System.getProperty(DOWN));
        }
        JSONObject out = new JSONObject().put("error", false);
        switch (action) {
            case "getToken":
                String newToken = hex(16), newSecret = hex(16);
                tokens.put(newToken, newSecret);
                return out.put("oauth_token", newToken).put("oauth_token_secret", newSecret);
            case "checkUpdate":
                int code = latestVersion();
                boolean force = Boolean.getBoolean(FORCE);
                return out.put("versionCode", code).put("forceupdate", force)
                        .put("msg", "Version " + code + " is available" + (force ? ", this update is required." : "."));
            case "sendRecent":
                String[] file = Catalog.files.get(in.getString("id"));
                if (file == null) {
                    return error("file " + in.getString("id") + " not found");
                }
                JSONObject entry = new JSONObject().put("fileid", file[0]).put("name", in.getString("name"))
                        .put("info", in.optString("info")).put("thumb", in.optString("thumb")).put("icon", in.optString("icon"));
                synchronized (recent) {
                    recent.removeIf(old -> old.optString("fileid").equals(file[0]));
                    recent.add(0, entry);
                    if (recent.size() > 50) {
                        recent.remove(50);
                    }
                }
                return out.put("msg", "recent saved");
            case "recentlist":
                synchronized (recent) {
                    return out.put("data", new JSONArray(recent));
                }
            case "addicon":
                return out.put("msg", "icon request for " + in.getString("ext") + " received");
            default:
                break;
        }
        String token = in.optString("oauth_token");
        if (token.isEmpty() || !in.optString("oauth_token_secret").equals(tokens.get(token))) {
            return error("invalid oauth token");
        }
        out.put("xclient", XCLIENT);
        switch (action) {
            case "viewFiles":
                String fileUrl = API + "/files/" + encode(in.getString("fileid"));
                signed(out, token, "url", "oauth", fileUrl);
                signed(out, token, "url_thumb", "oauth_thumb", fileUrl + "/thumbnail");
                return out.put("url_qrcode", WWW + "/main/qrcode?file=" + encode(in.getString("fileid")));
            case "getFolder":
                String folderUrl = API + "/folders/" + encode(in.getString("parentId"));
                signed(out, token, "urlfolder", "oauthfolder", folderUrl);
                signed(out, token, "urlchildren", "oauthchildren", folderUrl + "/children");
                return signed(out, token, "urlfiles", "oauthfiles", folderUrl + "/files?offset=0&limit=100");
            case "getFileInFolder":
                return signed(out, token, "apiurl", "oauth", API + "/folders/" + encode(in.getString("parentId"))
                        + "/files?offset=" + in.optInt("offset") + "&limit=100");
            case "viewUsers":
                String userUrl = API + "/users/" + encode(in.getString("ownerId"));
                signed(out, token, "urlprofile", "oauthprofile", userUrl);
                return signed(out, token, "urlavatar", "oauthavatar", userUrl + "/avatar");
            case "searchFiles":
                return signed(out, token, "apiurl", "oauth", API + "/files?query=" + encode(in.getString("query"))
                        + "&category=" + in.optInt("category") + "&offset=" + in.optInt("offset") + "&limit=" + in.optInt("limit", 20));
            case "reportLimit":
                System.setProperty(REPORTS, String.valueOf(limitReports() + 1));
                return new JSONObject().put("error", false).put("msg", "limit report " + limitReports() + " saved");
            default:
                return error("unknown action " + action);
        }
    }

    private static int latestVersion() throws Exception {
        if (System.getProperty(VERSION) != null) {
            return Integer.parseInt(System.getProperty(VERSION));
        }
        // The app's own versionCode, so that by default no update is offered.
        File manifest = new File(System.getProperty("user.dir"), "src/main/AndroidManifest.xml");
        Matcher matcher = Pattern.compile("versionCode=\"(\\d+)\"").matcher(manifest.exists() ? Files.readString(manifest.toPath()) : "");
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /** Puts url and the OAuth value signing it for token (sent back as "Authorization: OAuth ..."). */
    private JSONObject signed(JSONObject out, String token, String urlKey, String oauthKey, String url) throws Exception {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        return out.put(urlKey, url).put(oauthKey, "oauth_consumer_key=\"" + CONSUMER_KEY + "\",oauth_token=\"" + token
                + "\",oauth_signature_method=\"HMAC-SHA1\",oauth_timestamp=\"" + timestamp + "\",oauth_version=\"1.0\",oauth_signature=\""
                + signature(url, token, timestamp) + "\"");
    }

    private String signature(String url, String token, String timestamp) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((CONSUMER_SECRET + "&" + tokens.get(token)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The value signed here is HMAC-SHA1 over the bare string GET&url&timestamp, with the URL
        // not percent-encoded and no nonce or sorted request parameters. OAuth 1.0 instead signs a
        // base string of the method, the encoded URL and all encoded oauth and query parameters,
        // including a nonce. A request only verifies because signed() and api() both build this
        // same value.
        return Base64.getEncoder().encodeToString(mac.doFinal(("GET&" + url + "&" + timestamp).getBytes(StandardCharsets.UTF_8)));
    }

    // ---- file service API (api.4shared.com) ----

    private void api(HttpExchange exchange) throws Exception {
        Map<String, String> oauth = new HashMap<>();
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
        while (authorization.startsWith("OAuth ") && matcher.find()) {
            oauth.put(matcher.group(1), matcher.group(2));
        }
        String token = oauth.getOrDefault("oauth_token", "");
        if (!oauth.containsKey("oauth_signature")) {
            json(exchange, 401, apiError("Missing OAuth signature", 401));
            return;
        }
        // Only the consumer key, the token and the signature are compared here. No oauth_nonce is
        // asked for, and the timestamp is taken as sent. So one value from signed() is accepted
        // again for later requests to the same URL, whereas OAuth 1.0 expects a fresh nonce for
        // each request.
        if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key")) || !tokens.containsKey(token)
                || !signature("https://api.4shared.com" + exchange.getRequestURI(), token, oauth.get("oauth_timestamp")).equals(oauth.get("oauth_signature"))) {
            json(exchange, 401, apiError("Invalid OAuth signature", 401));
            return;
        }
        String[] path = exchange.getRequestURI().getPath().split("/", -1);
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String kind = part(path, 1).equals("v1_2") ? part(path, 2) : "", id = part(path, 3), sub = part(path, 4);
        if (kind.equals("files") && path.length == 3) {
            List<String[]> hits = new ArrayList<>();
            int category = Integer.parseInt(query.getOrDefault("category", "0"));
            for (String[] file : Catalog.files.values()) {
                if (Catalog.isPublic(file) && Catalog.matches(file[1], query.getOrDefault("query", ""))
                        && (category == 0 || category == Catalog.category(file))) {
                    hits.add(file);
                }
            }
            json(exchange, 200, new JSONObject().put("files", page(hits, query, 20)));
            return;
        }
        Map<String, String[]> table = kind.equals("files") ? Catalog.files : kind.equals("folders") ? Catalog.folders
                : kind.equals("users") ? Catalog.users : null;
        String[] row = table == null ? null : table.get(URLDecoder.decode(id, StandardCharsets.UTF_8));
        if (row == null) {
            json(exchange, 404, apiError("Not found: " + exchange.getRequestURI().getPath(), 404));
        } else if (kind.equals("files") && !Catalog.isPublic(row) || kind.equals("folders") && !sub.isEmpty() && !row[4].equals("public")) {
            json(exchange, 403, apiError("Access denied: " + row[0] + " is private", 403));
        } else if (sub.isEmpty()) {
            json(exchange, 200, kind.equals("files") ? fileJson(row) : kind.equals("folders") ? folderJson(row) : userJson(row));
        } else if (kind.equals("files") && sub.equals("thumbnail") && Catalog.hasThumb(row)
                || kind.equals("users") && sub.equals("avatar") && row[5].equals("y")) {
            exchange.getResponseHeaders().set("Location", WWW + "/img/" + row[0] + "/512.png");
            send(exchange, 302, "text/plain", new byte[0]);
        } else if (kind.equals("folders") && sub.equals("children")) {
            JSONArray children = new JSONArray();
            for (String[] folder : Catalog.folders.values()) {
                if (folder[3].equals(row[0])) {
                    children.put(folderJson(folder));
                }
            }
            json(exchange, 200, new JSONObject().put("folders", children));
        } else if (kind.equals("folders") && sub.equals("files")) {
            List<String[]> files = new ArrayList<>();
            for (String[] file : Catalog.files.values()) {
                if (file[2].equals(row[0])) {
                    files.add(file);
                }
            }
            json(exchange, 200, new JSONObject().put("files", page(files, query, 100)));
        } else {
            json(exchange, 404, apiError("Not found: " + exchange.getRequestURI().getPath(), 404));
        }
    }

    private static JSONObject apiError(String message, int code) throws Exception {
        return new JSONObject().put("message", message).put("code", code);
    }

    private static JSONArray page(List<String[]> files, Map<String, String> query, int limit) throws Exception {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        limit = Math.min(Integer.parseInt(query.getOrDefault("limit", String.valueOf(limit))), 100);
        JSONArray page = new JSONArray();
        for (int i = offset; i < files.size() && i < offset + limit; i++) {
            page.put(fileJson(files.get(i)));
        }
        return page;
    }

    private static JSONObject fileJson(String[] file) throws Exception {
        String[] sizeMd5 = Catalog.sizeMd5(file);
        String path = file[0] + "/" + encode(file[1]).replace("+", "%20");
        JSONObject json = new JSONObject().put("id", file[0]).put("name", file[1]).put("size", Long.parseLong(sizeMd5[0]))
                .put("md5", sizeMd5[1]).put("mimeType", Catalog.mime(file)).put("modified", Catalog.date(Integer.parseInt(file[4])))
                .put("downloads", Integer.parseInt(file[3])).put("description", file[5].isEmpty() ? JSONObject.NULL : file[5])
                .put("ownerId", Catalog.owner(file)).put("parentId", file[2]).put("downloadUrl", WWW + "/download/" + path)
                .put("previewUrl", Catalog.hasPreview(file) ? WWW + "/preview/" + path : JSONObject.NULL)
                .put("thumbnailUrl", Catalog.hasThumb(file) ? WWW + "/img/" + file[0] + "/160.png" : JSONObject.NULL);
        if (Catalog.category(file) == 3) {
            int width = Catalog.width(file), height = Catalog.height(file);
            json.put("exif", new JSONObject().put("dimension", width + "x" + height).put("width", String.valueOf(width))
                    .put("height", String.valueOf(height)).put("orientation", "1"));
        }
        if (Catalog.ext(file[1]).equals("mp3")) {
            String[] folder = Catalog.folders.get(file[2]), owner = Catalog.users.get(folder[2]);
            json.put("id3", new JSONObject().put("title", file[1].substring(0, file[1].length() - 4))
                    .put("author", owner[1].isEmpty() ? owner[0] : owner[1] + " " + owner[2]).put("album", folder[1])
                    .put("bitrate", "320").put("samplerate", "44100").put("length", String.valueOf(Long.parseLong(sizeMd5[0]) * 8 / 320000))
                    .put("year", Catalog.date(Integer.parseInt(file[4])).substring(0, 4)));
        }
        return json;
    }

    private static JSONObject folderJson(String[] folder) throws Exception {
        int children = 0, files = 0, newest = 9000;
        for (String[] child : Catalog.folders.values()) {
            children += child[3].equals(folder[0]) ? 1 : 0;
        }
        for (String[] file : Catalog.files.values()) {
            if (file[2].equals(folder[0])) {
                files++;
                newest = Math.min(newest, Integer.parseInt(file[4]));
            }
        }
        return new JSONObject().put("id", folder[0]).put("name", folder[1]).put("description", folder[5])
                .put("access", folder[4]).put("ownerId", folder[2]).put("parentId", folder[3].isEmpty() ? JSONObject.NULL : folder[3])
                .put("numChildren", children).put("numFiles", files).put("modified", Catalog.date(newest))
                .put("folderLink", Catalog.folderLink(folder));
    }

    private static JSONObject userJson(String[] user) throws Exception {
        long total = user[4].equals("premium") ? 100L << 30 : 15L << 30, used = 0;
        String root = "";
        for (String[] file : Catalog.files.values()) {
            used += Catalog.owner(file).equals(user[0]) ? Long.parseLong(Catalog.sizeMd5(file)[0]) : 0;
        }
        for (String[] folder : Catalog.folders.values()) {
            root = folder[2].equals(user[0]) && folder[3].isEmpty() ? folder[0] : root;
        }
        return new JSONObject().put("id", user[0]).put("firstName", user[1]).put("lastName", user[2])
                .put("description", user[6]).put("email", user[3].isEmpty() ? JSONObject.NULL : user[3]).put("plan", user[4])
                .put("freeSpace", total - used).put("totalSpace", total).put("rootFolderId", root)
                .put("profileImage", user[5].equals("y") ? WWW + "/img/" + user[0] + "/160.png" : WWW + "/images/noavatar.png")
                .put("status", "active").put("created", Catalog.date(20000 + user[0].length())).put("lastLogin", Catalog.date(user[0].length()));
    }

    // ---- web site (www.4shared.com): public lists, QR codes, images, downloads ----

    private void www(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getPath().split("/", -1);
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String section = part(path, 1), id = part(path, 2);
        String[] file = Catalog.files.get(id);
        if (exchange.getRequestURI().getPath().equals("/web/rest/v1_1/files.json")) {
            restList(exchange, query);
        } else if (exchange.getRequestURI().getPath().equals("/main/qrcode") && !query.getOrDefault("file", "").isEmpty()) {
            String[] linked = Catalog.files.get(query.get("file"));
            BitMatrix matrix = new QRCodeWriter().encode(linked != null ? Catalog.link(linked) : query.get("file"), BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
                }
            }
            send(exchange, 200, "image/png", Catalog.png(image));
        } else if (section.equals("img") && part(path, 3).matches("\\d+\\.png") && (file != null && Catalog.hasThumb(file)
                || Catalog.users.containsKey(id) && Catalog.users.get(id)[5].equals("y"))) {
            int width = Math.max(16, Math.min(1024, Integer.parseInt(part(path, 3).replace(".png", ""))));
            send(exchange, 200, "image/png", Catalog.png(id.hashCode(), width, file != null ? width * 3 / 4 : width));
        } else if (section.equals("download") && file != null && Boolean.getBoolean(LIMIT)) {
            send(exchange, 200, "text/html", "<html><body>Download limit reached. Try again later.</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (section.equals("download") && file != null) {
            exchange.getResponseHeaders().set("Location", WWW + "/get" + exchange.getRequestURI().getRawPath().substring("/download".length()));
            send(exchange, 302, "text/plain", new byte[0]);
        } else if (section.equals("get") && file != null || section.equals("preview") && file != null && Catalog.hasPreview(file)) {
            serveFile(exchange, file);
        } else {
            send(exchange, 404, "text/html", "<html><body>Page not found</body></html>".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Public files by category id or type word, sorted by time, downloads or popularity (downloads per day). */
    private void restList(HttpExchange exchange, Map<String, String> query) throws Exception {
        Map<String, Comparator<String[]>> sorts = Map.of(
                "time,desc", Comparator.comparingInt(file -> Integer.parseInt(file[4])),
                "downloads,desc", Comparator.comparingInt(file -> -Integer.parseInt(file[3])),
                "popular,desc", Comparator.comparingDouble(file -> -Double.parseDouble(file[3]) / (Integer.parseInt(file[4]) + 24)));
        Comparator<String[]> sort = sorts.get(query.getOrDefault("sort", "time,desc"));
        if (sort == null) {
            json(exchange, 400, new JSONObject().put("error", true).put("msg", "unknown sort " + query.get("sort")));
            return;
        }
        String type = query.getOrDefault("type", "").toLowerCase();
        int category = Integer.parseInt(query.getOrDefault("category", "0"));
        List<String[]> files = new ArrayList<>();
        for (String[] file : Catalog.files.values()) {
            int fileCategory = Catalog.category(file);
            boolean typeMatches = Arrays.asList(Catalog.CATEGORIES[fileCategory].split(" ")).contains(type)
                    || Catalog.ext(file[1]).equals(type) || Catalog.mime(file).startsWith(type + "/");
            if (Catalog.isPublic(file) && (type.isEmpty() ? category == 0 || category == fileCategory : typeMatches)) {
                files.add(file);
            }
        }
        files.sort(sort);
        json(exchange, 200, new JSONObject().put("files", page(files, query, 20)));
    }

    private void serveFile(HttpExchange exchange, String[] file) throws Exception {
        byte[] data = Catalog.bytes(file);
        long from = 0, to = data.length - 1;
        int code = 200;
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range.matches()) {
            from = Long.parseLong(range.group(1));
            to = range.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(range.group(2)));
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        send(exchange, code, Catalog.mime(file), Arrays.copyOfRange(data, (int) from, (int) to + 1));
    }

    // ---- web search (www.googleapis.com) ----

    private void google(HttpExchange exchange) throws Exception {
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String words = query.getOrDefault("q", "").replaceAll("(?i)\\bsite:\\S+", "");
        List<String[]> files = new ArrayList<>();
        for (String[] file : Catalog.files.values()) {
            if (Catalog.isPublic(file) && Catalog.matches(file[1], words)) {
                files.add(file);
            }
        }
        files.sort("date".equals(query.get("sort")) ? Comparator.comparingInt(file -> Integer.parseInt(file[4]))
                : Comparator.comparingInt(file -> -Integer.parseInt(file[3])));
        List<JSONObject> results = new ArrayList<>();
        for (String[] file : files) {
            JSONObject result = new JSONObject().put("titleNoFormatting", file[1]).put("unescapedUrl", Catalog.link(file));
            if (Catalog.hasThumb(file)) {
                result.put("richSnippet", new JSONObject().put("cseImage", new JSONObject().put("src", WWW + "/img/" + file[0] + "/160.png")));
            }
            results.add(result);
        }
        for (String[] folder : Catalog.folders.values()) {
            if (folder[4].equals("public") && Catalog.matches(folder[1], words)) {
                results.add(new JSONObject().put("titleNoFormatting", folder[1]).put("unescapedUrl", Catalog.folderLink(folder)));
            }
        }
        int start = Integer.parseInt(query.getOrDefault("start", "0")), num = Integer.parseInt(query.getOrDefault("num", "10"));
        json(exchange, 200, new JSONObject().put("results", new JSONArray(results.subList(Math.min(start, results.size()),
                Math.min(start + num, results.size())))));
    }

    // ---- helpers ----

    private static JSONObject error(String msg) throws Exception {
        return new JSONObject().put("error", true).put("msg", msg);
    }

    private String hex(int length) {
        byte[] data = new byte[length];
        random.nextBytes(data);
        return new SmartCrypto().bytesToHex(data);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String part(String[] path, int index) {
        return index < path.length ? path[index] : "";
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void json(HttpExchange exchange, int code, JSONObject json) throws Exception {
        send(exchange, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
