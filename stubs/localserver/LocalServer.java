/*
 * Stand-in for the project's own back-end servers, which can't be had: eCPM, elephant (installed
 * apps), privacy remote config and its consent/forget/CCPA posts, the house-ads package, promotion
 * content and creative zips, and impression URLs. One JDK HttpServer on 127.0.0.1 (free port) answers
 * from the text files in stubs/localserver/data (found from the working directory, the project root),
 * zips creative folders on the fly, records every request, and answers 404 for apps not listed in
 * data/apps.properties. In served files "${BASE}" becomes baseUrl() and "${APP}" the app id.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class LocalServer {
    /** One request as received: method, path with its query, body text. */
    public record Request(String method, String path, String body) {}

    private static final String[] ECPM_KEYS =
        {"bannersEcpmValue", "interstitialEcpmValue", "rewardedAdsEcpmValue", "openAdsEcpmValue"};
    private static final String[] PRIVACY_KEYS =
        {"jurisdiction", "overrideConsentMode", "consentFormURL", "consentFormVersion", "privacySettingsURL"};
    private static final Map<String, String> TYPES = Map.of(
        "json", "application/json", "html", "text/html; charset=utf-8", "svg", "image/svg+xml",
        "zip", "application/zip");

    private final Path data;
    private final Properties settings = new Properties();
    private final Set<String> apps;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Set<String>> appsByTtId = new ConcurrentHashMap<>();
    private final Set<String> installedEverywhere = ConcurrentHashMap.newKeySet();
    private final Set<String> userIds = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    private LocalServer(Path data) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        try (Reader in = Files.newBufferedReader(this.data.resolve("apps.properties"))) {
            settings.load(in);
        }
        apps = Set.of(settings.getProperty("apps", "").trim().split("\\s+"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free loopback port with the data in stubs/localserver/data. */
    public static LocalServer start() {
        return start(Paths.get("stubs/localserver/data"));
    }

    public static LocalServer start(Path dataDir) {
        try {
            return new LocalServer(dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:port", without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every request so far, oldest first. */
    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests whose path (query included) starts with pathPrefix, e.g. "/impression/". */
    public List<Request> requests(String pathPrefix) {
        return requests.stream().filter(r -> r.path().startsWith(pathPrefix)).collect(Collectors.toList());
    }

    /** Changes one setting of an app, as its line "appId.key=value" in apps.properties would; null removes it. */
    public void set(String appId, String key, String value) {
        if (value == null) {
            settings.remove(appId + "." + key);
        } else {
            settings.setProperty(appId + "." + key, value);
        }
    }

    /** jurisdiction: GDPR, CCPA or NONE; overrideConsentMode: UNKNOWN, UA, NE, PA or NPA. */
    public void setPrivacy(String appId, String jurisdiction, String overrideConsentMode) {
        set(appId, "jurisdiction", jurisdiction);
        set(appId, "overrideConsentMode", overrideConsentMode);
    }

    /** From now on every elephant answer, for any ttId, lists appId as installed. */
    public void markInstalled(String appId) {
        installedEverywhere.add(appId);
    }

    /** The userIds handed out or seen by the privacy remote config. */
    public Set<String> userIds() {
        return Set.copyOf(userIds);
    }

    private String setting(String app, String key) {
        return settings.getProperty(app + "." + key, settings.getProperty("default." + key));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new Request(method, ex.getRequestURI().toString(), body));
            String[] p = path.split("/");
            String app = p.length > 0 ? p[p.length - 1] : "";
            boolean get = method.equals("GET");
            boolean post = method.equals("POST");
            if (get && path.startsWith("/impression/")) {
                send(ex, 200, "text/plain", new byte[0]);
            } else if (get && path.startsWith("/ecpms/google/") && p.length == 4 && apps.contains(app)) {
                StringBuilder json = new StringBuilder();
                for (String key : ECPM_KEYS) {
                    String value = setting(app, key);
                    if (value != null) json.append(json.length() == 0 ? "{" : ",").append(q(key)).append(':').append(value);
                }
                sendJson(ex, json.length() == 0 ? "{}" : json + "}");
            } else if (post && path.startsWith("/elephant/register/google/") && p.length == 5 && apps.contains(app)) {
                Set<String> installed = appsByTtId.computeIfAbsent(String.valueOf(field(body, "ttId")),
                    k -> ConcurrentHashMap.newKeySet());
                installed.add(app);
                Set<String> answer = new LinkedHashSet<>(installed);
                answer.addAll(installedEverywhere);
                sendJson(ex, "{\"installedApps\":[" + answer.stream().map(LocalServer::q).collect(Collectors.joining(",")) + "]}");
            } else if (post && path.startsWith("/privacy/") && apps.contains(app) && setting(app, "privacyStatus") != null) {
                send(ex, Integer.parseInt(setting(app, "privacyStatus")), "text/plain", new byte[0]);
            } else if (post && path.startsWith("/privacy/remote-config/v1/") && p.length == 6 && apps.contains(app)) {
                String userId = field(body, "userId");
                if (userId == null) userId = UUID.randomUUID().toString();
                userIds.add(userId);
                StringBuilder json = new StringBuilder("{\"userId\":").append(q(userId));
                for (String key : PRIVACY_KEYS) {
                    String value = setting(app, key);
                    if (value != null) json.append(',').append(q(key)).append(':').append(q(fill(value, app)));
                }
                sendJson(ex, json + "}");
            } else if (post && path.matches("/privacy/(consent|forget|ccpa)/v1/[^/]+/[^/]+") && apps.contains(app)) {
                sendJson(ex, "{}");
            } else if (get && p.length > 3 && Set.of("houseads", "promotion", "privacy").contains(p[1]) && apps.contains(p[2])) {
                sendFile(ex, p[1], p[2], path.substring(p[1].length() + p[2].length() + 3));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    /** data/{area}/{rest}; "x.zip" is built from the folder data/{area}/x if there is one. */
    private void sendFile(HttpExchange ex, String area, String app, String rest) throws IOException {
        Path file = data.resolve(area).resolve(rest).normalize();
        Path folder = Paths.get(file.toString().replaceFirst("\\.zip$", ""));
        String ext = rest.substring(rest.lastIndexOf('.') + 1);
        if (!file.startsWith(data.resolve(area))) {
            send(ex, 404, "text/plain", new byte[0]);
        } else if (ext.equals("zip") && Files.isDirectory(folder)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.list(folder)) {
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                    zip.putNextEntry(new ZipEntry(f.getFileName().toString()));
                    zip.write(Files.readAllBytes(f));
                    zip.closeEntry();
                }
            }
            send(ex, 200, TYPES.get(ext), bytes.toByteArray());
        } else if (Files.isRegularFile(file)) {
            String text = fill(Files.readString(file), app);
            send(ex, 200, TYPES.getOrDefault(ext, "text/plain"), text.getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private String fill(String text, String app) {
        return text.replace("${BASE}", baseUrl()).replace("${APP}", app);
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, TYPES.get("json"), json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** The string value of a top-level "name" in a flat JSON body, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
