/*
 * Decides whether an order JSON body should carry the published_tariff mode markers. forOrder
 * compares the incoming order with an accepted order that is active and waiting. The two must
 * share the same order_id, the same normalized pickup and destination, and the same normalized
 * stops. On a match both mode keys are set to published_tariff; otherwise any mode keys already
 * present are stripped. body fetches the accepted order reflectively and passes it to forOrder,
 * while pointBody marks a body unconditionally.
 */
package local.orderpopup;

import android.content.Context;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FastenArrivalMode {
    /**
     * Lowercases, folds ё into е and strips every char that is not a letter or digit, so "Ленина,
     * 5" and "ленина 5" both become "ленина5"; null yields the empty string.
     */
    public static String norm(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT)
            .replace('ё', 'е')
            .replaceAll("[^\\p{L}\\p{N}]", "");
    }

    private static boolean stops(JSONObject a, JSONObject b) {
        JSONArray x = a.optJSONArray("stops");
        JSONArray y = b.optJSONArray("stops");
        int xc = x == null ? 0 : x.length();
        int yc = y == null ? 0 : y.length();
        if (xc != yc) return false;
        // Stops are compared pairwise by position after norm, so the same stops in another order
        // don't match; a missing array counts as zero stops.
        for (int i = 0; i < xc; i++) if (!norm(x.optString(i)).equals(norm(y.optString(i)))) return false;
        return true;
    }

    public static String forOrder(String body, JSONObject accepted) {
        // Null bodies and bodies over 256 KiB are returned untouched, without parsing.
        if (body == null || body.length() > 256*1024) return body;
        try {
            JSONObject order = new JSONObject(body);
            boolean had = order.has("fasten_mode") || order.has("yandex_mode");
            order.remove("fasten_mode");
            order.remove("yandex_mode");
            boolean same = accepted != null
                && accepted.optBoolean("active")
                && "waiting".equals(accepted.optString("status"))
                && !order.optString("order_id").isEmpty()
                && order.optString("order_id").equals(accepted.optString("order_id"))
                && !norm(order.optString("address_from")).isEmpty()
                && norm(order.optString("address_from")).equals(norm(accepted.optString("address_from")))
                && !norm(order.optString("address_to")).isEmpty()
                && norm(order.optString("address_to")).equals(norm(accepted.optString("address_to")))
                && stops(order, accepted);
            if (same) {
                order.put("fasten_mode", "published_tariff");
                order.put("yandex_mode", "published_tariff");
            }
            // The original string is returned when nothing changed, so a body without mode keys
            // keeps its exact formatting.
            return same || had ? order.toString() : body;
        } catch (Exception ignored) {
            return body;
        }
    }

    public static void pointBody(JSONObject body) {
        try {
            body.put("yandex_mode", "published_tariff");
            body.put("fasten_mode", "published_tariff");
        } catch (Exception ignored) {}
    }

    public static String body(String current, android.content.Context context) {
        try {
            // A missing class or method, a failed call or a result that is not a JSONObject ends
            // in the catch and leaves the body unchanged.
            Class<?> repair = Class.forName("local.orderpopup.OrderPickerRepair");
            Object order = repair.getMethod("currentJson", android.content.Context.class)
                .invoke(null, context);
            return forOrder(current, (JSONObject)order);
        } catch (Exception ignored) {
            return current;
        }
    }
}
