// A stand-in for the app's backend, for local runs and tests only: it serves the published
// workout plan, the update policy and the APK over HTTPS on 127.0.0.1, with a self-signed
// certificate it makes at start. Nothing is canned: the plan is the given JSON file, and the
// policy is computed from the given release (its APK's size and SHA-256, its settings).
//
// Run: java stubs/BackendStub.java <port> <release.properties> <plan.json> [keystore dir]
// It prints its port and trust store; start the app's JVM with
// -Djavax.net.ssl.trustStore=<trust store> -Djavax.net.ssl.trustStorePassword=changeit

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class BackendStub {
    public static final String PASSWORD = "changeit";

    private final HttpsServer server;
    private final Path release;
    private final Path plan;
    private final Path trustStore;

    private BackendStub(HttpsServer server, Path release, Path plan, Path trustStore) {
        this.server = server;
        this.release = release;
        this.plan = plan;
        this.trustStore = trustStore;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            throw new IllegalArgumentException("usage: <port> <release.properties> <plan.json> [keystore dir]");
        }
        Path dir = args.length > 3 ? Path.of(args[3]) : Files.createTempDirectory("backend-stub");
        BackendStub stub = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]), dir);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("port " + stub.port());
        System.out.println("trust store " + stub.trustStore() + " (password " + PASSWORD + ")");
        System.out.println("certificate " + dir.resolve("stub.pem") + " (for curl --cacert)");
    }

    /** Starts on 127.0.0.1:port (0 = any free port); the keystore and trust store go into keystoreDir. */
    public static BackendStub start(int port, Path releaseProperties, Path planJson, Path keystoreDir)
            throws Exception {
        Files.createDirectories(keystoreDir);
        Path keyStore = keystoreDir.resolve("stub-key.p12");
        Path cert = keystoreDir.resolve("stub.pem");
        Path trust = keystoreDir.resolve("stub-trust.p12");
        for (Path old : List.of(keyStore, cert, trust)) {
            Files.deleteIfExists(old);
        }
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keyStore.toString(), "-storepass", PASSWORD,
                "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
                "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", PASSWORD);

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(keyStore), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        BackendStub stub = new BackendStub(server, releaseProperties, planJson, trust);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public Path trustStore() {
        return trustStore;
    }

    /** A socket factory that trusts this stub's certificate, e.g. for HttpsURLConnection. */
    public SSLSocketFactory socketFactory() throws Exception {
        TrustManagerFactory trusts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusts.init(load(trustStore));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trusts.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!exchange.getRequestMethod().equals("GET")) {
                send(exchange, 405, "text/plain", "GET only");
            } else if (path.equals("/exercises/api/config")) {
                send(exchange, 200, "application/json", Files.readAllBytes(plan));
            } else if (path.equals("/exercises/api/v1/app-updates/check")) {
                check(exchange);
            } else if (path.startsWith("/exercises/releases/") && path.endsWith(".apk")) {
                Properties r = release();
                String code = path.substring("/exercises/releases/".length(), path.length() - 4);
                if (code.equals(r.getProperty("versionCode", "").trim())) {
                    send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk(r)));
                } else {
                    send(exchange, 404, "text/plain", "no such release");
                }
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            // A missing file or a bad number in the release gives 500 with the reason.
            System.err.println("BackendStub: " + e);
            try {
                send(exchange, 500, "text/plain", e.toString());
            } catch (IOException ignored) {
                // The response had already started.
            }
        } finally {
            exchange.close();
        }
    }

    private void check(HttpExchange exchange) throws Exception {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!"android".equals(query.get("platform")) || query.getOrDefault("channel", "").isBlank()
                || query.getOrDefault("packageName", "").isBlank()
                || !query.getOrDefault("versionCode", "").matches("\\d{1,18}")) {
            send(exchange, 400, "text/plain", "needs platform=android, packageName, channel, versionCode");
            return;
        }
        Properties r = release();
        if (!query.get("packageName").equals(r.getProperty("packageName"))) {
            send(exchange, 404, "text/plain", "unknown package");
            return;
        }
        Path apk = apk(r);
        String versionCode = number(r, "versionCode");
        String notes = Arrays.stream(r.getProperty("notes", "").split("\\|")).map(String::trim)
                .filter(note -> !note.isEmpty()).map(BackendStub::quote).collect(Collectors.joining(","));
        String url = "https://127.0.0.1:" + port() + "/exercises/releases/" + versionCode + ".apk";
        String json = "{\"schemaVersion\":1,\"platform\":\"android\","
                + "\"latestVersion\":{\"versionCode\":" + versionCode
                + ",\"versionName\":" + quote(r.getProperty("versionName", ""))
                + ",\"releaseNotes\":[" + notes + "]},"
                + "\"minSupportedVersionCode\":" + number(r, "minSupportedVersionCode") + ","
                + "\"artifact\":{\"url\":" + quote(url) + ",\"sizeBytes\":" + Files.size(apk)
                + ",\"sha256\":\"" + sha256(apk) + "\"},"
                + "\"policy\":{\"checkIntervalHours\":6,\"remindIntervalHours\":24,\"cacheTtlHours\":72},"
                + "\"issuedAt\":\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\"}";
        send(exchange, 200, "application/json", json);
    }

    private Properties release() throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(release, StandardCharsets.UTF_8)) {
            p.load(in);
        }
        return p;
    }

    private Path apk(Properties r) {
        return release.toAbsolutePath().getParent().resolve(r.getProperty("apk", "missing.apk"));
    }

    private static String number(Properties r, String key) {
        return Long.toString(Long.parseLong(r.getProperty(key, "").trim()));
    }

    private static String sha256(Path file) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file));
        return HexFormat.of().formatHex(digest);
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : c == '"' || c == '\\' ? "\\" + c : "" + c);
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // For HttpServer a length of 0 means chunked and -1 means no body.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static KeyStore load(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }
}
