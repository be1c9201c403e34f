/*
 * Decides whether an order layout should be hidden. It hides when the destination is a placeholder
 * during the incoming or driving stages, or when a shared-ride tariff is in any status except
 * waiting. An offer can arrive as a JSONObject (blocked) or as any object with public String
 * fields such as stage, destination, category, tariff and summary (suppress). apply hides only
 * layouts that are currently visible and records them, so it restores only the layouts it hid
 * itself.
 */
package local.orderpopup;

import android.view.View;
import android.widget.LinearLayout;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class NoDestinationWindow {
    /**
     * Presence of a key marks a layout this class set to GONE. Weak keys let discarded views be
     * collected without explicit cleanup.
     */
    private static final Map<View, Boolean> hidden =
            new WeakHashMap<View, Boolean>();

    private static boolean missing(String value) {
        // Null, blank, the text "null", a dash and several Russian placeholder phrases all count
        // as no destination. They are compared after trimming and lowercasing.
        if (value == null) return true;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() || normalized.equals("null")
                || normalized.equals("—") || normalized.equals("-")
                || normalized.equals("не указан")
                || normalized.equals("не указано")
                || normalized.equals("уточняется")
                || normalized.equals("адрес скрыт")
                || normalized.equals("скрыт")
                || normalized.equals("не задан")
                || normalized.equals("не задано");
    }

    public static boolean blocked(JSONObject offer) {
        // The category key falls back to tariff only when category is absent. A null offer is
        // never blocked.
        return offer != null && blocked(offer.optString("status"),
                offer.optString("address_to"),
                offer.optString("category", offer.optString("tariff")));
    }

    /** Совместные поездки: машинные коды и локализованные названия тарифа. */
    private static boolean pool(String category) {
        if (category == null) return false;
        // Normalising makes "Fasten   Pool" match "fasten pool" and treats "ё" as "е". The final
        // substring check matches any label containing the shared-ride word.
        String normalized = category.trim().toLowerCase(Locale.ROOT)
                .replace('ё', 'е')
                .replaceAll("\\s+", " ");
        return normalized.equals("combo") || normalized.equals("pool")
                || normalized.equals("fastenpool")
                || normalized.equals("poputchik")
                || normalized.equals("вместе")
                || normalized.equals("яндекс вместе")
                || normalized.equals("fasten pool")
                || normalized.contains("попутчик");
    }

    private static boolean blocked(String status, String addressTo,
                                   String tariff) {
        // For shared tariffs the destination is ignored. An empty or unknown status blocks too.
        if (pool(tariff)) {
            // Для совместных поездок окно остаётся только в статусе ожидания.
            return !"waiting".equals(status);
        }
        // Example: status "driving" with address "—" blocks, and status "waiting" with an empty
        // address does not.
        return ("incoming".equals(status) || "driving".equals(status))
                && missing(addressTo);
    }

    private static String field(Object value, String name) {
        try {
            // Only public fields are found. A missing field, a null value or a non-String value
            // yields "", which callers treat as absent.
            Object result = value.getClass().getField(name).get(value);
            return result instanceof String ? (String) result : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String tariff(Object popup) {
        String value = field(popup, "category");
        if (!value.isEmpty()) return value;
        value = field(popup, "tariff");
        if (!value.isEmpty()) return value;
        // Used only when neither field is set. The first summary line starting with "тариф:" or
        // "tariff:", in any case, supplies the text after its first colon, so "Тариф: Комфорт"
        // gives "Комфорт".
        String[] lines = field(popup, "summary").split("\\n");
        for (String line : lines) {
            String text = line.trim();
            String lower = text.toLowerCase(Locale.ROOT);
            if (lower.startsWith("тариф:") || lower.startsWith("tariff:"))
                return text.substring(text.indexOf(':') + 1).trim();
        }
        return "";
    }

    public static boolean suppress(Object popup) {
        if (popup == null) return false;
        return blocked(field(popup, "stage"), field(popup, "destination"), tariff(popup));
    }

    public static void apply(LinearLayout layout, JSONObject offer) {
        if (layout == null) return;
        if (blocked(offer)) {
            if (layout.getVisibility() == View.VISIBLE) {
                hidden.put(layout, Boolean.TRUE);
                layout.setVisibility(View.GONE);
            }
        } else if (hidden.remove(layout) != null) {
            layout.setVisibility(View.VISIBLE);
        }
    }
}
