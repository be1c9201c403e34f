package app.registry;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.orders.EventLog;
import app.relay.RelayKt;
import helpers.ActivityHelper;
import app.orders.OrderAction;
import local.orderpopup.CurrentOrderPanelRepair;
import local.orderpopup.DriverOrdersRepair;
import local.orderpopup.IncomingComparisonRepair;
import local.orderpopup.ServicePriceRepair;

import org.json.JSONException;
import org.json.JSONObject;

/** Helpers shared by the order screens and the relay replies. */
public final class OrderRegistry {
    private OrderRegistry() {
    }

    /** A finite number under key; anything else is refused, as the quote checks do. */
    public static double readNumber(JSONObject object, String key) throws JSONException {
        return ActivityHelper.numberOf(object, key);
    }

    /**
     * Registers the driver with this phone at the relay. Once the relay accepts the driver, its
     * device token, name and phone are stored in relay_settings_v12; a refusal is shown and stored
     * nothing. Runs on the calling (background) thread.
     */
    public static boolean register(Context context, String phone) {
        String message;
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(RelayKt.applySmsRelayUrl(context) + "/api/drivers/register").openConnection();
            try {
                http.setConnectTimeout(7000);
                http.setReadTimeout(10000);
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(new JSONObject().put("phone", phone).toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = http.getResponseCode();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream()) {
                    byte[] buffer = new byte[2048];
                    for (int n; in != null && (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                }
                JSONObject reply = body.size() == 0 ? new JSONObject() : new JSONObject(body.toString("UTF-8"));
                String token = reply.optString("device_token");
                if (code == 200 && !token.isEmpty()) {
                    context.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).edit()
                            .putString("device_token", token).putString("driver_name", reply.optString("driver_name"))
                            .putString("phone", reply.optString("phone", phone)).putLong("seq", 0L).commit();
                    EventLog.logger.record(context, "auth_registered", "Водитель зарегистрирован: " + reply.optString("driver_name"));
                    return true;
                }
                message = reply.optString("message", "Сервер отклонил регистрацию: HTTP " + code);
            } finally {
                http.disconnect();
            }
        } catch (Exception error) {
            message = "Не удалось связаться с сервером: " + error.getClass().getSimpleName();
        }
        EventLog.logger.record(context, "auth_register_failed", message);
        final String shown = message;
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, shown, Toast.LENGTH_LONG).show());
        return false;
    }

    /**
     * The rows that an order card shows at this stage: the summary's lines as the comparison
     * repair arranges them, with the service that the tariff names and without the order type or
     * blank lines; a ride under way opens with "Клиент в машине".
     */
    public static List<String> buildRows(String stage, String summary, boolean hasDestination) {
        List<String> lines = Arrays.asList(summary.split("\n"));
        List<String> rows = IncomingComparisonRepair.popup(lines, stage, summary, hasDestination);
        List<String> shown = new ArrayList<>();
        if ("transporting".equals(stage)) shown.add("Клиент в машине");
        for (String row : DriverOrdersRepair.popupRows(ServicePriceRepair.popup(rows, stage, summary)))
            if (!row.trim().isEmpty()) shown.add(row);
        return shown;
    }

    /**
     * The action on the current order, if the order allows it now (CurrentOrderPanelRepair's
     * rules), taken by the driver with this key; null otherwise.
     */
    public static OrderAction find(JSONObject current, String action, String orderKey) {
        if (current == null || !CurrentOrderPanelRepair.allowed(current, current.optString("order_id"), action)) return null;
        return new OrderAction(current.optString("order_id"), action, current.optString("status"), orderKey);
    }
}
