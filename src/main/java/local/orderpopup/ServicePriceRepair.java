package local.orderpopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** The order's own fare as text, and the price service that its tariff names. */
public final class ServicePriceRepair {
    private ServicePriceRepair() {
    }

    /** price_text as sent, else a positive price in rubles, else fallback. */
    public static String priceText(JSONObject order, String fallback) {
        String text = order.optString("price_text").trim();
        if (!text.isEmpty() && !text.equals("null")) return text;
        double price = order.optDouble("price", 0);
        if (Double.isNaN(price) || Double.isInfinite(price) || price <= 0) return fallback;
        return (price == Math.rint(price) ? String.valueOf((long) price)
                : String.format(Locale.US, "%.2f", price).replace('.', ',')) + " ₽";
    }

    /** "Fasten" or "Везёт" when the tariff belongs to that service, else "". */
    public static String explicitService(String category) {
        String value = category == null ? "" : category.trim().toLowerCase(Locale.ROOT).replace('ё', 'е');
        if (value.startsWith("fasten") || value.startsWith("фастэн")) return "Fasten";
        if (value.startsWith("vezet") || value.startsWith("везет")) return "Везёт";
        return "";
    }

    /** The service line of the price status, "" when the tariff names no service. */
    public static String serviceLine(JSONObject order, Object route) {
        String service = explicitService(order.optString("category"));
        return service.isEmpty() ? "" : "\n🔎 Сервис: " + service;
    }

    /**
     * The popup rows with a guessed service ("🔎 Предположительно …") replaced by the service the
     * tariff names; a shared ride (Попутчик, Вместе) is Yandex's own.
     */
    public static List<String> popup(List<String> rows, String status, String notification) {
        String tariff = "";
        for (String line : (notification == null ? "" : notification).split("\n"))
            if (line.trim().startsWith("Тариф:")) tariff = line.trim().substring(6).trim();
        String service = explicitService(tariff);
        if (service.isEmpty() && TariffAliasRepair.canonical(tariff).equals("Вместе")) service = "Яндекс";
        if (service.isEmpty()) return rows;
        ArrayList<String> result = new ArrayList<>();
        for (String row : rows) if (!row.trim().startsWith("🔎")) result.add(row);
        result.add("🔎 Сервис: " + service);
        return result;
    }
}
