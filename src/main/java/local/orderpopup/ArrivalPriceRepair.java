package local.orderpopup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.relay.RelayKt;

import org.json.JSONObject;

/** The price of an order that is waiting at the pickup: its tariff name, its first text, its refresh. */
public final class ArrivalPriceRepair {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private ArrivalPriceRepair() {
    }

    /** The tariff's name for a server category code; an unknown code stays as it is. */
    public static String fleetTariff(String category) {
        switch (category == null ? "" : category.trim()) {
            case "econom": return "Эконом";
            case "business": return "Комфорт";
            case "comfortplus": case "comfort_plus": return "Комфорт+";
            case "vip": return "Бизнес";
            case "combo": return "Вместе";
            case "child_tariff": return "Детский";
            case "minivan": return "Минивэн";
            default: return category == null ? "" : category;
        }
    }

    /** The card before any quote: the base text, the order's own price and prices still to come. */
    public static String pendingText(JSONObject order, String base, String actualPrice) {
        return base + "\nЦена Яндекса: " + (actualPrice.isEmpty() ? "уточняется" : actualPrice)
                + "\nНаш расчёт Яндекс: Уточняется\nНаш расчёт Fasten: Уточняется";
    }

    /** Asks the relay for the order's arrival details and applies them as the current order. */
    public static void refresh(final Context context, final JSONObject order) {
        final String token = OrderPickerRepair.token(context);
        final String path = ArrivalRouteRefresh.endpoint(order.optString("order_id"));
        final Handler main = new Handler(Looper.getMainLooper());
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection http = (HttpURLConnection) new URL(RelayKt.applySmsRelayUrl(context) + path).openConnection();
                    http.setRequestProperty("Authorization", "Bearer " + token);
                    http.setConnectTimeout(7000);
                    http.setReadTimeout(10000);
                    final int code = http.getResponseCode();
                    if (code != 200) return;
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = http.getInputStream()) {
                        byte[] buffer = new byte[2048];
                        for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                    } finally {
                        http.disconnect();
                    }
                    final JSONObject fresh = new JSONObject(body.toString("UTF-8"));
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            OrderPickerRepair.current(context, token, code, fresh);
                        }
                    });
                } catch (Exception error) {
                    QuoteFailureRepair.event(context, "arrival_refresh_failed", "Не удалось обновить заказ на месте: " + error.getClass().getSimpleName());
                }
            }
        });
    }
}
