/*
 * Checks a JSON route-quote body against the request it answers and turns it into the app's own
 * Quote and Response objects, or adds a published-tariff price to an existing result. parse
 * validates source, schema, request id, every address and coordinate, the tariff, quote age and
 * numeric ranges, then builds Point, Quote and Response reflectively. An optional fasten_estimate
 * block is checked separately, and a failure there only drops its price. enrich applies the same
 * estimate checks to a result parsed elsewhere and writes the price into it. Both methods store a
 * display text per option object, which summary later looks up by identity.
 */
package local.orderpopup;

import android.util.Log;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GoResponseRepair {
    /**
     * Keyed by object identity, so two equal options keep separate texts; the synchronized wrapper
     * also serves as the lock in remember.
     */
    private static final Map<Object, String> descriptions =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private static void remember(Object result, String base) {
        synchronized (descriptions) {
            // Once 256 entries exist the whole map is dropped instead of evicting single entries,
            // so older options lose their summaries.
            if (descriptions.size() >= 256) descriptions.clear();
            descriptions.put(result, base);
        }
    }

    /**
     * getField reads only public fields, including inherited ones; a missing field throws
     * NoSuchFieldException, which callers treat as a validation failure.
     */
    private static Object field(Object value, String name) throws Exception {
        Class<?> type = value.getClass();
        return type.getField(name).get(value);
    }

    /**
     * A missing key throws JSONException; a non-number, NaN, infinity, zero, negative or value
     * above high throws IllegalArgumentException carrying the key name, so 0 < result ≤ high holds
     * on return.
     */
    private static double number(JSONObject source, String name, double high) throws Exception {
        Object value = source.get(name);
        if (!(value instanceof Number)) throw new IllegalArgumentException(name);
        double result = ((Number) value).doubleValue();
        if (Double.isNaN(result) || Double.isInfinite(result) || result <= 0 || result > high)
            throw new IllegalArgumentException(name);
        return result;
    }

    public static Object parse(String body, Object request) {
        // Bodies over 262 144 characters are refused before any JSON parsing.
        if (body == null || body.length() > 262_144) return null;
        try {
            JSONObject root = new JSONObject(body);
            JSONObject fasten = root.optJSONObject("fasten_estimate");
            // The estimate status is logged before the source check, so bodies from other sources
            // are logged too.
            Log.i("PrideFasten", "source=" + root.optString("source")
                    + " available=" + (fasten != null && fasten.optBoolean("available"))
                    + " reason=" + (fasten == null ? "missing_estimate" : fasten.optString("reason")));
            // A body from another source returns null rather than throwing, so the caller can try
            // other parsers; after this point every failure throws.
            if (!"yandex_go".equals(root.optString("source"))) return null;
            // Schema 3, available, roubles and the request's own id are all required; a stale or
            // foreign response fails here.
            if (root.getInt("schema_version") != 3 || !root.getBoolean("available")
                    || !"RUB".equals(root.getString("currency"))
                    || !root.getString("request_id").equals(field(request, "id")))
                throw new IllegalArgumentException("Go response mismatch");
            List<?> addresses = (List<?>) field(request, "addresses");
            JSONArray addressJson = root.getJSONArray("addresses");
            JSONArray pointsJson = root.getJSONArray("points");
            // The route must have 2 to 10 stops, and both the address and point arrays must match
            // the request's address count exactly.
            if (addresses.size() < 2 || addresses.size() > 10 || addressJson.length() != addresses.size()
                    || pointsJson.length() != addresses.size())
                throw new IllegalArgumentException("Go route incomplete");
            ArrayList<Object> points = new ArrayList<>();
            for (int index = 0; index < addressJson.length(); index++) {
                // Addresses must come back in request order with identical text, so points pair
                // with the right stop.
                if (!addressJson.getString(index).equals(addresses.get(index)))
                    throw new IllegalArgumentException("Go address mismatch");
                JSONArray point = pointsJson.getJSONArray(index);
                if (point.length() != 2 || !(point.get(0) instanceof Number) || !(point.get(1) instanceof Number))
                    throw new IllegalArgumentException("Go point");
                double lat = point.getDouble(0);
                double lon = point.getDouble(1);
                // Each point is [lat, lon] as two JSON numbers within ±90 and ±180.
                if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180)
                    throw new IllegalArgumentException("Go coordinates");
                Class<?> function = Class.forName("app.orders.Point");
                points.add(function.getConstructor(double.class, double.class).newInstance(lat, lon));
            }
            Object selectionHolder = field(request, "selection");
            JSONObject selection = root.getJSONObject("selection");
            if (!selection.getString("provider").equals(field(selectionHolder, "provider"))
                    || !selection.getString("code").equals(field(selectionHolder, "code")))
                throw new IllegalArgumentException("Go tariff mismatch");
            // Age is measured on QuoteClockRepair's clock: a quote stamped 100 s ago gives 100 000
            // ms and is rejected, while one up to 30 s in the future is allowed for clock skew.
            long age = QuoteClockRepair.now() - Instant.parse(root.getString("quoted_at")).toEpochMilli();
            if (age > 90_000 || age < -30_000) throw new IllegalArgumentException("Go quote expired");
            // Upper limits: 10 000 000 for price, 20 000 for distance_km, 100 000 for
            // duration_min; the values are stored as given, without unit conversion.
            double total = number(root, "price", 10_000_000);
            double meters = number(root, "distance_km", 20_000);
            double seconds = number(root, "duration_min", 100_000);
            JSONObject fastenWire = root.optJSONObject("fasten_estimate");
            Double fastenPrice = null;
            // Any failure in this block is logged and leaves fastenPrice null, since the price is
            // set only on its last line; the main quote is still returned.
            if (fastenWire != null && fastenWire.optBoolean("available")) try {
                if (fastenWire.getInt("schema_version") != 1
                        || !"fasten_published_tariff_model".equals(fastenWire.getString("source"))
                        || !root.getString("request_id").equals(fastenWire.getString("request_id")))
                    throw new IllegalArgumentException("Fasten response");
                String code = selection.getString("code");
                // Maps the selected tariff code to the expected estimate code, e.g. "business" to
                // "fastenselect"; an unlisted code gives "" and is rejected below.
                String expectedCode = "econom".equals(code)
                        || ("fasten".equals(selection.getString("provider")) && "fasten".equals(code)) ? "fastenx"
                        : "business".equals(code) ? "fastenselect"
                        : "comfortplus".equals(code) ? "fastenselectplus"
                        : "vip".equals(code) ? "fastenblack"
                        : "child_tariff".equals(code) ? "fastenkids"
                        : "combo".equals(code) ? "fastenpool" : "";
                String regionForCheck = fastenWire.getString("zone_id");
                // The zone id must be lowercase letters, digits, "_" or "-", and source_url must
                // equal the link built from that zone and the expected code.
                if (expectedCode.isEmpty() || !expectedCode.equals(fastenWire.getString("code"))
                        || !regionForCheck.matches("[a-z0-9_-]+")
                        || !("https://fasten.ru/" + regionForCheck + "/tariff/" + expectedCode)
                            .equals(fastenWire.getString("source_url")))
                    throw new IllegalArgumentException("Fasten source");
                // A valid_until date earlier than today on the device rejects the estimate; a
                // valid_until of today still passes.
                if (LocalDate.parse(fastenWire.getString("valid_until")).isBefore(LocalDate.now()))
                    throw new IllegalArgumentException("Fasten tariff expired");
                // The estimate must describe the same route, matching distance and duration within
                // 0.0001.
                if (Math.abs(number(fastenWire, "distance_km", 20_000) - meters) > .0001
                        || Math.abs(number(fastenWire, "duration_min", 100_000) - seconds) > .0001)
                    throw new IllegalArgumentException("Fasten route mismatch");
                String mode = fastenWire.getString("mode");
                double coefficient = number(fastenWire, "coefficient", 100);
                // Only two sources of coefficient are accepted: the base tariff with a coefficient
                // of exactly 1, or card_facts with any coefficient in (0, 100].
                if ("base_tariff".equals(mode) && coefficient == 1) {
                } else if ("card_facts".equals(mode)) {
                    String fastenMessage = "Fasten: оценка по коэффициенту ×"
                    + coefficient + " и подаче из карточки заказа.";
                } else {
                    throw new IllegalArgumentException("Fasten coefficient source");
                }
                fastenPrice = number(fastenWire, "price", 10_000_000);
            } catch (Exception error) {
                Log.w("PrideFasten", "Go validation: " + error.getMessage());
            }
            // Arguments passed in order: total, distance, duration, label, link, the request's
            // selection and the estimate price (null when rejected).
            Class<?> options = Class.forName("app.orders.Quote");
            Object option = options.getConstructors()[0].newInstance(total, meters, seconds,
                    "Яндекс Go", "https://go.yandex/", null, null, selectionHolder,
                    null, null, fastenPrice);
            // Locale.US keeps the decimal point a dot: 12.34 and 25.6 print as "12.3 км · 26 мин".
            String text = String.format(Locale.US, "Маршрут Яндекс Go: %.1f км · %.0f мин\n",
                    meters, seconds);
            // The summary text is stored against this exact option object for later lookup through
            // summary.
            remember(option, IncomingComparisonRepair.describe(option, text));
            return Class.forName("app.orders.Response").getConstructor(options, ArrayList.class)
                    .newInstance(option, points);
        } catch (Exception error) {
            // Only the exception class name is logged; the rethrow keeps the original error as its
            // cause.
            Log.w("PrideFasten", "Go parsing: " + error.getClass().getSimpleName());
            throw new IllegalArgumentException("Не удалось проверить ответ Яндекс Go", error);
        }
    }

    /**
     * Always returns the given result; the estimate price is added only if every check passes, and
     * any exception is just logged.
     */
    public static Object enrich(String body, Object request, Object result) {
        // NativeFastenRepair.enrich runs first, before any check here.
        NativeFastenRepair.enrich(body, request, result);
        try {
            Object option = field(result, "a");
            // For the "vezet" provider no estimate is applied; only the summary text is recorded.
            if ("vezet".equals(field(field(request, "selection"), "provider"))) {
                String base = (String) option.getClass().getMethod("a").invoke(option);
                remember(option, IncomingComparisonRepair.describe(option, base));
                return result;
            }
            JSONObject fasten = new JSONObject(body).optJSONObject("fasten_estimate");
            // An absent or unavailable estimate, a different schema or source, or an id other than
            // the request's leaves the result untouched.
            if (fasten == null || !fasten.optBoolean("available") || fasten.getInt("schema_version") != 1
                    || !"fasten_published_tariff_model".equals(fasten.getString("source"))
                    || !fasten.getString("request_id").equals(field(request, "id"))) return result;
            Object selected = field(request, "selection");
            String studentCode = (String) field(selected, "code");
            // Unlike parse, this mapping has no entry for "combo" or for the "fasten" provider, so
            // those selections get no price here.
            String code = "econom".equals(studentCode) ? "fastenx"
                    : "business".equals(studentCode) ? "fastenselect"
                    : "comfortplus".equals(studentCode) ? "fastenselectplus"
                    : "vip".equals(studentCode) ? "fastenblack"
                    : "child_tariff".equals(studentCode) ? "fastenkids" : "";
            String zone = fasten.getString("zone_id");
            // Only the "yandex" provider qualifies, with the same code, zone, link and expiry
            // rules as in parse.
            if (!"yandex".equals(field(selected, "provider")) || code.isEmpty()
                    || !code.equals(fasten.getString("code"))
                    || !zone.matches("[a-z0-9_-]+")
                    || !("https://fasten.ru/" + zone + "/tariff/" + code).equals(fasten.getString("source_url"))
                    || LocalDate.parse(fasten.getString("valid_until")).isBefore(LocalDate.now())) return result;
            // The estimate route is compared with the values in the option's fields b and c,
            // within 0.0001.
            if (Math.abs(number(fasten, "distance_km", 20_000) - ((Number) field(option, "b")).doubleValue()) > .0001
                    || Math.abs(number(fasten, "duration_min", 100_000) - ((Number) field(option, "c")).doubleValue()) > .0001)
                return result;
            String base = (String) option.getClass().getMethod("a").invoke(option);
            // The validated estimate price is written into public field k, then the summary is
            // rebuilt from the option's text so it reflects that price.
            Field priceField = option.getClass().getField("k");
            priceField.setAccessible(true);
            priceField.set(option, number(fasten, "price", 10_000_000));
            remember(option, IncomingComparisonRepair.describe(option, base));
        } catch (Exception error) {
            // A failure part-way may leave the price already written but the summary not updated.
            Log.w("PrideFasten", "Response enrichment: " + error.getClass().getSimpleName());
        }
        return result;
    }

    public static String summary(Object option) {
        // Null for options never described, or described before the map was cleared at 256
        // entries.
        return descriptions.get(option);
    }
}
