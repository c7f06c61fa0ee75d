/*
 * StubServer: a small local stand-in for the consent server the SDK talks to (the real server can't be reached
 * here). JDK only (com.sun.net.httpserver), bound to 127.0.0.1. The SDK reaches it only through its own
 * settings (OTCustomConfigurator proxy URLs and base URL), pointed at url(...).
 *
 * Requests are matched by the last path segment, whatever comes before it:
 *   GET  banner, preferences, vendors, uc-purposes -> the file <segment>.json from the data folder, as it is,
 *        except that banner carries the consent saved so far (see below) in its storageKeys
 *   POST save-log-consent -> records the body, answers {otConsentString, receipt, storageKeys} built from it
 *   POST any segment containing "dsar"  -> records the body under "dsar", answers a receipt built from it
 * The data folder is stubs/data relative to the working directory (Maven runs with the project base dir), or
 * data/ when started from inside stubs/. Files are read on every request.
 *
 * The consent-log answer: the server keeps one consent state, starting from banner.json's storageKeys
 * (OT_GroupConsents, OT_GroupLIConsents, OT_SdkConsents) and uc-purposes.json's OT_UCPConsents. The statuses in
 * each posted payload are written into it (see collect(): the SDK posts {"consent": {"groupConsents",
 * "groupLIConsents", "sdkConsents", "ageRange"}}, or for UC purposes {"consent": {"ucPurposesStatus": [...]}});
 * values fixed at 2 (always active) stay 2, true/false count as 1/0. The answer carries the three maps, the save
 * time as OT_LastConsentedDate (ISO instant), OT_UCPConsents / OT_AgeGate when posted, a new receipt id and an
 * otConsentString encoding the saved maps.
 *
 * For tests: start(0) takes a free port (start(0, dir) serves the data files of dir instead, e.g. a test's own copy);
 * posted(endpoint) lists the bodies received ("save-log-consent", "dsar"),
 * failed ones included; failWith(endpoint, status) makes an endpoint answer that status (0 restores it).
 * Alone: java stubs/StubServer.java 8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private static final String GROUPS = "OT_GroupConsents", LI = "OT_GroupLIConsents", SDKS = "OT_SdkConsents",
            UCP = "OT_UCPConsents", AGE = "OT_AgeGate";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path dataDir;
    private final Map<String, List<String>> posted = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private Map<String, Map<String, Object>> consentState; // guarded by this
    private boolean verbose;

    private StubServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) throws IOException {
        return start(port, findDataDir());
    }

    /** Starts a server on 127.0.0.1:port serving the data files of dataDir. */
    public static StubServer start(int port, Path dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The full URL of path on this server, e.g. url("/cfw/cmp/v1/banner"). */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + (path.startsWith("/") ? path : "/" + path);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Bodies received on endpoint ("save-log-consent" or "dsar"), oldest first. */
    public List<String> posted(String endpoint) {
        return Collections.unmodifiableList(new ArrayList<>(posted.getOrDefault(endpoint, List.of())));
    }

    /** Makes endpoint answer status with an errors body; 0 restores the normal answer. */
    public void failWith(String endpoint, int status) {
        if (status == 0) failures.remove(endpoint); else failures.put(endpoint, status);
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        stub.verbose = true;
        System.out.println("Stub server at " + stub.url("/") + " serving " + stub.dataDir.toAbsolutePath());
        Thread.currentThread().join();
    }

    private static Path findDataDir() {
        for (Path p : new Path[] {Paths.get("stubs", "data"), Paths.get("data")}) {
            if (Files.isDirectory(p)) return p;
        }
        throw new IllegalStateException("stubs/data not found from " + Paths.get("").toAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            String segment = path.substring(path.lastIndexOf('/') + 1);
            String endpoint = segment.toLowerCase(Locale.ROOT).contains("dsar") ? "dsar" : segment;
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (verbose) System.out.println(method + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            boolean isPost = endpoint.equals("save-log-consent") || endpoint.equals("dsar");
            boolean isGet = List.of("banner", "preferences", "vendors", "uc-purposes").contains(endpoint);
            if (!isPost && !isGet) {
                send(ex, 404, error(404, "no stub for " + path));
                return;
            }
            if (!method.equals(isPost ? "POST" : "GET")) {
                send(ex, 405, error(405, method + " not served on " + endpoint));
                return;
            }
            if (isPost) posted.computeIfAbsent(endpoint, k -> new CopyOnWriteArrayList<>()).add(body);
            Integer failure = failures.get(endpoint);
            if (failure != null) {
                send(ex, failure, error(failure, "failure set by the test"));
            } else if (isGet) {
                Path file = dataDir.resolve(endpoint + ".json");
                if (Files.isRegularFile(file)) {
                    String text = Files.readString(file);
                    send(ex, 200, endpoint.equals("banner") ? bannerAnswer(text) : text);
                }
                else send(ex, 404, error(404, "missing data file " + endpoint + ".json"));
            } else {
                send(ex, 200, endpoint.equals("dsar") ? dsarAnswer(body) : consentAnswer(body));
            }
        } catch (IllegalArgumentException e) {
            send(ex, 400, error(400, e.getMessage()));
        } catch (RuntimeException e) {
            send(ex, 500, error(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(int code, String message) {
        return Json.write(Map.of("errors", List.of(Map.of("code", code, "message", String.valueOf(message)))));
    }

    // ---- POST answers -------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private synchronized String consentAnswer(String body) throws IOException {
        Map<String, Object> payload = object(Json.parse(body), "consent payload");
        if (consentState == null) {
            consentState = new LinkedHashMap<>();
            for (String key : new String[] {GROUPS, LI, SDKS}) consentState.put(key, served("banner.json", key));
            consentState.put(UCP, served("uc-purposes.json", UCP));
        }
        Map<String, Map<String, Object>> found = new LinkedHashMap<>();
        collect(payload, found);
        for (Map.Entry<String, Map<String, Object>> kind : found.entrySet()) {
            if (kind.getKey().equals(AGE)) continue;
            Map<String, Object> state = consentState.get(kind.getKey());
            for (Map.Entry<String, Object> e : kind.getValue().entrySet()) {
                Object old = state.get(e.getKey());
                if (kind.getKey().equals(UCP) && old instanceof Map) {
                    Map<String, Object> merged = new LinkedHashMap<>((Map<String, Object>) old);
                    Map<String, Object> update = (Map<String, Object>) e.getValue();
                    merged.put("consentStatus", update.get("consentStatus"));
                    Map<String, Object> options = new LinkedHashMap<>();
                    if (merged.get("options") instanceof Map) options.putAll((Map<String, Object>) merged.get("options"));
                    options.putAll((Map<String, Object>) update.get("options"));
                    if (!options.isEmpty()) merged.put("options", options);
                    merged.remove("userConsentStatus");
                    merged.remove("userConsentOptions");
                    state.put(e.getKey(), merged);
                } else if (!(old instanceof Number && ((Number) old).intValue() == 2)) {
                    state.put(e.getKey(), e.getValue());
                }
            }
        }
        Map<String, Object> storageKeys = new LinkedHashMap<>();
        for (String key : new String[] {GROUPS, LI, SDKS}) storageKeys.put(key, new LinkedHashMap<>(consentState.get(key)));
        storageKeys.put("OT_LastConsentedDate", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        if (found.containsKey(UCP)) storageKeys.put(UCP, new LinkedHashMap<>(consentState.get(UCP)));
        if (found.containsKey(AGE)) storageKeys.put(AGE, found.get(AGE));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("otConsentString", Base64.getUrlEncoder().withoutPadding()
                .encodeToString(Json.write(storageKeys).getBytes(StandardCharsets.UTF_8)));
        answer.put("receipt", UUID.randomUUID().toString());
        answer.put("storageKeys", storageKeys);
        return Json.write(answer);
    }

    /** The banner file with the consent saved so far in its storageKeys, as the server answers a returning user. */
    @SuppressWarnings("unchecked")
    private synchronized String bannerAnswer(String text) {
        if (consentState == null) return text;
        Map<String, Object> banner = object(Json.parse(text), "banner.json");
        Map<String, Object> storageKeys = banner.get("storageKeys") instanceof Map
                ? (Map<String, Object>) banner.get("storageKeys") : new LinkedHashMap<>();
        for (String key : new String[] {GROUPS, LI, SDKS}) storageKeys.put(key, new LinkedHashMap<>(consentState.get(key)));
        banner.put("storageKeys", storageKeys);
        return Json.write(banner);
    }

    /** A copy of storageKeys.key in a data file, or an empty map. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> served(String file, String key) throws IOException {
        Object keys = object(Json.parse(Files.readString(dataDir.resolve(file))), file).get("storageKeys");
        Object map = keys instanceof Map ? ((Map<String, Object>) keys).get(key) : null;
        return map instanceof Map ? new LinkedHashMap<>((Map<String, Object>) map) : new LinkedHashMap<>();
    }

    private static String dsarAnswer(String body) {
        Map<String, Object> request = object(Json.parse(body), "DSAR payload");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("requestId", request.getOrDefault("requestId", UUID.randomUUID().toString()));
        answer.put("status", "RECEIVED");
        for (String key : new String[] {"email", "purposeIds"}) {
            if (request.containsKey(key)) answer.put(key, request.get(key));
        }
        answer.put("receivedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        return Json.write(answer);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value, String what) {
        if (!(value instanceof Map)) throw new IllegalArgumentException(what + " is not a JSON object");
        return (Map<String, Object>) value;
    }

    private static String kindOf(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        if (k.contains("ucpurpose")) return UCP;
        if (k.contains("sdk")) return SDKS;
        if (k.contains("liconsent")) return LI;
        return k.contains("group") ? GROUPS : null;
    }

    /**
     * Walks a posted payload and puts the statuses it holds into found (kind -> id -> status): {id: status} maps
     * under ...group..., ...LIConsent..., ...sdk... keys; [{id, status, customPreferences: [{options: [{id,
     * status}]}]}] under ...ucPurpose...; an object with lowerBound/upperBound as the age range.
     */
    @SuppressWarnings("unchecked")
    private static void collect(Object node, Map<String, Map<String, Object>> found) {
        if (!(node instanceof Map)) return;
        Map<String, Object> map = (Map<String, Object>) node;
        if (map.containsKey("lowerBound") || map.containsKey("upperBound")) {
            found.put(AGE, map);
            return;
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String kind = kindOf(e.getKey());
            if (UCP.equals(kind) && e.getValue() instanceof List) {
                for (Object item : (List<Object>) e.getValue()) {
                    if (item instanceof Map) ucpStatus((Map<String, Object>) item, found);
                }
            } else if (kind != null && isStatusMap(e.getValue())) {
                for (Map.Entry<String, Object> s : ((Map<String, Object>) e.getValue()).entrySet()) {
                    found.computeIfAbsent(kind, x -> new LinkedHashMap<>()).put(s.getKey(), status(s.getValue()));
                }
            } else {
                collect(e.getValue(), found);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void ucpStatus(Map<String, Object> purpose, Map<String, Map<String, Object>> found) {
        Integer status = status(purpose.get("status"));
        if (purpose.get("id") == null || status == null) return;
        Map<String, Object> options = new LinkedHashMap<>();
        if (purpose.get("customPreferences") instanceof List) {
            for (Object pref : (List<Object>) purpose.get("customPreferences")) {
                Object list = pref instanceof Map ? ((Map<String, Object>) pref).get("options") : null;
                if (!(list instanceof List)) continue;
                for (Object option : (List<Object>) list) {
                    if (!(option instanceof Map)) continue;
                    Map<String, Object> o = (Map<String, Object>) option;
                    if (o.get("id") != null && status(o.get("status")) != null) {
                        options.put(String.valueOf(o.get("id")), status(o.get("status")));
                    }
                }
            }
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("consentStatus", status);
        entry.put("options", options);
        found.computeIfAbsent(UCP, x -> new LinkedHashMap<>()).put(String.valueOf(purpose.get("id")), entry);
    }

    private static boolean isStatusMap(Object value) {
        if (!(value instanceof Map) || ((Map<?, ?>) value).isEmpty()) return false;
        for (Object v : ((Map<?, ?>) value).values()) {
            if (status(v) == null) return false;
        }
        return true;
    }

    private static Integer status(Object v) {
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        if (v instanceof Number) return ((Number) v).intValue();
        return null;
    }

    // ---- a minimal JSON reader/writer (org.json is not on a plain JVM) -----------------------------------

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        /** Parses text into Map / List / String / Long / Double / Boolean / null. */
        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) throw p.fail();
            return v;
        }

        private IllegalArgumentException fail() {
            return new IllegalArgumentException("not JSON (at offset " + i + ")");
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean take(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw fail();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                if (take('}')) return map;
                do {
                    ws();
                    if (i >= s.length() || s.charAt(i) != '"') throw fail();
                    String key = string();
                    if (!take(':')) throw fail();
                    map.put(key, value());
                } while (take(','));
                if (!take('}')) throw fail();
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                if (take(']')) return list;
                do {
                    list.add(value());
                } while (take(','));
                if (!take(']')) throw fail();
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            try {
                return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
            } catch (NumberFormatException e) {
                throw fail();
            }
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                // Unlike JSON, raw control characters are kept, and an unknown escape such as \q
                // yields the bare character instead of an error.
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                if (i >= s.length()) break;
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw fail();
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: b.append(e);
                }
            }
            throw fail();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object item : (List<?>) v) {
                    b.append(sep);
                    write(b, item);
                    sep = ",";
                }
                b.append(']');
            } else if (v instanceof String) {
                quote(b, (String) v);
            } else {
                b.append(v); // Number, Boolean or null
            }
        }

        private static void quote(StringBuilder b, String text) {
            b.append('"');
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
