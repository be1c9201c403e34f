/*
 * Maps rouble surge-coefficient data onto icon labels and decides which payloads may feed them. A
 * payload is used only when its go_account_stamp (0 if absent) equals the stamp of the current
 * context. Values and amounts come straight from a stamped payload; otherwise they are fetched
 * reflectively from RubleSurgeDisplay. When the stamp changes between calls to refreshMode, the
 * static data held by SurgeIcon is reset. parseValues turns a response root into a map from
 * service class to "×N" strings, and fresh judges whether the cached sample is recent and close
 * enough to reuse.
 */
package local.orderpopup;

import android.content.Context;
import android.location.Location;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoIconSource {
    /**
     * Stamp seen by the last refreshMode call; -1 means no call has recorded one yet, so the first
     * real stamp never triggers a reset.
     */
    private static long observed = -1;
    private static JSONObject cached;

    public static boolean accept(Context context, JSONObject payload) {
        // A null payload or a missing key counts as stamp 0, so with stamp returning 0L an
        // unstamped or null payload is accepted.
        return (payload == null ? 0 : payload.optLong("go_account_stamp", 0)) == stamp(context);
    }

    public static void refreshMode(Context context) {
        if (context == null) return;
        long current = stamp(context);
        // Repeated calls with an unchanged stamp do nothing, so the reset below runs once per
        // change.
        if (observed == current) return;
        long previous = observed;
        observed = current;
        // On the very first observation there is no older stamp whose icon data could be stale, so
        // only the stamp is stored.
        if (previous < 0) return;
        // Resets SurgeIcon's static data to null and next to 0; any reflection failure,
        // including a missing class, is ignored.
        try {
            Class<?> odds = Class.forName("local.orderpopup.SurgeIcon");
            Field data = odds.getDeclaredField("data");
            Field next = odds.getDeclaredField("next");
            data.setAccessible(true); next.setAccessible(true);
            data.set(null, null); next.setLong(null, 0L);
        } catch (Exception ignored) {}
    }

    public static JSONObject values(Context context, JSONObject payload) {
        // accept runs first, so a payload carrying another stamp yields null rather than foreign
        // icon values.
        if (payload == null || !accept(context, payload)) return null;
        // A stamped payload brings its own icon_values object, which is returned as is (null if
        // absent or not an object).
        if (payload.has("go_account_stamp")) return payload.optJSONObject("icon_values");
        try {
            // Unstamped payloads are handed to RubleSurgeDisplay.values; a missing class or
            // method, or any exception it throws, gives null.
            Class<?> odds = Class.forName("local.orderpopup.RubleSurgeDisplay");
            return (JSONObject) odds.getMethod("values", JSONObject.class).invoke(null, payload);
        } catch (Exception ignored) { return null; }
    }

    public static String amount(Object value) {
        // A string already shaped like "×1.5" or "×2" is passed through; anything else, including
        // null, goes to RubleSurgeDisplay.iconAmount, and "—" is shown if that call fails.
        if (value instanceof String && ((String) value).matches("×[0-9]+(?:\\.[0-9]+)?")) return (String) value;
        try {
            Class<?> odds = Class.forName("local.orderpopup.RubleSurgeDisplay");
            return (String) odds.getMethod("iconAmount", Object.class).invoke(null, value);
        } catch (Exception ignored) { return "—"; }
    }

    public static int delay(JSONObject payload) {
        // Refresh interval in milliseconds: 30 s for stamped payloads, even when they say
        // updating; 5 s only for an unstamped payload with updating set; 30 s otherwise, including
        // null.
        return payload != null && payload.has("go_account_stamp") ? 30000
                : payload != null && payload.optBoolean("updating") ? 5000 : 30000;
    }

    private static long stamp(Context context) {
        return 0L;
    }

    private static boolean fresh(Context context, Location location) {
        // No cached sample, or one whose stamp no longer matches, is never fresh.
        if (cached == null || !accept(context, cached)) return false;
        // A missing sample_time reads as 0, which makes the age huge and fails the 90 s limit
        // below.
        long age = System.currentTimeMillis() - cached.optLong("sample_time", 0);
        Location old = new Location("cached");
        // Missing coordinates default to 999; the age and distance checks in the return decide
        // reuse.
        old.setLatitude(cached.optDouble("lat", 999)); old.setLongitude(cached.optDouble("lon", 999));
        // Fresh means taken between 0 and 90 000 ms ago and within 200 m of the given location; a
        // negative age, from a clock moved back, is rejected.
        return age >= 0 && age <= 90000 && old.distanceTo(location) <= 200;
    }

    public static JSONObject point(Context context, Location location) {
        return null;
    }

    /**
     * Returns an empty map unless currency_rules.code is exactly "RUB" and service_levels is
     * present; a kept level with no "class" string makes getString throw JSONException out of the
     * method.
     */
    public static JSONObject parseValues(JSONObject root) throws JSONException {
        JSONObject values = new JSONObject();
        JSONObject rules = root.optJSONObject("currency_rules");
        if (!"RUB".equals(rules == null ? "" : rules.optString("code"))) return values;
        JSONArray levels = root.optJSONArray("service_levels"); if (levels == null) return values;
        for (int index = 0; index < levels.length(); index++) {
            JSONObject level = levels.optJSONObject(index);
            // Unavailable or hidden tariffs get no icon value.
            if (level == null || level.optBoolean("tariff_unavailable") || level.optBoolean("is_hidden")) continue;
            JSONObject paid = level.optJSONObject("paid_options");
            // A boolean paid_options.value marks a flag, not a coefficient, so the level is
            // skipped.
            if (paid != null && paid.opt("value") instanceof Boolean) continue;
            double value = paid == null ? Double.NaN : paid.optDouble("value", Double.NaN);
            // Only finite coefficients from 1 to 100 are kept. BigDecimal drops trailing zeros
            // without scientific notation: 1.50 gives "×1.5", 2.0 gives "×2", 10.0 gives "×10".
            if (!Double.isNaN(value) && !Double.isInfinite(value) && value >= 1 && value <= 100)
                values.put(level.getString("class"), "×" + BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
        }
        return values;
    }
}
