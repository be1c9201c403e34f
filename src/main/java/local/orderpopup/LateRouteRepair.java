package local.orderpopup;

import org.json.JSONArray;
import org.json.JSONObject;

/** Carries the destination address over between snapshots of the same order. */
public final class LateRouteRepair {
    /**
     * Accepts a JSON object with an "address" field or a bare value; non-strings, "null" and "не
     * указана" all count as missing and give "".
     */
    private static String address(Object type) {
        Object value = type instanceof JSONObject
                ? ((JSONObject) type).opt("address")
                : type;
        if (!(value instanceof String)) return "";
        String text = ((String) value).trim();
        return "null".equalsIgnoreCase(text) ||
                "не указана".equalsIgnoreCase(text) ? "" : text;
    }

    /** Repairs only the destination of the same order; coordinates stay untouched. */
    public static JSONObject fresh(JSONObject cached, JSONObject current) {
        // Only a non-empty order_id equal in both snapshots qualifies; otherwise current is
        // returned unchanged.
        String id = cached.optString("order_id", "");
        if (id.isEmpty() || !id.equals(current.optString("order_id", ""))) {
            return current;
        }
        String to = address(cached.opt("address_to"));
        JSONArray points = cached.optJSONArray("route_points");
        // Without a destination, the last route point's address is used.
        if (to.isEmpty() && points != null && points.length() > 0) {
            to = address(points.opt(points.length() - 1));
        }
        // Only a missing destination is filled; a destination the current snapshot has stays.
        if (!to.isEmpty() && address(current.opt("address_to")).isEmpty()) {
            // current is changed in place and also returned.
            try { current.put("address_to", to); }
            catch (Exception ignored) { }
        }
        return current;
    }

    /** Appends the order status as the phase to the signature. */
    public static String signature(String base, JSONObject order) {
        return base + "|phase=" + order.optString("status", "");
    }
}
