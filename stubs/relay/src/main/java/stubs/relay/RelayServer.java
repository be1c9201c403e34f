/*
 * Runs a loopback HTTP or HTTPS server whose single context sends every request to handle, which
 * answers from the parks, drivers, chat, support, news and repair state held in this object. Test
 * code seeds and drives that state through park, driver, order, offer, accept, publish and
 * supportReply, and the handlers read and change the same shared objects. A POST to register looks
 * a driver up by phone and issues a fresh random device token unless the driver is blocked. Every
 * other request must carry that token as a Bearer header or gets 401. Orders move from an offer to
 * current or next on accept, then through driving, waiting and transporting in act; a malformed
 * JSON body gets a 400 reply.
 */
package stubs.relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own relay server, for runs and tests on this machine: an in-process HTTP
 * server on the loopback address that holds parks, drivers and their device tokens in memory and
 * answers the relay endpoints the app calls from that state. The app finds it through its relay
 * URL setting (relay_settings_v12 "url").
 */
public final class RelayServer implements AutoCloseable {
    /** A park the relay serves. */
    public static final class Park {
        public final String id, code, name;

        Park(String id, String code, String name) {
            this.id = id;
            this.code = code;
            this.name = name;
        }
    }

    /** A driver known to the relay, by phone. */
    public static final class Driver {
        public final String phone, name;
        public volatile boolean blocked;
        public volatile String parkId;
        public volatile String token = "";
        /** The order the driver is on, null when none; and the orders completed so far. */
        public volatile JSONObject current;
        /** The offer shown to the driver now (incoming), and the order accepted during a ride. */
        public volatile JSONObject offer, next;
        public final java.util.List<JSONObject> completed = new java.util.concurrent.CopyOnWriteArrayList<>();
        /** Every order the dispatcher gave this driver, by id, as it stands now. */
        public final Map<String, JSONObject> dispatched = new ConcurrentHashMap<>();
        public volatile long onlineSince;
        /** The token that pushes reach this driver's phone by, as the app last sent it. */
        public volatile String pushToken = "";
        /** The payment mode and child seat as the driver's profile holds them. */
        public volatile boolean cashless = true, childChair;
        /** Whether the driver takes the platform's (Yandex's) orders, and is on the line there. */
        public volatile boolean platformOrders = true, online = true;
        /** The tariffs the driver's profile has on (their labels). */
        public volatile java.util.List<String> tariffs = java.util.List.of("Эконом");

        Driver(String phone, String name, String parkId) {
            this.phone = phone;
            this.name = name;
            this.parkId = parkId;
        }
    }

    public final Map<String, Park> parks = new LinkedHashMap<>();
    public final Map<String, Driver> drivers = new ConcurrentHashMap<>();
    public final PublishedTariffs tariffs = new PublishedTariffs();
    public final Airports airports = new Airports();
    public final Repairs repairs = new Repairs();
    public final java.util.List<News> news = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** A news item the park published: its photo (image bytes) or null, and the phones of the drivers who have read it. */
    public static final class News {
        public final long id;
        public final String title, text, published;
        public final byte[] photo;
        public final java.util.Set<String> readBy = ConcurrentHashMap.newKeySet();

        News(long id, String title, String text, byte[] photo) {
            this.id = id;
            this.title = title;
            this.text = text;
            this.photo = photo;
            this.published = java.time.LocalDateTime.now().withNano(0).toString();
        }
    }

    /** The drivers' group chat, oldest first; and each driver's conversation with support, by phone. */
    public final java.util.List<JSONObject> groupChat = new java.util.concurrent.CopyOnWriteArrayList<>();
    public final Map<String, java.util.List<JSONObject>> support = new ConcurrentHashMap<>();

    /** A chat message as the app reads it, stamped now. */
    JSONObject message(long id, String sender, String body) throws JSONException {
        return new JSONObject().put("id", id).put("sender_type", sender).put("body", body)
                .put("created_at", java.time.OffsetDateTime.now().withNano(0).toString());
    }

    /** A driver writes in the group chat (as the app does through POST /api/drivers/chat). */
    public JSONObject chat(String phone, String name, String text) throws JSONException {
        JSONObject message = message(groupChat.size() + 1, "user", text).put("external_user_id", phone).put("display_name", name);
        groupChat.add(message);
        return message;
    }

    /** The group chat's files by id. */
    public final Map<String, byte[]> media = new ConcurrentHashMap<>();

    /** A file of the group chat; its author deletes it (a deletion record follows in the chat). */
    void media(HttpExchange exchange, Driver driver, String[] parts) throws IOException, JSONException {
        String id = parts[5];
        JSONObject message = null;
        for (JSONObject candidate : groupChat)
            if (candidate.has("media") && candidate.getJSONObject("media").getString("id").equals(id)) message = candidate;
        if (message == null || !media.containsKey(id)) send(exchange, 404, new JSONObject().put("message", "Файл не найден"));
        else if (parts.length == 6) send(exchange, 200, media.get(id), "application/octet-stream");
        else if (!message.getString("external_user_id").equals(driver.phone)) send(exchange, 403, new JSONObject().put("message", "Удалить можно только своё"));
        else {
            media.remove(id);
            // The deletion reaches the drivers as a record after the last message.
            groupChat.add(message(groupChat.size() + 1, "system", "").put("deleted_media", id));
            send(exchange, 200, new JSONObject().put("ok", true));
        }
    }

    /**
     * A question to the assistant carries "[Помощник:v1:time:nonce:signature] ": the HMAC-SHA256 of
     * phone, time, nonce and text (one per line) under the SHA-256 of the driver's device token.
     */
    static boolean signed(Driver driver, String text) {
        java.util.regex.Matcher head = java.util.regex.Pattern.compile("^\\[Помощник:v1:(\\d+):([0-9a-f]{32}):([0-9a-f]{64})\\] (.*)$",
                java.util.regex.Pattern.DOTALL).matcher(text);
        if (!head.matches()) return false;
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(java.security.MessageDigest.getInstance("SHA-256")
                    .digest(driver.token.getBytes(StandardCharsets.UTF_8)), "HmacSHA256"));
            byte[] expected = mac.doFinal((driver.phone + "\n" + head.group(1) + "\n" + head.group(2) + "\n" + head.group(4))
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : expected) hex.append(String.format("%02x", b & 255));
            return hex.toString().equals(head.group(3));
        } catch (Exception e) {
            return false;
        }
    }

    /** A support thread (the driver's phone, or phone/scope for another scope), made on first use. */
    java.util.List<JSONObject> thread(String key) {
        return support.computeIfAbsent(key, made -> new java.util.concurrent.CopyOnWriteArrayList<>());
    }

    /** Plays the park's support: answers the driver. */
    public void supportReply(String phone, String text) throws JSONException {
        java.util.List<JSONObject> thread = thread(phone);
        thread.add(message(thread.size() + 1, "support", text));
    }

    /** Plays the park's administration: publishes a news item. */
    public News publish(String title, String text, byte[] photo) {
        News item = new News(news.size() + 1, title, text, photo);
        news.add(item);
        return item;
    }
    private final HttpServer server;
    /** Set when the stand-in serves HTTPS: its certificate, and the trust of a device. */
    private LoopbackTls tls;

    public RelayServer() throws IOException {
        this(false);
    }

    /**
     * With secure, the stand-in serves HTTPS, as the real relay does, with a certificate for
     * 127.0.0.1 that keytool makes for this run; trust() is what a device that trusts it uses.
     */
    public RelayServer(boolean secure) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (secure) {
            tls = new LoopbackTls();
            com.sun.net.httpserver.HttpsServer https = com.sun.net.httpserver.HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls.server()));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** A TLS context that trusts only this stand-in's certificate (HTTPS stand-ins only). */
    public javax.net.ssl.SSLContext trust() throws Exception {
        return tls.trust();
    }

    /** The base URL to put into the app's relay setting. */
    public String url() {
        return (tls == null ? "http" : "https") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public Park park(String id, String code, String name) {
        Park park = new Park(id, code, name);
        parks.put(id, park);
        return park;
    }

    public Driver driver(String phone, String name, String parkId) {
        Driver driver = new Driver(phone, name, parkId);
        drivers.put(phone, driver);
        return driver;
    }

    /** Plays the dispatcher: gives the driver an order that it has accepted and is driving to. */
    public JSONObject order(String phone, String orderId, String from, String to, String category, double price, double km)
            throws JSONException {
        JSONObject order = new JSONObject().put("active", true).put("order_id", orderId).put("status", "driving")
                .put("address_from", from).put("address_to", to).put("category", category).put("price", price)
                .put("price_type", "Фиксированная").put("payment_method", "cash").put("distance_km", km)
                .put("park_id", drivers.get(phone).parkId);
        drivers.get(phone).current = order;
        drivers.get(phone).dispatched.put(orderId, order);
        return order;
    }

    /** Plays the dispatcher: offers the driver an order (incoming). */
    public JSONObject offer(String phone, String orderId, String from, String to, String category, double price, double km)
            throws JSONException {
        Driver driver = drivers.get(phone);
        JSONObject current = driver.current;
        JSONObject order = order(phone, orderId, from, to, category, price, km);
        driver.current = current;
        driver.offer = order.put("status", "incoming");
        return order;
    }

    /** The driver took the offer in the driver app: it becomes the current order, or the next one during a ride. */
    public void accept(String phone) throws JSONException {
        Driver driver = drivers.get(phone);
        JSONObject taken = driver.offer;
        driver.offer = null;
        taken.put("status", "driving");
        if (driver.current == null) driver.current = taken;
        else driver.next = taken;
    }

    static final String[] FLOW = {"driving", "waiting", "transporting"};

    /** The order as the app reads it: which step forward and whether cancelling is open now. */
    static JSONObject view(JSONObject order) throws JSONException {
        if (order == null) return new JSONObject().put("active", false);
        String status = order.getString("status");
        return new JSONObject(order.toString()).put("can_waiting", status.equals("driving"))
                .put("can_transporting", status.equals("waiting")).put("can_complete", status.equals("transporting"))
                .put("can_cancel", java.util.Arrays.asList(FLOW).contains(status));
    }

    /** Moves the driver's order one step (waiting, transporting, complete) or cancels it. */
    static JSONObject act(Driver driver, JSONObject body) throws JSONException {
        JSONObject order = driver.current;
        String action = body.optString("action");
        if (order == null || !order.getString("order_id").equals(body.optString("order_id")))
            return new JSONObject().put("ok", false).put("message", "Заказ уже не текущий");
        if (order.optBoolean("locked"))
            return new JSONObject().put("ok", false).put("message", "Заказ на проверке у диспетчера, действие не выполнено");
        String status = order.getString("status");
        String next = action.equals("cancel") ? "cancelled"
                : action.equals("waiting") && status.equals("driving") ? "waiting"
                : action.equals("transporting") && status.equals("waiting") ? "transporting"
                : action.equals("complete") && status.equals("transporting") ? "complete" : "";
        if (next.isEmpty()) return new JSONObject().put("ok", false).put("message", "Действие недоступно на этапе «" + status + "»");
        if (next.equals("complete") || next.equals("cancelled")) {
            if (next.equals("complete")) driver.completed.add(new JSONObject(order.toString()).put("status", "complete")
                    .put("completed_at", System.currentTimeMillis()));
            driver.current = driver.next;
            driver.next = null;
        } else {
            order.put("status", next);
        }
        return new JSONObject().put("ok", true).put("message", "Готово").put("status", next);
    }

    /** The price and payment the relay holds for an order it dispatched to the driver; found false for one it doesn't know. */
    static JSONObject facts(Driver driver, JSONObject asked) throws JSONException {
        String orderId = asked.optString("order_id");
        JSONObject order = driver.dispatched.get(orderId);
        // A card read from the driver app's screen has no relay id: it is the dispatched order on that route in that status.
        if (order == null) for (JSONObject known : driver.dispatched.values())
            if (known.getString("address_from").equals(asked.optString("address_from")) && known.getString("address_to").equals(asked.optString("address_to"))
                    && known.getString("status").equals(asked.optString("status"))) order = known;
        if (order != null)
            return new JSONObject().put("found", true).put("for_order_id", orderId).put("status", order.getString("status"))
                    .put("park_id", order.optString("park_id")).put("price", order.getDouble("price")).put("price_source", "order")
                    .put("price_text", Math.round(order.getDouble("price")) + " ₽")
                    .put("price_type", order.optString("price_type")).put("payment_method", order.optString("payment_method"));
        return new JSONObject().put("found", false);
    }

    /**
     * The figures of each day of the period (today; week, the last 7 days; month, this month) from the times of the driver's
     * completed orders, today first; net is after the park's 20 % commission.
     */
    static JSONObject statistics(Driver driver, String period) throws JSONException {
        java.time.ZoneId zone = java.time.ZoneId.of("Europe/Moscow");
        java.time.LocalDate today = java.time.LocalDate.now(zone);
        java.time.LocalDate from = period.equals("week") ? today.minusDays(6) : period.equals("month") ? today.withDayOfMonth(1) : today;
        Map<java.time.LocalDate, double[]> days = new java.util.TreeMap<>(java.util.Comparator.reverseOrder());
        days.put(today, new double[3]);
        for (JSONObject order : driver.completed) {
            java.time.LocalDate date = java.time.Instant.ofEpochMilli(order.getLong("completed_at")).atZone(zone).toLocalDate();
            if (date.isBefore(from) || date.isAfter(today)) continue;
            double[] day = days.computeIfAbsent(date, key -> new double[3]);
            day[0]++;
            day[1] += order.optDouble("price", 0);
            day[2] += order.optDouble("distance_km", 0);
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<java.time.LocalDate, double[]> day : days.entrySet())
            list.put(new JSONObject().put("date", day.getKey().toString()).put("complete", (int) day.getValue()[0]).put("gross", day.getValue()[1])
                    .put("net", day.getValue()[1] * 0.8).put("mileage_km", day.getValue()[2]).put("seentimeout", 0));
        return new JSONObject().put("ok", true).put("timezone", zone.getId()).put("days", list);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    Driver byToken(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        String token = auth.substring(7);
        for (Driver driver : drivers.values()) if (!token.isEmpty() && token.equals(driver.token)) return driver;
        return null;
    }

    JSONObject parksOf(Driver driver) throws JSONException {
        JSONArray list = new JSONArray();
        for (Park park : parks.values())
            list.put(new JSONObject().put("park_id", park.id).put("park_code", park.code).put("park_name", park.name).put("allowed", true));
        return new JSONObject().put("park_id", driver.parkId).put("parks", list).put("phone", driver.phone);
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            String method = exchange.getRequestMethod();
            String raw = method.equals("POST") ? read(exchange.getRequestBody()) : "";
            JSONObject body = raw.isBlank() ? new JSONObject() : new JSONObject(raw);
            if (path.equals("/api/drivers/register") && method.equals("POST")) {
                Driver driver = drivers.get(body.optString("phone"));
                if (driver == null) send(exchange, 404, new JSONObject().put("message", "Водитель с таким номером не найден в парке"));
                else if (driver.blocked) send(exchange, 403, new JSONObject().put("message", "Доступ водителя заблокирован"));
                else {
                    driver.token = UUID.randomUUID().toString();
                    send(exchange, 200, new JSONObject().put("device_token", driver.token).put("driver_name", driver.name).put("phone", driver.phone));
                }
                return;
            }
            Driver driver = byToken(exchange);
            if (driver == null) {
                send(exchange, 401, new JSONObject().put("message", "Неизвестный токен устройства"));
                return;
            }
            if (path.startsWith("/api/drivers/repairs")) {
                repairs(exchange, driver, path.split("/"), method, body);
                return;
            }
            if (path.startsWith("/api/drivers/chat/media/")) {
                media(exchange, driver, path.split("/"));
                return;
            }
            if (path.startsWith("/api/drivers/news")) {
                news(exchange, driver, path.split("/"));
                return;
            }
            Map<String, String> query = query(uri);
            switch (path) {
                case "/api/drivers/chat":
                    if (method.equals("POST")) {
                        send(exchange, 200, chat(driver.phone, body.optString("display_name", driver.name), body.getString("text")));
                    } else {
                        long after = Long.parseLong(query.get("after"));
                        JSONArray page = new JSONArray();
                        boolean withMedia = "1".equals(query.get("media"));
                        for (JSONObject message : groupChat)
                            if (message.getLong("id") > after && page.length() < 200 && (withMedia || !message.has("media"))) page.put(message);
                        send(exchange, 200, page.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
                    }
                    return;
                case "/api/drivers/chat/media":
                    byte[] file = java.util.Base64.getDecoder().decode(body.getString("data"));
                    String mediaId = UUID.randomUUID().toString();
                    media.put(mediaId, file);
                    send(exchange, 200, chat(driver.phone, body.optString("display_name", driver.name), "")
                            .put("media", new JSONObject().put("id", mediaId).put("name", body.optString("name", "photo")).put("size", file.length)
                                    .put("url", "/api/drivers/chat/media/" + mediaId)
                                    .put("expires_at", java.time.OffsetDateTime.now().plusDays(7).withNano(0).toString())));
                    return;
                case "/api/drivers/support":
                    String scope = method.equals("POST") ? body.optString("scope", "support") : query.getOrDefault("scope", "support");
                    java.util.List<JSONObject> thread = thread(scope.equals("support") ? driver.phone : driver.phone + "/" + scope);
                    if (method.equals("POST") && scope.equals("support-assistant") && !signed(driver, body.getString("text"))) {
                        send(exchange, 403, new JSONObject().put("message", "Подпись вопроса не подтверждена"));
                        return;
                    }
                    if (method.equals("POST")) thread.add(message(thread.size() + 1, "user", body.getString("text")));
                    send(exchange, 200, new JSONArray(thread).toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
                    return;
                case "/api/app/access":
                    if (driver.onlineSince == 0) driver.onlineSince = System.currentTimeMillis();
                    send(exchange, 200, parksOf(driver).put("allowed", !driver.blocked).put("found", true)
                            .put("blocked", driver.blocked).put("reason", driver.blocked ? "blocked" : ""));
                    return;
                case "/api/parks":
                    send(exchange, 200, parksOf(driver));
                    return;
                case "/api/parks/select":
                    if (!parks.containsKey(body.optString("park_id"))) {
                        send(exchange, 404, new JSONObject().put("message", "Нет такого парка"));
                        return;
                    }
                    driver.parkId = body.getString("park_id");
                    send(exchange, 200, parksOf(driver).put("device_token", driver.token));
                    return;
                case "/api/orders/live":
                    // The offer shown now, else the order the driver is on.
                    send(exchange, 200, driver.offer == null ? view(driver.current) : new JSONObject(driver.offer.toString()));
                    return;
                case "/api/orders/arrival-details":
                    send(exchange, 200, view(driver.dispatched.get(query.getOrDefault("order_id", ""))));
                    return;
                case "/api/orders/arrival-quote":
                    JSONObject waiting = driver.dispatched.get(body.optString("order_id"));
                    double[] rate = waiting == null ? null : tariffs.rates.get(waiting.getString("category"));
                    if (rate == null) send(exchange, 404, new JSONObject().put("message", "Нет такого заказа"));
                    // From the pickup with no destination yet: the tariff's minimum fare, here and at Fasten.
                    else send(exchange, 200, new JSONObject().put("request_id", body.optString("request_id")).put("order_id", waiting.getString("order_id"))
                            .put("address_from", waiting.getString("address_from")).put("yandex_price", rate[0]).put("yandex_source", "published_tariff_minimum")
                            .put("fasten_price", Math.round(rate[0] * tariffs.fastenShare)).put("fasten_source", "published_tariff_minimum"));
                    return;
                case "/api/orders/next":
                    String after = query.getOrDefault("current_order_id", "");
                    // The offer made during the ride on the current order.
                    boolean found = driver.offer != null && driver.current != null && driver.current.getString("order_id").equals(after);
                    send(exchange, 200, found ? new JSONObject().put("found", true).put("order", new JSONObject(driver.offer.toString()))
                            : new JSONObject().put("found", false));
                    return;
                case "/api/orders/current":
                    send(exchange, 200, view(driver.current));
                    return;
                case "/api/orders/action":
                    send(exchange, 200, act(driver, body));
                    return;
                case "/api/orders/facts":
                    send(exchange, 200, facts(driver, body));
                    return;
                case "/api/surge/city":
                case "/api/surge/point":
                case "/api/timetables/nearest":
                    double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
                    send(exchange, 200, path.endsWith("city") ? tariffs.citySurge(lat, lon, query.get("tariff"))
                            : path.endsWith("point") ? tariffs.pointSurge(lat, lon) : airports.nearest(lat, lon));
                    return;
                case "/api/surge/destination":
                    send(exchange, 200, tariffs.destinationSurge(query.get("address")));
                    return;
                case "/api/orders/quote":
                    send(exchange, 200, tariffs.quote(body));
                    return;
                case "/api/device/push-token":
                    if (body.optString("push_token").isBlank()) {
                        send(exchange, 400, new JSONObject().put("message", "Нет токена уведомлений"));
                        return;
                    }
                    driver.pushToken = body.getString("push_token");
                    send(exchange, 200, new JSONObject().put("ok", true));
                    return;
                case "/api/statistics":
                    send(exchange, 200, statistics(driver, query.getOrDefault("period", "today")));
                    return;
                case "/api/statistics/supply-hours":
                    JSONObject day = statistics(driver, "today").getJSONArray("days").getJSONObject(0);
                    send(exchange, 200, new JSONObject().put("ok", true).put("timezone", "Europe/Moscow").put("date", day.getString("date"))
                            .put("online_seconds", driver.onlineSince == 0 ? 0 : (System.currentTimeMillis() - driver.onlineSince) / 1000));
                    return;
                case "/api/tariffs/current":
                    send(exchange, 200, new JSONObject().put("verified", true).put("labels", new JSONArray(driver.tariffs)));
                    return;
                case "/api/payment-mode":
                    if (method.equals("POST")) driver.cashless = body.getBoolean("cashless");
                    send(exchange, 200, new JSONObject().put("ok", true).put("verified", true).put("cashless", driver.cashless));
                    return;
                case "/api/driver/child-chair":
                    driver.childChair = body.getBoolean("enabled");
                    send(exchange, 200, new JSONObject().put("ok", true).put("enabled", driver.childChair));
                    return;
                case "/api/platform-orders":
                    if (method.equals("POST")) driver.platformOrders = body.getBoolean("enabled");
                    send(exchange, 200, new JSONObject().put("ok", true).put("enabled", driver.platformOrders).put("online", driver.online));
                    return;
                case "/api/orders/latest":
                    send(exchange, 200, new JSONObject().put("orders", new JSONArray()).put("seq", 0));
                    return;
                default:
                    send(exchange, 404, new JSONObject().put("message", "Нет такого адреса: " + path));
            }
        } catch (JSONException error) {
            byte[] bytes = "{\"message\":\"Некорректный запрос\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.size() == 0 ? "{}" : out.toString(StandardCharsets.UTF_8);
    }

    /**
     * The driver's reports; a new one (its acceptance also lands in the driver's support thread);
     * its attachment (JPEG, PNG, WebP or MP4 up to 30 MB) and its completion; feedback on a test build.
     */
    void repairs(HttpExchange exchange, Driver driver, String[] parts, String method, JSONObject body) throws IOException, JSONException {
        if (parts.length == 4) {
            if (!method.equals("POST")) {
                send(exchange, 200, repairs.of(driver.phone).toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
                return;
            }
            Repairs.Report report = repairs.report(driver.phone, body);
            java.util.List<JSONObject> thread = thread(driver.phone);
            thread.add(message(thread.size() + 1, "system", "Обращение #" + report.id + " принято: " + report.text));
            send(exchange, 200, new JSONObject().put("id", report.id).put("conversation_id", report.id).put("chat_token", UUID.randomUUID().toString()));
            return;
        }
        Repairs.Report report = repairs.find(driver.phone, parts[4]);
        String action = String.join("/", java.util.Arrays.copyOfRange(parts, 5, parts.length));
        if (report == null) {
            send(exchange, 404, new JSONObject().put("message", "Обращение не найдено"));
        } else if (action.equals("attachment") && method.equals("PUT")) {
            byte[] file = exchange.getRequestBody().readAllBytes();
            boolean known = file.length > 3 && ((file[0] & 255) == 0xFF && (file[1] & 255) == 0xD8 || (file[0] & 255) == 0x89 && file[1] == 'P'
                    || file[0] == 'R' && file[1] == 'I' || file.length > 8 && file[4] == 'f' && file[5] == 't' && file[6] == 'y' && file[7] == 'p');
            if (file.length > 30 * 1024 * 1024) send(exchange, 413, new JSONObject().put("message", "too large"));
            else if (!known) send(exchange, 415, new JSONObject().put("message", "unsupported"));
            else {
                report.attachment = file;
                send(exchange, 200, new JSONObject().put("ok", true));
            }
        } else if (action.equals("attachment/complete") && report.attachment != null) {
            report.attachmentComplete = true;
            send(exchange, 200, new JSONObject().put("ok", true));
        } else if (action.equals("feedback") && report.state.equals("testing") && report.sha256.equals(body.optString("sha256"))) {
            report.state = body.getBoolean("fixed") ? "confirmed" : "rejected";
            send(exchange, 200, new JSONObject().put("ok", true));
        } else {
            send(exchange, 409, new JSONObject().put("message", "conflict"));
        }
    }

    /** The park's news, newest first, marked read for this driver; a photo; a read mark. */
    void news(HttpExchange exchange, Driver driver, String[] parts) throws IOException, JSONException {
        if (parts.length == 4) {
            JSONArray list = new JSONArray();
            for (int i = news.size() - 1; i >= 0; i--) {
                News item = news.get(i);
                list.put(new JSONObject().put("id", item.id).put("title", item.title).put("text", item.text).put("published", item.published)
                        .put("photo", item.photo != null).put("read", item.readBy.contains(driver.phone)));
            }
            send(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            return;
        }
        News item = null;
        for (News candidate : news) if (String.valueOf(candidate.id).equals(parts[4])) item = candidate;
        String action = parts.length == 6 ? parts[5] : "";
        if (item != null && action.equals("read")) {
            item.readBy.add(driver.phone);
            send(exchange, 200, new JSONObject().put("ok", true));
        } else if (item != null && action.equals("photo") && item.photo != null) {
            send(exchange, 200, item.photo, "image/png");
        } else {
            send(exchange, 404, new JSONObject().put("message", "Новость не найдена"));
        }
    }

    /** The request's query parameters, decoded. */
    static Map<String, String> query(URI uri) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (uri.getRawQuery() != null)
            for (String pair : uri.getRawQuery().split("&"))
                query.put(pair.split("=", 2)[0], java.net.URLDecoder.decode(pair.contains("=") ? pair.split("=", 2)[1] : "", "UTF-8"));
        return query;
    }

    static void send(HttpExchange exchange, int code, JSONObject reply) throws IOException {
        send(exchange, code, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static void send(HttpExchange exchange, int code, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
