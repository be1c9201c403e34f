/*
 * Runs a sequence of assertions against the order-popup repair helpers when the activity opens,
 * then shows the resulting PASS or FAIL line, with the assertion count, in a full-screen TextView.
 * Intent extras pick the path. With screen_route_check set, a short separate suite runs and the
 * activity finishes. With restore_overlay_position set, the stored overlay coordinates are reset
 * first. Unless skip_network is set, a background thread probes the relay endpoints, and
 * surge_network adds surge lookups with retries. Several helpers are reached by reflection through
 * class and method names, so a missing or renamed member throws, and that counts as a failure.
 */
package local.orderpopup;

import app.orders.PricingFacts;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

import cards.CardParser;

/** On-phone self-check of the repair helpers, with optional network audits. */
public class RepairCheckActivity extends Activity {
    /**
     * Counts assertions started. Because eq increments before comparing, after a failure this is
     * the 1-based number of the failing assertion, and after success it is the total.
     */
    private int count;

    /**
     * Both try blocks of the main suite assign result on every outcome, so the TextView always has
     * text to show.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        String result;
        // This branch has its own suite and its own log tag, and it finishes the activity whether
        // the suite passes or fails. The return skips the overlay reset, the main suite, both
        // network checks and the view.
        if (getIntent().getBooleanExtra("screen_route_check", false)) {
            try {
                // A start-trip button means waiting, "Я на месте" means driving and a finish-trip
                // button means transporting. When an accept button is present the expected phase
                // is empty, even next to a start-trip button.
                eq("waiting", ScreenRouteRepair.phase(Arrays.asList("Начать поездку", "Комфорт+")));
                eq("driving", ScreenRouteRepair.phase(Arrays.asList("Я на месте")));
                eq("transporting", ScreenRouteRepair.phase(Arrays.asList("Завершить поездку")));
                eq("", ScreenRouteRepair.phase(Arrays.asList("Принять", "Пропустить", "Пассажир")));
                eq("", ScreenRouteRepair.phase(Arrays.asList("Начать поездку", "Принять")));
                List<String> source = Arrays.asList(
                        "городской округ Пермь, Садовая улица, 1",
                        "Таганрогская улица", "Комфорт+", "Начать поездку");
                // cardAddresses is called with an empty list plus the card rows, and its first two
                // entries must be the two address rows, in order, with the tariff and button rows
                // after them left out of the expected size of 2.
                List<String> extended = (List<String>) Class.forName("app.util2.AppHelpers")
                        .getMethod("cardAddresses", ArrayList.class, List.class).invoke(null, new ArrayList<String>(), source);
                eq(2, extended.size());
                eq(source.get(0), extended.get(0));
                eq(source.get(1), extended.get(1));
                // A card holding only a tariff row and a button must still report the tariff.
                PricingFacts dummy = card("Комфорт+", "Начать поездку");
                eq("Комфорт+", dummy.tariff);
                Log.i("OrbitScreenRouteCheck", "PASS " + count);
                finish();
            } catch (Throwable error) {
                Log.e("OrbitScreenRouteCheck", "FAIL " + count, error);
                finish();
            }
            return;
        }
        // Writes the fixed position 130, 393 and drops the surge_centered_v1 flag; apply() writes
        // asynchronously and the rest of onCreate does not wait for it.
        if (getIntent().getBooleanExtra("restore_overlay_position", false)) {
            getSharedPreferences("overlay_position", MODE_PRIVATE).edit()
                    .putInt("x", 130).putInt("y", 393).remove("surge_centered_v1").apply();
        }
        try {
            // The multiplier sign may come before or after the number, behind a label, or as a
            // Latin x with a space, and a comma or a point may be the decimal separator; all four
            // must give 1.5.
            for (String value : new String[] { "×1,5", "1,5×", "Коэффициент 1,5", "x 1.5" }) {
                eq(1.5, card("Комфорт", value).coefficient);
            }
            // The coefficient may also sit on the row after a bare label row.
            eq(2.5, card("Комфорт", "Коэффициент", "2.5").coefficient);
            eq(2.5, card("Комфорт", "×2.5").coefficient);
            // A plus-prefixed amount standing alone is read as surge.
            eq(500d, card("Комфорт", "+500").surge);
            eq(150d, card("Комфорт", "+150").surge);
            PricingFacts full = card("Комфорт", "×2,5", "+500", "Бесплатная подача");
            eq(2.5, full.coefficient);
            eq(500d, full.surge);
            // A free-pickup row gives a pickup fee of 0, while the +500 on the same card still
            // counts as surge.
            eq(0d, full.pickupFee);
            PricingFacts paid = card("Комфорт", "Платная подача", "+150");
            eq(150d, paid.pickupFee);
            eq(null, paid.surge);
            eq(null, card("Комфорт", "Детское кресло", "+150").surge);
            // The fleet facts are for the same order and carry a defaulted coefficient of 1 with
            // surge 500; the merge must keep the card's 2.5 and its pickup fee of 0.
            JSONObject fleet = new JSONObject(
                    "{\"order_id\":\"test-order\",\"pricing_facts\":{"
                            + "\"source\":\"fleet_order_pricing\",\"order_id\":\"test-order\","
                            + "\"coefficient\":1,\"coefficient_defaulted\":true,\"surge\":500}}");
            PricingFacts merged = CardPricingRepair.mergeFleet(fleet, full);
            eq(2.5, merged.coefficient);
            eq(500d, merged.surge);
            eq(0d, merged.pickupFee);
            // Once the fleet order id differs, mergeFleet must hand back the very same card
            // object, which the == comparison checks by reference.
            fleet.getJSONObject("pricing_facts").put("order_id", "different-order");
            eq(true, CardPricingRepair.mergeFleet(fleet, full) == full);
            // appendLine puts the traffic line on a new line, replaces an existing traffic line
            // instead of adding a second one, and leaves the text unchanged for null.
            eq("Заказ\nПробки: 5/10 · Самара",
                    TrafficCardRepair.appendLine("Заказ", "Пробки: 5/10 · Самара"));
            eq("Заказ\nПробки: 6/10 · Самара",
                    TrafficCardRepair.appendLine("Заказ\nПробки: 5/10 · Самара", "Пробки: 6/10 · Самара"));
            eq("Заказ", TrafficCardRepair.appendLine("Заказ", null));
            // Finishing is allowed only in transporting with a non-empty order id; incoming,
            // waiting and an empty id are each refused.
            eq(true, OrderFinishRepair.eligible("transporting", "one"));
            eq(false, OrderFinishRepair.eligible("incoming", "one"));
            eq(false, OrderFinishRepair.eligible("waiting", "one"));
            eq(false, OrderFinishRepair.eligible("transporting", ""));
            JSONObject backendOrder = new JSONObject(
                    "{\"active\":true,\"order_id\":\"one\",\"status\":\"transporting\",\"can_complete\":true}");
            eq(true, OrderFinishRepair.sameOrder(backendOrder, "one"));
            eq(false, OrderFinishRepair.sameOrder(backendOrder, "two"));
            backendOrder.put("can_complete", false);
            eq(false, OrderFinishRepair.sameOrder(backendOrder, "one"));
            eq(false, DriverOrdersRepair.hasCurrent(null, true));
            eq(false, DriverOrdersRepair.hasCurrent(backendOrder, false));
            eq(true, DriverOrdersRepair.hasCurrent(backendOrder, true));
            backendOrder.put("active", false);
            eq(false, DriverOrdersRepair.hasCurrent(backendOrder, true));
            // acceptedType maps corporate and regular to their labels and any other client_type to
            // "уточняется" for driving, waiting and transporting. It gives an empty string when
            // the flag is false or the status is incoming.
            JSONObject current = new JSONObject(
                    "{\"active\":true,\"order_id\":\"one\",\"status\":\"driving\",\"client_type\":\"corporate\"}");
            eq("Тип заказа: Корпоративный", DriverOrdersRepair.acceptedType(current, true));
            current.put("status", "waiting").put("client_type", "regular");
            eq("Тип заказа: Обычный", DriverOrdersRepair.acceptedType(current, true));
            current.put("status", "transporting").put("client_type", "unknown");
            eq("Тип заказа: уточняется", DriverOrdersRepair.acceptedType(current, true));
            eq("", DriverOrdersRepair.acceptedType(current, false));
            current.put("status", "incoming");
            eq("", DriverOrdersRepair.acceptedType(current, true));
            // popupRows must drop only the order-type row and keep the other rows in their order.
            eq(Arrays.asList("Пробки: 4/10", "Предзаказ: НЕТ"),
                    DriverOrdersRepair.popupRows(Arrays.asList("Пробки: 4/10", "Тип заказа: Обычный",
                            "Предзаказ: НЕТ")));
            // For every status, the list from OrderRegistry.buildRows must not contain any order-type line.
            for (String status : new String[] { "incoming", "waiting", "driving", "transporting" }) {
                // The text passed in starts with a corporate order-type line, so this catches any
                // status that would let it through buildRows.
                List<String> popup = (List<String>) Class.forName("app.registry.OrderRegistry")
                        .getMethod("buildRows", String.class, String.class, boolean.class)
                        .invoke(null, status, "Тип заказа: Корпоративный\nПробки: 4/10", false);
                boolean hasType = false;
                for (Object line : popup) if (String.valueOf(line).startsWith("Тип заказа:")) hasType = true;
                eq(false, hasType);
            }
            // Expected codes: 1 when the park value after the Парк row is blank once trailing
            // spaces and newlines are ignored, 2 for another park name, 0 for the loading
            // placeholder or for two Парк rows whose first value is the uppercase name, and -1
            // without the profile header.
            eq(1, ParkUiRepair.profilePark(Arrays.asList("Мои сервисы ",
                    "Тип сотрудничества\nПарковый СМЗ", "Парк\n")));
            eq(2, ParkUiRepair.profilePark(Arrays.asList(
                    "Мои сервисы", "Тип сотрудничества", "Парк", "Другой парк")));
            eq(0, ParkUiRepair.profilePark(Arrays.asList(
                    "Мои сервисы", "Тип сотрудничества", "Парк", "Загрузка…")));
            eq(0, ParkUiRepair.profilePark(Arrays.asList(
                    "Мои сервисы", "Тип сотрудничества", "Парк", "ОРБИТА", "Парк", "Другой парк")));
            eq(-1, ParkUiRepair.profilePark(Arrays.asList("Выберите парк", "Парк", "Приложение")));
            eq(-1, ParkUiRepair.profilePark(Arrays.asList("Комментарий:")));
            // For transporting with no card text, buildRows must return exactly the one
            // client-in-car row.
            eq(Arrays.asList("Клиент в машине"),
                    Class.forName("app.registry.OrderRegistry").getMethod("buildRows", String.class, String.class, boolean.class)
                            .invoke(null, "transporting", "", false));
            // A numeric price is formatted with the ruble sign, price_text wins when present, and
            // a zero price falls back to the supplied placeholder.
            eq("450 ₽", ServicePriceRepair.priceText(new JSONObject("{\"price\":450}"), "уточняется"));
            eq("450,50 ₽", ServicePriceRepair.priceText(new JSONObject("{\"price_text\":\"450,50 ₽\",\"price\":450.5}"), "уточняется"));
            eq("уточняется", ServicePriceRepair.priceText(new JSONObject("{\"price\":0}"), "уточняется"));
            // A recognised category code maps to a display name and a plain category maps to an
            // empty string; serviceLine prefixes that name with a newline and the magnifier label.
            eq("Fasten", ServicePriceRepair.explicitService("fastenx"));
            eq("", ServicePriceRepair.explicitService("econom"));
            eq("\n🔎 Сервис: Fasten",
                    ServicePriceRepair.serviceLine(new JSONObject(
                            "{\"status\":\"waiting\",\"category\":\"fastenx\"}"), null));
            // In waiting status, buildRows must keep both the price row and the explicit service
            // row from the text.
            List<String> freeServices = (List<String>) Class.forName("app.registry.OrderRegistry")
                    .getMethod("buildRows", String.class, String.class, boolean.class)
                    .invoke(null, "waiting",
                            "Цена Яндекса: 450 ₽\n🔎 Сервис: Fasten",
                            false);
            eq(true, freeServices.contains("🔎 Сервис: Fasten"));
            eq(true, freeServices.contains("Цена Яндекса: 450 ₽"));
            // A waiting order with an empty destination is routed first, so that its route key can
            // be compared with the key after the destination is filled in.
            JSONObject pendingRoute = new JSONObject("{\"active\":true,\"order_id\":\"late-route-test\","
                    + "\"status\":\"waiting\",\"address_from\":\"Тестовая А\",\"address_to\":\"\","
                    + "\"category\":\"econom\"}");
            // QuoteEngine.route takes this activity as its Context; the returned object is read
            // only through its public key and to fields.
            Object firstRoute = Class.forName("app.orders.QuoteEngine").getMethod("route", Context.class, JSONObject.class)
                    .invoke(null, this, pendingRoute);
            String firstDestination = (String) firstRoute.getClass().getField("key").get(firstRoute);
            JSONObject routed = new JSONObject(pendingRoute.toString()).put("address_to", "Тестовая Б");
            Object updatedRoute = Class.forName("app.orders.QuoteEngine").getMethod("route", Context.class, JSONObject.class)
                    .invoke(null, this, routed);
            eq("Тестовая Б", updatedRoute.getClass().getField("to").get(updatedRoute));
            eq(false, firstDestination.equals(updatedRoute.getClass().getField("key").get(updatedRoute)));
            Object unchangedRoute = Class.forName("app.orders.QuoteEngine").getMethod("route", Context.class, JSONObject.class)
                    .invoke(null, this, routed);
            eq(updatedRoute.getClass().getField("key").get(updatedRoute),
                    unchangedRoute.getClass().getField("key").get(unchangedRoute));
            // When the second object belongs to another order, the expected result still carries
            // that object's address_to.
            eq("Старый адрес", LateRouteRepair.fresh(routed,
                    new JSONObject("{\"order_id\":\"other\",\"address_to\":\"Старый адрес\"}"))
                    .optString("address_to"));
            // Both the Cyrillic tariff name, with or without the diaeresis, and the Latin code
            // must map to the same service name.
            eq("Везёт", ServicePriceRepair.explicitService("Везет Экспресс"));
            eq("Везёт", ServicePriceRepair.explicitService("vezet"));
            // For both values of the last flag, the tariff row must produce an explicit service
            // row, and no guessed "Предположительно" row may remain.
            for (boolean old : new boolean[] { false, true }) {
                List<String> lines = (List<String>) Class.forName("app.registry.OrderRegistry")
                        .getMethod("buildRows", String.class, String.class, boolean.class)
                        .invoke(null, "waiting", "Тариф: Везет Экспресс\n"
                                + "Цена Яндекса: 450 ₽\n"
                                + "🔎 Предположительно Фастэн", old);
                eq(true, lines.contains("🔎 Сервис: Везёт"));
                boolean hasGuess = false;
                for (String line : lines) if (line.contains("Предположительно")) hasGuess = true;
                eq(false, hasGuess);
            }
            // Four spellings of the shared-ride tariff, with or without punctuation and in
            // Cyrillic or Latin, must select code combo with the same provider.
            for (String label : new String[] { "Попутчик", "Попутчик!", "pool", "poputchik" }) {
                Object pool = app.orders.RouteSelection.class.getMethod("forTariff", String.class).invoke(null, label);
                eq("combo", pool.getClass().getField("code").get(pool));
                eq("yandex", pool.getClass().getField("provider").get(pool));
            }
            // The card parser reports this tariff under the name "Вместе" and still reads its
            // coefficient.
            eq("Вместе", card("Попутчик", "×1,5").tariff);
            eq(1.5, card("Попутчик", "×1,5").coefficient);
            // Two passes with identical input must give the same rows, so calling popup once must
            // not change what the next call returns.
            for (int pass = 0; pass < 2; pass++) {
                List<String> priced = ServicePriceRepair.popup(Arrays.asList(
                        "Цена Яндекса: 450 ₽",
                        "🔎 Предположительно Фастэн"), "waiting",
                        "Тариф: Попутчик\n🔎 Предположительно Фастэн");
                eq(true, priced.contains("🔎 Сервис: Яндекс"));
                eq(false, priced.contains("🔎 Предположительно Фастэн"));
            }
            eq(1, ParkUiRepair.profilePark(Arrays.asList("Профиль",
                    "Тип сотрудничества\nПарковый СМЗ", "Парк\n")));
            // Only an incoming order with a real address qualifies; the "не указана" placeholder
            // and the waiting status are both refused.
            eq(false, DestinationSurgeRepair.eligible("incoming", "не указана"));
            eq(false, DestinationSurgeRepair.eligible("waiting", "Самара, Ленина, 1"));
            eq(true, DestinationSurgeRepair.eligible("incoming", "Самара, Ленина, 1"));
            // The payload keys surcharges by tariff code and stamps the current instant; the
            // expected output maps Эконом to econom, Комфорт to business and Попутчик to combo.
            JSONObject destination = new JSONObject().put("available", true).put("currency", "RUB")
                    .put("ruble_tariffs", new JSONObject().put("econom", 150).put("business", 250).put("combo", 120))
                    .put("at", java.time.Instant.now().toString());
            String display = DestinationSurgeRepair.display(destination,
                    new HashSet<String>(Arrays.asList("Эконом", "Комфорт", "Попутчик")),
                    System.currentTimeMillis());
            eq(true, display.contains("Эконом · +150 ₽"));
            eq(true, display.contains("Комфорт · +250 ₽"));
            eq(true, display.contains("Попутчик · +120 ₽"));
            // display lists only the labels passed in, and returns empty for a null payload, for a
            // label with no code, and when the clock is 120 seconds past the stamp.
            eq(false, DestinationSurgeRepair.display(destination, Collections.singleton("Эконом"),
                    System.currentTimeMillis()).contains("Комфорт"));
            eq("", DestinationSurgeRepair.display(null, Collections.singleton("Эконом"),
                    System.currentTimeMillis()));
            eq("", DestinationSurgeRepair.display(destination, Collections.singleton("Детский"),
                    System.currentTimeMillis()));
            eq("", DestinationSurgeRepair.display(destination, Collections.singleton("Эконом"),
                    System.currentTimeMillis() + 120_000));
            // The summary, prefixed with the final count, goes to the log and the screen.
            result = "PASS " + count + " phone integration assertions\n"
                    + "Множители: ×1,5 / 1,5× / 2.5\nНадбавки: +150 / +500\n"
                + "Подача и опции отдельно\nFleet: только тот же заказ\n\nПроверка не выполняет действий с заказами.";
            Log.i("OrbitRepairCheck", result);
        } catch (Throwable error) {
            // The message carries the failing assertion's number and the error text, and the
            // screen shows it the same way as a pass.
            result = "FAIL " + count + ": " + error;
            Log.e("OrbitRepairCheck", result, error);
        }
        // Runs unless skip_network is set, on its own thread, so the view below is set without
        // waiting for any request.
        if (!getIntent().getBooleanExtra("skip_network", false)) {
            new Thread(new Runnable() { public void run() {
                // With no stored token the header becomes "Bearer " followed by nothing.
                String token = getSharedPreferences("relay_settings_v12", MODE_PRIVATE)
                        .getString("device_token", "");
                String[] paths = { "/health", "/api/orders/current", "/api/platform-orders",
                        "/api/statistics?period=today", "/api/statistics?period=yesterday",
                        "/api/statistics?period=week", "/api/statistics?period=this_month",
                        "/api/statistics?period=prev_month", "/api/tariffs/metadata",
                        "/api/payment-mode" };
                // A failure on one path is logged and the loop moves on to the next; finally
                // disconnects each connection whether or not it succeeded.
                for (String path : paths) { HttpURLConnection connection = null; try {
                    // The path is appended to the relay base URL as is, so query strings such as
                    // period=today travel inside it.
                    connection = (HttpURLConnection) new java.net.URL(
                            app.relay.RelayKt.applySmsRelayUrl(RepairCheckActivity.this) + path).openConnection();
                    connection.setConnectTimeout(10_000); connection.setReadTimeout(65_000);
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                    int status = connection.getResponseCode();
                    Log.i("OrbitAudit", path + " HTTP " + status);
                    // Only a 200 body is read, to its end, and thrown away; the log keeps just the
                    // path and status.
                    if (status == 200) { java.io.InputStream in = connection.getInputStream();
                        while (in.read() != -1) {} in.close(); }
                } catch (Exception error) { Log.i("OrbitAudit", path + " "
                        + error.getClass().getSimpleName() + " " + error.getMessage());
                } finally { if (connection != null) connection.disconnect(); } }
            } }).start();
        }
        TextView view = new TextView(this);
        view.setText(result);
        view.setTextSize(20);
        view.setPadding(28, 40, 28, 20);
        setContentView(view);
        // If RadarLocationRepair.current returns null, the check logs it and stops before any request is made.
        if (getIntent().getBooleanExtra("surge_network", false)) new Thread(new Runnable() {
            public void run() {
                try {
                    // RadarLocationRepair.current is looked up by method name and given this
                    // activity as its Context.
                    android.location.Location location = (android.location.Location) RadarLocationRepair.class
                            .getMethod("current", Context.class).invoke(null, RepairCheckActivity.this);
                    if (location == null) {
                        Log.i("OrbitSurgeCheck", "GPS unavailable");
                        return;
                    }
                    String token = getSharedPreferences("relay_settings_v12", MODE_PRIVATE)
                            .getString("device_token", "");
                    // One point lookup at the GPS position and one destination lookup for a fixed
                    // address, URL-encoded as UTF-8, sent with the same coordinates.
                    String[] paths = new String[] {
                            "/api/surge/point?lat=" + location.getLatitude()
                                    + "&lon=" + location.getLongitude(),
                            "/api/surge/destination?address=" + java.net.URLEncoder.encode(
                                    "Самара, улица Ленина, 1", "UTF-8")
                                    + "&lat=" + location.getLatitude()
                                    + "&lon=" + location.getLongitude() };
                    // Each path gets up to 10 attempts. A non-200 status or a reply whose updating
                    // flag is not true ends that path, so the waits between attempts add up to at
                    // most nine times 4 seconds.
                    for (String path : paths) for (int attempt = 0; attempt < 10; attempt++) {
                        java.net.HttpURLConnection connection =
                                (java.net.HttpURLConnection) new java.net.URL(
                                        app.relay.RelayKt.applySmsRelayUrl(RepairCheckActivity.this) + path).openConnection();
                        connection.setConnectTimeout(6_000);
                        connection.setReadTimeout(15_000);
                        connection.setRequestProperty("Authorization", "Bearer " + token);
                        try {
                            int status = connection.getResponseCode();
                            if (status != 200) {
                                Log.i("OrbitSurgeCheck", "HTTP " + status);
                                break;
                            }
                            java.io.InputStream input = connection.getInputStream();
                            java.io.ByteArrayOutputStream json = new java.io.ByteArrayOutputStream();
                            byte[] chunk = new byte[2048]; int count;
                            while ((count = input.read(chunk)) != -1) {
                                // The body is capped at 32768 bytes. Going over throws
                                // IOException, which escapes to the outer catch and ends both
                                // paths.
                                if (json.size() + count > 32768) throw new java.io.IOException();
                                json.write(chunk, 0, count); }
                            input.close();
                            // The reply is logged as B for the destination lookup and GPS for the
                            // point lookup.
                            JSONObject reply = new JSONObject(new String(json.toByteArray(), "UTF-8"));
                            Log.i("OrbitSurgeCheck", (path.contains("destination") ? "B" : "GPS")
                                    + " available=" + reply.optBoolean("available")
                                    + " updating=" + reply.optBoolean("updating")
                                    + " reason=" + reply.optString("reason")
                                    + " coefficients=" + reply.optJSONObject("tariffs"));
                            // Retry only while the server is still updating the coefficients
                            if (!reply.optBoolean("updating")) break;
                        } finally { connection.disconnect(); }
                        // Reached only when the reply says updating, because both the non-200 and
                        // the finished cases break out first.
                        Thread.sleep(4_000);
                    }
                } catch (Exception error) {
                    // Only the exception's class name is logged, and any error stops every
                    // remaining attempt and path.
                    Log.i("OrbitSurgeCheck", error.getClass().getSimpleName());
                }
            } }).start();
    }

    /**
     * Feeds the given rows to CardParser as one card and returns its pricing facts.
     */
    private PricingFacts card(String... rows) { return CardParser.parse(Arrays.asList(rows)); }

    private void eq(Object expected, Object actual) {
        count++;
        if (!Objects.equals(expected, actual)) {
            throw new AssertionError("Expected " + expected + " got " + actual);
        }
    }
}
