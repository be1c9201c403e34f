package stubs.go;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Yandex Go web API that the app's trial accounts call, in-process on the
 * loopback address: /csrf_token issues a token for the session cookie, and /3.0/routestats prices
 * the asked route for the asked tariff from per-kilometre rates and gives the demand coefficient
 * at its first point from the zones it holds. Each user has a request allowance per hour; past it
 * the answer is 429 with Retry-After. The app finds it through its Go origin setting
 * (go_accounts "origin").
 */
public final class GoServer implements AutoCloseable {
    /** A demand zone: within radiusKm of the centre the coefficient applies. */
    public static final class Zone {
        final double lat, lon, radiusKm, coefficient;

        public Zone(double lat, double lon, double radiusKm, double coefficient) {
            this.lat = lat;
            this.lon = lon;
            this.radiusKm = radiusKm;
            this.coefficient = coefficient;
        }
    }

    /** Base fare and fare per kilometre of each tariff class. */
    static final Map<String, double[]> RATES = Map.of("econom", new double[]{99, 12}, "business", new double[]{149, 16},
            "comfortplus", new double[]{199, 20}, "child_tariff", new double[]{179, 18});

    public final List<Zone> zones = new CopyOnWriteArrayList<>();
    public volatile int allowancePerHour = 60;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, long[]> usage = new ConcurrentHashMap<>();
    private final HttpServer server;

    public GoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The origin to put into the app's Go setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    double coefficient(double lat, double lon) {
        double value = 1;
        for (Zone zone : zones) if (km(lat, lon, zone.lat, zone.lon) <= zone.radiusKm) value = Math.max(value, zone.coefficient);
        return value;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String user = exchange.getRequestHeaders().getFirst("X-YaTaxi-UserId");
        String path = exchange.getRequestURI().getPath();
        try {
            if (cookie == null || cookie.isEmpty() || user == null || user.isEmpty()) {
                send(exchange, 401, new JSONObject().put("error", "unauthorized"));
            } else if ("/csrf_token".equals(path)) {
                String sk = UUID.randomUUID().toString();
                tokens.put(cookie, sk);
                send(exchange, 200, new JSONObject().put("sk", sk));
            } else if ("/3.0/routestats".equals(path) && "POST".equals(exchange.getRequestMethod())) {
                if (!tokens.getOrDefault(cookie, "").equals(exchange.getRequestHeaders().getFirst("X-Csrf-Token"))) {
                    send(exchange, 403, new JSONObject().put("error", "csrf"));
                    return;
                }
                long hour = System.currentTimeMillis() / 3_600_000L;
                long[] used = usage.compute(user, (key, old) -> old == null || old[0] != hour ? new long[]{hour, 0} : old);
                if (used[1] >= allowancePerHour) {
                    exchange.getResponseHeaders().set("Retry-After", String.valueOf((hour + 1) * 3600 - System.currentTimeMillis() / 1000));
                    send(exchange, 429, new JSONObject().put("error", "too many requests"));
                    return;
                }
                used[1]++;
                send(exchange, 200, routestats(new JSONObject(read(exchange.getRequestBody()))));
            } else {
                send(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    JSONObject routestats(JSONObject request) throws JSONException {
        JSONArray route = request.getJSONArray("route");
        double lon = route.getJSONArray(0).getDouble(0), lat = route.getJSONArray(0).getDouble(1);
        double coefficient = coefficient(lat, lon);
        JSONArray levels = new JSONArray();
        JSONArray asked = request.optJSONArray("tariff_requirements");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            String tariff = asked.getJSONObject(i).getString("class");
            double[] rate = RATES.get(tariff);
            JSONObject level = new JSONObject().put("class", tariff).put("tariff_unavailable", rate == null)
                    .put("paid_options", new JSONObject().put("value", coefficient));
            if (rate != null && route.length() > 1) {
                JSONArray end = route.getJSONArray(route.length() - 1);
                long price = Math.round((rate[0] + rate[1] * km(lat, lon, end.getDouble(1), end.getDouble(0))) * coefficient);
                level.put("price", price).put("price_text", price + " ₽");
            }
            levels.put(level);
        }
        return new JSONObject().put("currency_rules", new JSONObject().put("code", "RUB")).put("service_levels", levels);
    }

    static String read(InputStream input) throws IOException {
        return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
