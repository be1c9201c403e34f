package stubs.updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.relay.LoopbackTls;

/**
 * Stand-in for the app's update server, for runs and tests on this machine: an in-process HTTP
 * (or HTTPS) server on the loopback address that holds one published APK per channel and serves
 * /releases/<channel>/update.json and the APK it names. Size and SHA-256 are computed from the
 * file when it is published. The app finds it through its update origin setting
 * (auto_updates_v2 "origin").
 */
public final class UpdateServer implements AutoCloseable {
    /** A published release; file is what the server hands out, and may be replaced after publishing. */
    public static final class Release {
        public final long versionCode;
        public final String versionName, sha256;
        public final long size;
        public volatile byte[] file;

        Release(long versionCode, String versionName, byte[] file) throws Exception {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.file = file;
            this.size = file.length;
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(file)) hex.append(String.format("%02x", b & 255));
            this.sha256 = hex.toString();
        }
    }

    public final Map<String, Release> releases = new ConcurrentHashMap<>();
    private final HttpServer server;
    /** Set when the stand-in serves HTTPS, as the real update server does. */
    private LoopbackTls tls;

    public UpdateServer() throws IOException {
        this(false);
    }

    /** With secure, the feed and its APKs are served over HTTPS (LoopbackTls); trust() is what a device that trusts it uses. */
    public UpdateServer(boolean secure) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (secure) {
            tls = new LoopbackTls();
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls.server()));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/releases/", this::handle);
        server.start();
    }

    public javax.net.ssl.SSLContext trust() throws Exception {
        return tls.trust();
    }

    /** The origin to put into the app's update setting. */
    public String url() {
        return (tls == null ? "http" : "https") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public Release publish(String channel, long versionCode, String versionName, byte[] apk) throws Exception {
        Release release = new Release(versionCode, versionName, apk);
        releases.put(channel, release);
        return release;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Release release = path.length == 4 ? releases.get(path[2]) : null;
        byte[] body;
        String type = "application/json";
        if (release == null) {
            body = null;
        } else if ("update.json".equals(path[3])) {
            try {
                body = new JSONObject().put("ok", true).put("app", path[2]).put("version_code", release.versionCode)
                        .put("version_name", release.versionName).put("size", release.size).put("sha256", release.sha256)
                        .put("download_url", "/releases/" + path[2] + "/" + release.versionCode + ".apk")
                        .toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else if ((release.versionCode + ".apk").equals(path[3])) {
            body = release.file;
            type = "application/vnd.android.package-archive";
        } else {
            body = null;
        }
        int status = body == null ? 404 : 200;
        if (body == null) body = "{\"ok\":false}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
