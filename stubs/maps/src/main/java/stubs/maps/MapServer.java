/*
 * Answers only from streets added through street, and routes each leg as great-circle distance
 * times roadFactor at the constant speedKmh, not over roads.
 */
package stubs.maps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the map services the tariff test calls, in-process on the loopback address: a
 * geocoder (/search, in Nominatim's form) that places "City, street, house" by the streets it
 * holds, each house 0.0005° north of the first, and a router (/route/v1/driving/lon,lat;…, in
 * OSRM's form) that measures the legs as the crow flies times roadFactor, at speedKmh. The app's
 * settings "published_tariffs" geocoder and router point at it.
 */
public final class MapServer implements AutoCloseable {
    /** "city|street" (lower case) → latitude, longitude of its first house. */
    public final Map<String, double[]> streets = new LinkedHashMap<>();
    public double roadFactor = 1.3, speedKmh = 30;
    private final HttpServer server;

    public MapServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void street(String city, String street, double lat, double lon) {
        streets.put((city + "|" + street).toLowerCase(Locale.ROOT), new double[]{lat, lon});
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        try {
            if (path.equals("/search")) {
                String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^.*\\bq=([^&]*).*$", "$1"), "UTF-8");
                String[] parts = query.split(",");
                JSONArray found = new JSONArray();
                double[] street = parts.length >= 2 ? streets.get((parts[0].trim() + "|" + parts[1].trim()).toLowerCase(Locale.ROOT)) : null;
                if (street != null) {
                    // Digits and dots of the house part move the point 0.0005° north per house, so
                    // house 10 is 0.005° north of the first.
                    double house = parts.length > 2 ? Double.parseDouble(parts[2].trim().replaceAll("[^0-9.]", "")) : 0;
                    found.put(new JSONObject().put("lat", String.valueOf(street[0] + house * 0.0005)).put("lon", String.valueOf(street[1]))
                            .put("display_name", query));
                }
                body = found.toString();
            } else if (path.startsWith("/route/v1/driving/")) {
                String[] points = path.substring("/route/v1/driving/".length()).split(";");
                double km = 0;
                for (int i = 1; i < points.length; i++) {
                    String[] a = points[i - 1].split(","), b = points[i].split(",");
                    // Points come as lon,lat; a 10 km straight leg at 1.3 gives 13000 m and, at 30
                    // km/h, 1560 s.
                    km += km(Double.parseDouble(a[1]), Double.parseDouble(a[0]), Double.parseDouble(b[1]), Double.parseDouble(b[0])) * roadFactor;
                }
                body = new JSONObject().put("code", "Ok").put("routes", new JSONArray().put(new JSONObject()
                        .put("distance", km * 1000).put("duration", km / speedKmh * 3600))).toString();
            } else {
                body = new JSONObject().put("code", "NotFound").toString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
