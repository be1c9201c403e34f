/*
 * Labels where a displayed price comes from by adding or replacing one source line in a quote
 * description. source accepts an estimate only if it is available and matches the quote's price,
 * schema version, currency and request_id, and then picks a label. annotate and yandexText write
 * the two source lines, each first dropping any earlier line with the same prefix. track builds
 * the annotated description and hands it reflectively to another class's remember method;
 * pointDetails builds the same lines from plain price fields. bind later reads those lines back to
 * decide whether price views in a waiting order's layout keep their amounts.
 */
package local.orderpopup;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public final class FastenSourceLabel {
    private static final String PREFIX = "Источник Fasten: ";
    private static final String TAG = "pride_fasten_source_368";

    public static String source(JSONObject order, Object quotePrice) {
        try {
            JSONObject estimate = order.optJSONObject("fasten_estimate");
            if (estimate == null || !Boolean.TRUE.equals(estimate.opt("available"))) return "";
            if (!(quotePrice instanceof Number) || !(estimate.opt("price") instanceof Number)) return "";
            double current = ((Number)quotePrice).doubleValue();
            double expected = ((Number)estimate.opt("price")).doubleValue();
            // The quote price must be a finite amount above zero and at most 10,000,000, and must
            // equal the estimate price within 0.0001: 450 against 450.00005 passes, while 450
            // against 451 gets no label.
            if (Double.isNaN(current) || Double.isInfinite(current) || current <= 0 || current > 10_000_000
                || Math.abs(current - expected) > 0.0001
                || Double.isNaN(expected) || Double.isInfinite(expected)) return "";
            if (estimate.optInt("schema_version") != 1
                || !"RUB".equals(estimate.optString("currency"))
                || order.optString("request_id").isEmpty()
                || !order.optString("request_id").equals(estimate.optString("request_id"))) {
                return "";
            }
            String source = estimate.optString("source");
            // A native route quote counts only when fallback is false; a fallback native quote
            // falls through and gets no label.
            if ("fasten_native_route_quote".equals(source) && !estimate.optBoolean("fallback")) {
                return "От Fasten";
            }
            if ("fasten_published_tariff_model".equals(source)) return "По тарифам";
        } catch (Exception ignored) {}
        return "";
    }

    public static String annotate(String description, String label) {
        StringBuilder out = new StringBuilder();
        for (String line : (description == null ? "" : description).split("\n", -1)) {
            // Old source lines are dropped before the new label is added, so repeated calls leave
            // exactly one, and an empty label just removes it.
            if (line.startsWith(PREFIX)) continue;
            if (out.length() > 0) out.append('\n');
            out.append(line);
        }
        if (!label.isEmpty()) {
            if (out.length() > 0) out.append('\n');
            out.append(PREFIX).append(label);
        }
        return out.toString();
    }

    public static String label(String description) {
        String result = "";
        for (String line : (description == null ? "" : description).split("\n")) {
            if (!line.startsWith(PREFIX)) continue;
            String value = line.substring(PREFIX.length());
            // The older label is mapped to По тарифам. Any other value, two different labels or no
            // source line at all yields Источник не указан.
            if (value.equals("Резервный расчёт")) {
                value = "По тарифам";
            }
            if (!value.equals("От Fasten") && !value.equals("По тарифам")) {
                return "Источник не указан";
            }
            if (!result.isEmpty() && !result.equals(value)) return "Источник не указан";
            result = value;
        }
        return result.isEmpty() ? "Источник не указан" : result;
    }

    public static void track(String body, Object comparableQuote) {
        try {
            Field field = comparableQuote.getClass().getDeclaredField("a");
            field.setAccessible(true);
            Object quote = field.get(comparableQuote);
            Object quotePrice = quote.getClass().getField("k").get(quote);
            String description = String.valueOf(quote.getClass().getMethod("a").invoke(quote));
            JSONObject order = new JSONObject(body);
            description = annotate(description, source(order, quotePrice));
            Object yandexPrice = quote.getClass().getField("a").get(quote);
            Object finalPrice = order.opt("price");
            // The tariff line is added only when the order's price is available, comes from
            // published_tariff_map_route and equals the quote's field a within 0.0001.
            boolean orderMatches = order.optBoolean("available")
                && "published_tariff_map_route".equals(order.optString("quote_source"))
                && yandexPrice instanceof Number && finalPrice instanceof Number
                && Math.abs(((Number)yandexPrice).doubleValue()
                    - ((Number)finalPrice).doubleValue()) < 0.0001;
            description = yandexText(description, orderMatches);
            Class<?> repair = Class.forName("local.orderpopup.GoResponseRepair");
            Method remember = repair.getDeclaredMethod("remember", Object.class, String.class);
            remember.setAccessible(true);
            remember.invoke(null, quote, description);
        } catch (Exception ignored) {}
    }

    private static TextView priceView(ViewGroup parent, String label) {
        // Matches a ViewGroup whose first child is a TextView with exactly the label text and
        // whose second child is a TextView, returning that second child; nested groups are
        // searched depth first and the first match wins.
        if (parent.getChildCount() >= 2 && parent.getChildAt(0) instanceof TextView
            && parent.getChildAt(1) instanceof TextView
            && label.contentEquals(((TextView)parent.getChildAt(0)).getText())) {
            return (TextView)parent.getChildAt(1);
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ViewGroup) {
                TextView value = priceView((ViewGroup)parent.getChildAt(i), label);
                if (value != null) return value;
            }
        }
        return null;
    }

    public static boolean arrival(JSONObject order) {
        return order != null && order.optBoolean("active")
            && "waiting".equals(order.optString("status"));
    }

    private static final String YANDEX_PREFIX = "Источник Яндекс: ";

    public static String yandexText(String description, boolean available) {
        StringBuilder out = new StringBuilder();
        for (String line : description.split("\n", -1)) {
            if (line.startsWith(YANDEX_PREFIX)) continue;
            if (out.length() > 0) out.append('\n');
            out.append(line);
        }
        if (available) out.append("\n").append(YANDEX_PREFIX).append("По тарифам");
        return out.toString();
    }

    public static String pointDetails(JSONObject order, String description) {
        double fasten = order.optDouble("fasten_price", Double.NaN);
        double yandex = order.optDouble("yandex_price", Double.NaN);
        // Each source needs a finite price above zero and the published_tariff_minimum source; a
        // missing price reads as NaN and fails the > 0 test.
        boolean yandexAvailable = yandex > 0 && !Double.isInfinite(yandex)
            && "published_tariff_minimum".equals(order.optString("yandex_source"));
        if (fasten > 0 && !Double.isInfinite(fasten)
            && "published_tariff_minimum".equals(order.optString("fasten_source"))) {
            description = annotate(description, "По тарифам");
        }
        return yandexText(description, yandexAvailable);
    }

    public static void bind(LinearLayout details, String description, JSONObject order) {
        if (details == null) return;
        // Views tagged with TAG are removed on every bind, even for orders that then return early
        // as not waiting.
        for (int i = details.getChildCount() - 1; i >= 0; i--) {
            if (TAG.equals(details.getChildAt(i).getTag())) details.removeViewAt(i);
        }
        if (!arrival(order)) return;
        TextView fasten = priceView(details, "Fasten");
        TextView yandex = priceView(details, "Яндекс");
        // Prices without a tariff source are shown as still being calculated.
        if (fasten != null && !label(description).equals("По тарифам")
            && fasten.getText().toString().contains("₽")) {
            fasten.setText("Рассчитываем…");
        }
        // A text is replaced only when it contains ₽, so a view already showing the notice is left
        // alone.
        if (yandex != null && !description.contains(YANDEX_PREFIX + "По тарифам")
            && yandex.getText().toString().contains("₽")) {
            yandex.setText("Рассчитываем…");
        }
    }
}
