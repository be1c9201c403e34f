/*
 * Rewrites an incoming order payload and keeps process-wide state about the latest active order.
 * accept works on a copy of the input and maps category spellings to display names. When the same
 * owner and order return within two minutes, it fills blank addresses, category and stops from the
 * previous payload. It drops payment-method amenities, then records the owner, id, pickup, status
 * and time used by waiting and suppress. All shared state is read and written under the class
 * lock, and enrich calls accept with the stored device token and wall-clock time, returning the
 * input on failure.
 */
package local.orderpopup;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Normalizes fleet order payloads and remembers the last active order. */
public final class FleetOrderRepair {
    /**
     * Compared against lowercased amenity strings; amenities that are not strings are always kept.
     */
    private static final List<String> CASH = Arrays.asList(
        "creditcard", "cashless", "card", "cash", "payment_card");
    private static String owner = "";
    private static String id = "";
    private static String pickup = "";
    private static String stage = "";
    private static long seen;
    private static JSONObject previous;

    public static synchronized JSONObject accept(String token, JSONObject input, long now)
            throws Exception {
        JSONObject order = new JSONObject(input.toString());
        // Lowercasing and ё folding let both "Везёт" and "VEZET" map to Везёт; categories not
        // listed keep their original text.
        String raw = order.optString("category").toLowerCase(Locale.ROOT)
            .replace('ё', 'е').trim();
        if (Arrays.asList("pool", "combo", "poputchik", "попутчик", "попутчики", "вместе")
                .contains(raw)) {
            order.put("category", "Вместе");
        } else if (raw.equals("vezet") || raw.equals("везет")) {
            order.put("category", "Везёт");
        } else if (raw.equals("vezet_express") || raw.equals("везет экспресс")) {
            order.put("category", "Везёт Экспресс");
        }

        String orderId = order.optString("order_id");
        String status = order.optString("status");
        boolean active = order.optBoolean("active");
        // now >= seen rejects a clock that moved backwards; with seen=10000, now=125000 is within
        // 120 s while now=131000 is not.
        boolean sameOrder = active && !token.isEmpty() && !orderId.isEmpty()
            && token.equals(owner) && orderId.equals(id)
            && now >= seen && now - seen < 120_000;
        if (sameOrder && previous != null) {
            // Blank fields are filled from the previous payload of the same order.
            for (String key : new String[] {"address_from", "address_to", "category"}) {
                if (order.optString(key).trim().isEmpty()
                        && !previous.optString(key).trim().isEmpty()) {
                    order.put(key, previous.get(key));
                }
            }
        }
        // sameOrder needs a non-empty token equal to owner, which only the previous accept sets
        // together with previous, so previous is non-null here.
        if (sameOrder && order.optJSONArray("stops") == null && previous.optJSONArray("stops") != null) {
            order.put("stops", previous.getJSONArray("stops"));
        }
        // Payment-method badges are dropped; all other amenities are kept.
        JSONArray old = order.optJSONArray("amenities");
        JSONArray verified = new JSONArray();
        if (old != null) {
            for (int index = 0; index < old.length(); index++) {
                Object value = old.opt(index);
                if (!(value instanceof String) || !CASH.contains(
                        ((String)value).toLowerCase(Locale.ROOT))) verified.put(value);
            }
        }
        // The array is rewritten only if one was present, so a payload without amenities gets none
        // added.
        if (old != null) order.put("amenities", verified);

        // A payload that is inactive or lacks a token or an id clears the remembered order, but
        // seen is updated either way.
        boolean preserve = active && !token.isEmpty() && !orderId.isEmpty();
        owner = preserve ? token : "";
        id = preserve ? orderId : "";
        pickup = preserve ? order.optString("address_from") : "";
        stage = preserve ? status : "";
        seen = now;
        previous = preserve ? new JSONObject(order.toString()) : null;
        return order;
    }

    public static JSONObject enrich(android.content.Context context, JSONObject input) {
        try {
            SharedPreferences settings = context.getSharedPreferences(
                "relay_settings_v12", Context.MODE_PRIVATE);
            return accept(settings.getString("device_token", ""), input, System.currentTimeMillis());
        } catch (Exception ignored) {
            return input;
        }
    }

    public static synchronized boolean waiting(String token, String pickupAddress, long now) {
        // True only for a remembered waiting order of the same owner with the exact same pickup
        // string, seen within the last 120 s.
        return "waiting".equals(stage) && owner.equals(token) && pickup.equals(pickupAddress)
            && now >= seen && now - seen < 120_000;
    }

    public static synchronized boolean suppress(Object event) {
        try {
            String status = (String)event.getClass().getField("stage").get(event);
            // Once the remembered order is transporting, events reporting driving or waiting are
            // flagged; a missing or non-String stage field returns false.
            return "transporting".equals(stage)
                && ("driving".equals(status) || "waiting".equals(status));
        } catch (Exception ignored) {
            return false;
        }
    }
}
