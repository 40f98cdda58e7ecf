/*
 * Stand-in for the app's server (test scope). The real app server cannot be reached from here, so
 * the tests and the start command run this small HTTP server on 127.0.0.1. It answers the app's API
 * (api/1/...), the store data zip and the store images. Every answer is computed from its store data
 * (stubs/server/stores.json, rows shaped as StoreModel's @SerializedName fields) and from the request.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AppServer {
    /** The token clients send the credential as "Authorization: Bearer <credential>". */
    public static final String CREDENTIAL_HEADER = "Authorization";
    public static final String CREDENTIAL_PREFIX = "Bearer ";
    /** update_type for a version below the minimum: the app must update. 0 means up to date. */
    public static final int FORCED_UPDATE = 1;
    /** The language codes the app sends (Utility.convertLanguageCode). */
    public static final List<String> LANGUAGES = Arrays.asList("en", "zhcn", "zhtw", "ko", "tl");
    /** The data file name inside the zip, the same for every language. */
    public static final String ZIP_JSON = "store.json";

    private static final Pattern ZIP_PATH = Pattern.compile("/data/([a-z]+)/store_([a-z]+)\\.zip");
    private static final Pattern IMAGE_PATH = Pattern.compile("/cds/([a-z]+)/image/(web|nav|barcode)/([A-Za-z0-9_.-]+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> stores = new LinkedHashMap<>();   // by store_code
    private final Map<String, Long> modified = new HashMap<>();             // store_code -> epoch second
    private final Map<String, byte[]> zips = new HashMap<>();               // lang -> zip of the current data
    private final Map<String, String> credentials = new LinkedHashMap<>();  // credential -> language
    private final Map<String, String> pushTokens = new HashMap<>();          // credential -> push_token
    private final List<String> languages = new ArrayList<>();
    private final List<double[]> positions = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private long version;            // newest modification second of the data
    private String minimumVersion = "0";
    private HttpServer http;
    private ExecutorService executor;

    /** Reads the stores from the system property server.data, else stubs/server/stores.json (project dir). */
    public AppServer() throws IOException {
        this(new File(System.getProperty("server.data", "stubs/server/stores.json")));
    }

    public AppServer(File storeFile) throws IOException {
        version = System.currentTimeMillis() / 1000;
        try (Reader reader = Files.newBufferedReader(storeFile.toPath(), StandardCharsets.UTF_8)) {
            for (JsonElement row : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject store = row.getAsJsonObject();
                String code = store.get("store_code").getAsString();
                if (stores.put(code, store) != null) throw new IOException("duplicate store_code " + code);
                modified.put(code, version);
            }
        }
    }

    /** Held by a test to hold back the zip downloads (a slow connection). */
    public final Object zipGate = new Object();

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        http = null;
    }

    /** "http://127.0.0.1:<port>/" */
    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    // ---- settings and records for the tests ----

    public synchronized void setMinimumVersion(String version) { minimumVersion = version; }
    public synchronized String getMinimumVersion() { return minimumVersion; }
    public synchronized void addCredential(String credential) { credentials.put(credential, ""); }
    public synchronized Set<String> getCredentials() { return new LinkedHashSet<>(credentials.keySet()); }
    /** The language last known for a credential: from its credential request or its last language PUT. */
    public synchronized String getLanguage(String credential) { return credentials.get(credential); }
    /** The push_token sent with the request that got this credential. */
    public synchronized String getPushToken(String credential) { return pushTokens.get(credential); }
    /** Every language PUT to api/1/user/language, in order. */
    public synchronized List<String> getLanguages() { return new ArrayList<>(languages); }
    /** Every {latitude, longitude} POSTed to api/1/user/position, in order. */
    public synchronized List<double[]> getPositions() { return new ArrayList<>(positions); }
    /** Every request as "METHOD /path?query", in order. */
    public synchronized List<String> getRequests() { return new ArrayList<>(requests); }
    /** The data's last update, as api/1/map and api/1/position report it. */
    public synchronized String getLastUpdate() { return format(version); }

    /** Adds a store (fields by @SerializedName) or changes the given fields of an existing one; its date becomes the newest. */
    public synchronized void putStore(String storeCode, Map<String, ?> fields) {
        JsonObject store = stores.get(storeCode);
        if (store == null) {
            store = new JsonObject();
            store.addProperty("store_code", storeCode);
            stores.put(storeCode, store);
        }
        for (Map.Entry<String, ?> field : fields.entrySet()) store.add(field.getKey(), gson.toJsonTree(field.getValue()));
        touch(storeCode);
    }

    /** Marks a store deleted (delete_flg 1): it leaves the zip and api/1/position reports it once. */
    public synchronized void deleteStore(String storeCode) {
        putStore(storeCode, Collections.singletonMap("delete_flg", 1));
    }

    private void touch(String storeCode) {
        version = Math.max(System.currentTimeMillis() / 1000, version + 1);
        modified.put(storeCode, version);
        zips.clear();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                requests.add(method + " " + ex.getRequestURI());
            }
            Matcher zip = ZIP_PATH.matcher(path);
            Matcher image = IMAGE_PATH.matcher(path);
            if (path.equals("/api/1/version/check")) {
                if (expect(ex, "GET")) versionCheck(ex, query);
            } else if (path.equals("/api/1/credential")) {
                if (expect(ex, "POST")) credential(ex);
            } else if (path.equals("/api/1/user/language")) {
                if (expect(ex, "PUT") && authorized(ex)) language(ex);
            } else if (path.equals("/api/1/user/position")) {
                if (expect(ex, "POST") && authorized(ex)) userPosition(ex);
            } else if (path.equals("/api/1/map")) {
                if (expect(ex, "GET") && authorized(ex)) map(ex, query);
            } else if (path.equals("/api/1/position")) {
                if (expect(ex, "GET") && authorized(ex)) position(ex, query);
            } else if (zip.matches() && zip.group(1).equals(zip.group(2)) && LANGUAGES.contains(zip.group(1))) {
                synchronized (zipGate) { }   // a test may hold the zip back
                if (expect(ex, "GET")) send(ex, zip(zip.group(1)), "application/zip");
            } else if (image.matches() && LANGUAGES.contains(image.group(1)) && hasImage(image.group(2), image.group(3))) {
                if (expect(ex, "GET")) send(ex, png(image.group(3)), "image/png");
            } else {
                error(ex, 404);
            }
        } catch (RuntimeException e) {   // a malformed body or parameter
            error(ex, 400);
        } finally {
            ex.close();
        }
    }

    private void versionCheck(HttpExchange ex, Map<String, String> query) throws IOException {
        String os = query.get("os"), version = query.get("version");
        if (os == null || os.isEmpty() || version == null || version.isEmpty()) { error(ex, 400); return; }
        JsonObject out = ok();
        out.addProperty("update_type", compareVersions(version, getMinimumVersion()) >= 0 ? 0 : FORCED_UPDATE);
        json(ex, 200, out);
    }

    private void credential(HttpExchange ex) throws IOException {
        JsonObject body = body(ex);
        String lang = body.has("lang") ? body.get("lang").getAsString() : "";
        String pushToken = body.has("push_token") ? body.get("push_token").getAsString() : "";
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder credential = new StringBuilder();
        for (byte b : bytes) credential.append(String.format("%02x", b));
        synchronized (this) {
            credentials.put(credential.toString(), lang);
            pushTokens.put(credential.toString(), pushToken);
        }
        JsonObject out = ok();
        out.addProperty("credential", credential.toString());
        out.addProperty("created", format(System.currentTimeMillis() / 1000));
        json(ex, 200, out);
    }

    private void language(HttpExchange ex) throws IOException {
        String lang = body(ex).get("lang").getAsString();
        if (!LANGUAGES.contains(lang)) { error(ex, 400); return; }
        synchronized (this) {
            languages.add(lang);
            credentials.put(sentCredential(ex), lang);
        }
        json(ex, 200, ok());
    }

    private void userPosition(HttpExchange ex) throws IOException {
        JsonObject body = body(ex);
        double lat = Double.parseDouble(body.get("latitude").getAsString());
        double lon = Double.parseDouble(body.get("longitude").getAsString());
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) { error(ex, 400); return; }
        synchronized (this) {
            positions.add(new double[] {lat, lon});
        }
        json(ex, 200, ok());
    }

    private void map(HttpExchange ex, Map<String, String> query) throws IOException {
        String lang = query.get("lang");
        if (!LANGUAGES.contains(lang)) { error(ex, 400); return; }
        JsonObject out = ok();
        out.addProperty("resource", getBaseUrl() + "data/" + lang + "/store_" + lang + ".zip");
        out.addProperty("last_update", getLastUpdate());
        out.addProperty("cds_path", getBaseUrl() + "cds/");
        json(ex, 200, out);
    }

    /** The stores changed after last_update (all of them when it is empty), deleted ones included. */
    private void position(HttpExchange ex, Map<String, String> query) throws IOException {
        String lang = query.get("lang"), lastUpdate = query.get("last_update");
        if (!LANGUAGES.contains(lang) || lastUpdate == null) { error(ex, 400); return; }
        long since;
        try {
            since = lastUpdate.isEmpty() ? Long.MIN_VALUE : dateFormat().parse(lastUpdate).getTime() / 1000;
        } catch (ParseException e) {
            error(ex, 400);
            return;
        }
        JsonObject out = ok();
        synchronized (this) {
            out.addProperty("date", format(version));
            JsonArray changed = new JsonArray();
            for (JsonObject store : stores.values()) {
                if (modified.get(store.get("store_code").getAsString()) > since) changed.add(localized(store, lang));
            }
            out.add("positions", changed);
        }
        json(ex, 200, out);
    }

    // ---- data ----

    private JsonObject localized(JsonObject store, String lang) {
        JsonObject copy = store.deepCopy();
        copy.addProperty("language", lang);
        return copy;
    }

    private static boolean deleted(JsonObject store) {
        return store.has("delete_flg") && store.get("delete_flg").getAsInt() == 1;
    }

    /** "web/a.png", "nav/b.png", "barcode/c.png": the image files a store names, in the app's folders. */
    private static List<String> images(JsonObject store) {
        List<String> files = new ArrayList<>();
        String folder = store.has("store_type") && store.get("store_type").getAsString().equals("N") ? "nav/" : "web/";
        for (int i = 1; i <= 10; i++) addImage(files, folder, store.get("image_" + i));
        addImage(files, "barcode/", store.get("image_barcode"));
        return files;
    }

    private static void addImage(List<String> files, String folder, JsonElement name) {
        if (name != null && !name.isJsonNull() && !name.getAsString().isEmpty()) files.add(folder + name.getAsString());
    }

    private synchronized boolean hasImage(String folder, String file) {
        for (JsonObject store : stores.values()) {
            if (!deleted(store) && images(store).contains(folder + "/" + file)) return true;
        }
        return false;
    }

    /** The zip for a language: store.json (the stores not deleted) and image/{web,nav,barcode}/... */
    private synchronized byte[] zip(String lang) throws IOException {
        byte[] cached = zips.get(lang);
        if (cached != null) return cached;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Set<String> files = new LinkedHashSet<>();
        JsonArray rows = new JsonArray();
        for (JsonObject store : stores.values()) {
            if (deleted(store)) continue;
            rows.add(localized(store, lang));
            files.addAll(images(store));
        }
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            entry(out, ZIP_JSON, gson.toJson(rows).getBytes(StandardCharsets.UTF_8));
            for (String dir : new String[] {"image/", "image/web/", "image/nav/", "image/barcode/"}) entry(out, dir, null);
            for (String file : files) entry(out, "image/" + file, png(file.substring(file.indexOf('/') + 1)));
        }
        zips.put(lang, bytes.toByteArray());
        return bytes.toByteArray();
    }

    private void entry(ZipOutputStream out, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(version * 1000);   // the same data gives the same bytes, so a resumed download fits
        out.putNextEntry(entry);
        if (data != null) out.write(data);
        out.closeEntry();
    }

    /** A 160x120 placeholder PNG: a colour from the file name with a darker frame. */
    static byte[] png(String name) throws IOException {
        int w = 160, h = 120, rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);   // filter: none
            for (int x = 0; x < w; x++) {
                boolean frame = x < 6 || y < 6 || x >= w - 6 || y >= h - 6;
                int c = frame ? (rgb >> 1) & 0x7F7F7F : rgb;
                raw.write(c >> 16);
                raw.write(c >> 8 & 0xFF);
                raw.write(c & 0xFF);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) idat.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};   // 8-bit RGB
        putInt(header, 0, w);
        putInt(header, 4, h);
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] length = new byte[4], crc = new byte[4];
        putInt(length, 0, data.length);
        CRC32 sum = new CRC32();
        sum.update(type.getBytes(StandardCharsets.US_ASCII));
        sum.update(data);
        putInt(crc, 0, (int) sum.getValue());
        out.write(length);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(crc);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    // ---- helpers ----

    /** Compares dotted versions number by number ("1.10" > "1.9"); a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(number(x, i), number(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    private static String format(long second) {
        return dateFormat().format(new Date(second * 1000));
    }

    private static JsonObject ok() {
        JsonObject out = new JsonObject();
        out.addProperty("result_status", 1);
        out.addProperty("error_code", 0);
        return out;
    }

    private static String sentCredential(HttpExchange ex) {
        String value = ex.getRequestHeaders().getFirst(CREDENTIAL_HEADER);
        return value != null && value.startsWith(CREDENTIAL_PREFIX) ? value.substring(CREDENTIAL_PREFIX.length()) : null;
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        String credential = sentCredential(ex);
        synchronized (this) {
            if (credential != null && credentials.containsKey(credential)) return true;
        }
        error(ex, 401);
        return false;
    }

    private boolean expect(HttpExchange ex, String method) throws IOException {
        if (ex.getRequestMethod().equals(method)) return true;
        error(ex, 405);
        return false;
    }

    private JsonObject body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        return JsonParser.parseString(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }

    private void error(HttpExchange ex, int code) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("result_status", 0);
        out.addProperty("error_code", code);
        json(ex, code, out);
    }

    private void json(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** A file, or with "Range: bytes=N-" its rest from byte N (206). */
    private static void send(HttpExchange ex, byte[] file, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            ex.sendResponseHeaders(200, file.length);
            ex.getResponseBody().write(file);
            return;
        }
        long start = Long.parseLong(m.group(1));
        if (start >= file.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length - 1) + "/" + file.length);
        ex.sendResponseHeaders(206, file.length - start);
        ex.getResponseBody().write(file, (int) start, file.length - (int) start);
    }
}
