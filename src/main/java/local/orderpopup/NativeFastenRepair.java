/*
 * Takes a route price estimate embedded in an order JSON and, only if it matches the displayed
 * order exactly, writes it into the view model and rebuilds the comparison text. price checks the
 * source, schema, request id, currency, tariff mapping, address list and a sane range, and returns
 * null on any mismatch; enrich reads the display fields by reflection, drops the old calculation
 * lines, sets field k and passes the result through IncomingComparisonRepair.describe and
 * GoResponseRepair.remember. Any exception ends enrich with a warning log.
 */
package local.orderpopup;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Uses Fasten prices from the native route quote carried in order snapshots. */
public final class NativeFastenRepair {
    private static Object field(Object owner, String name) throws Exception {
        return owner.getClass().getField(name).get(owner);
    }

    /**
     * Missing required keys make the getters throw instead of returning null; enrich catches that.
     */
    public static Double price(
            JSONObject order,
            String orderId,
            String provider,
            String code,
            List addresses
    ) throws Exception {
        JSONObject estimate = order.optJSONObject("fasten_estimate");
        if (estimate == null || !estimate.optBoolean("available") ||
                !"fasten_native_route_quote".equals(estimate.optString("source"))) {
            return null;
        }
        if (estimate.getInt("schema_version") != 1 ||
                !orderId.equals(order.getString("request_id")) ||
                !orderId.equals(estimate.getString("request_id")) ||
                !"RUB".equals(estimate.getString("currency"))) {
            return null;
        }

        // && binds tighter than ||, so the economy code maps on its own, or the provider's own
        // code maps when that provider is selected; for example business must match the select
        // code, and unknown codes map to an empty string and are rejected.
        String expectedCode = "econom".equals(code) ||
                "fasten".equals(provider) && "fasten".equals(code) ? "fastenx"
                : "business".equals(code) ? "fastenselect"
                : "comfortplus".equals(code) ? "fastenselectplus"
                : "vip".equals(code) ? "fastenblack"
                : "child_tariff".equals(code) ? "fastenkids"
                : "combo".equals(code) ? "fastenpool" : "";
        JSONObject selection = order.getJSONObject("selection");
        if (!provider.equals(selection.getString("provider")) ||
                !code.equals(selection.getString("code")) ||
                expectedCode.isEmpty() || !expectedCode.equals(estimate.getString("code"))) {
            return null;
        }

        JSONArray routeAddresses = order.getJSONArray("addresses");
        // The addresses must match in count, order and exact text; for example a reordered stop
        // list returns null.
        if (routeAddresses.length() != addresses.size()) return null;
        for (int index = 0; index < routeAddresses.length(); index++) {
            if (!routeAddresses.getString(index).equals(addresses.get(index))) return null;
        }
        Object value = estimate.get("price");
        if (!(value instanceof Number)) return null;
        double price = ((Number) value).doubleValue();
        // For example 450.0 is returned, while 0, negative values, NaN, infinity or 12,000,000
        // give null.
        return Double.isNaN(price) || Double.isInfinite(price) ||
                price <= 0 || price > 10_000_000 ? null : price;
    }

    public static void enrich(String json, Object display, Object model) {
        try {
            JSONObject order = new JSONObject(json);
            Object selection = field(display, "selection");
            Double price = price(
                    order,
                    (String) field(display, "id"),
                    (String) field(selection, "provider"),
                    (String) field(selection, "code"),
                    (List) field(display, "addresses")
            );
            if (price == null) return;

            Object fresh = field(model, "a");
            String original = (String) fresh.getClass().getMethod("a").invoke(fresh);
            StringBuilder without = new StringBuilder();
            // Leading symbols such as emoji are stripped only for the prefix test, and the rows
            // that are kept retain their original form.
            for (String row : original.split("\n")) {
                String clean = row.trim().replaceAll("^[^\\p{L}\\p{N}]+", "");
                if (clean.startsWith("Наш расчёт Яндекс:") ||
                        clean.startsWith("Наш расчёт Fasten:")) continue;
                if (without.length() > 0) without.append("\n");
                without.append(row);
            }

            // The price is set on field k before describe runs, so the rebuilt text is based on
            // the new price.
            Field estimate = fresh.getClass().getField("k");
            estimate.setAccessible(true);
            estimate.set(fresh, price);
            Class<?> repair = Class.forName("local.orderpopup.IncomingComparisonRepair");
            String source = (String) repair.getMethod("describe", Object.class, String.class)
                    .invoke(null, fresh, without.toString());
            Method remember = Class.forName("local.orderpopup.GoResponseRepair")
                    .getDeclaredMethod("remember", Object.class, String.class);
            remember.setAccessible(true);
            remember.invoke(null, fresh, source);
        } catch (Exception ignored) {
            Log.w("PrideNativeFasten", "native price validation failed");
        }
    }
}
