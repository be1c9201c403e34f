package local.orderpopup;

import android.view.View;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

public final class RubleSurgeDisplay {
    /**
     * Insertion-ordered and capped at 80 routes. Re-putting a key keeps its first position, so
     * eviction goes by first insertion.
     */
    private static final Map<String, String> lastDestination = new LinkedHashMap<>();

    /**
     * A null or empty candidate only reads. An unknown key gives "".
     */
    public static synchronized String retain(String key, String candidate) {
        if (candidate != null && !candidate.isEmpty()) {
            if (lastDestination.size() >= 80 && !lastDestination.containsKey(key)) {
                lastDestination.remove(lastDestination.keySet().iterator().next());
            }
            lastDestination.put(key, candidate);
        }
        String value = lastDestination.get(key);
        return value == null ? "" : value;
    }

    public static void bindDestination(TextView view, String addressA, String addressB) {
        String key = addressA + "|" + addressB;
        // The tag holds the route key, so retainDestination later stores fresh text under the same
        // route.
        view.setTag(key);
        String retained = retain(key, "");
        view.setText(retained);
        view.setVisibility(retained.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public static String retainDestination(TextView view, String fresh) {
        Object key = view.getTag();
        // A view without a string tag gets the fresh text back uncached.
        return key instanceof String ? retain((String) key, fresh) : fresh;
    }

    public static void restoreDestination(TextView view) {
        String value = retainDestination(view, "");
        view.setText(value);
        view.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public static String amount(Object value) {
        if (!(value instanceof Number)) return "—";
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number < 0) return "—";
        return "+" + BigDecimal.valueOf(number).stripTrailingZeros().toPlainString() + " ₽";
    }

    public static String iconAmount(Object value) {
        String text = amount(value);
        // Drops the leading "+" and the trailing " ₽", so "+1.5 ₽" becomes "1.5". A missing amount
        // shows "0".
        return text.equals("—") ? "0" : text.substring(1, text.length() - 2).trim();
    }

    public static JSONObject values(JSONObject surge) {
        return surge == null || !"RUB".equals(surge.optString("currency"))
                ? null : surge.optJSONObject("ruble_tariffs");
    }

    public static String compact(CharSequence text) {
        StringBuilder compact = new StringBuilder();
        for (String line : text.toString().split("\n")) {
            int start = line.lastIndexOf(" +");
            // A line ending in a dash has no "+" amount, so the label is cut before the dash.
            if (start < 0 && line.endsWith(" —")) start = line.length() - 2;
            if (start >= 0) line = StickySurgeValues.label(line.substring(0, start)) + line.substring(start);
            if (compact.length() > 0) compact.append('\n');
            compact.append(line);
        }
        return compact.toString();
    }

    public static String destination(JSONObject surge, Set<String> allowedTariffs, long nowMs) {
        if (surge == null || allowedTariffs == null || !surge.optBoolean("available", false)) {
            return "";
        }
        JSONObject tariffs = values(surge);
        if (tariffs == null) return "";
        long timestamp;
        try {
            SimpleDateFormat parser = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss",
                    Locale.ROOT
            );
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            // "at" is read as UTC with no zone suffix.
            timestamp = parser.parse(surge.optString("at")).getTime();
        } catch (Exception ignored) {
            return "";
        }
        long ageMs = nowMs - timestamp;
        // Accepts data up to 90 s old and up to 10 s ahead.
        if (ageMs < -10_000L || ageMs > 90_000L) return "";

        List<String> requested = new ArrayList<>(allowedTariffs);
        // Sorted so the output lines keep a stable order.
        Collections.sort(requested);
        StringBuilder output = new StringBuilder();
        for (String tariff : requested) {
            String apiName = "";
            try {
                Class<?> matcher = app.orders.RouteSelection.class;
                Object result = matcher.getMethod("forTariff", String.class).invoke(null, tariff);
                apiName = (String) result.getClass().getField("code").get(result);
            } catch (Exception ignored) {}
            Object value = tariffs.opt(apiName);
            String amount = amount(value);
            // Tariffs without a usable amount are skipped. The header is added only before the
            // first line, so no amounts give "".
            if ("—".equals(amount)) continue;
            if (output.length() == 0) output.append("Кэф в точке Б");
            output.append('\n')
                  .append("Вместе".equals(tariff) ? "Попутчик" : tariff)
                  .append(" · ")
                  .append(amount);
        }
        return output.toString();
    }
}
