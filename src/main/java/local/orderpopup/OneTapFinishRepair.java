/*
 * Completes an order with one tap by POSTing a complete action to a server, authenticated with the
 * device token from shared preferences. The server base URL comes reflectively from
 * app.relay.RelayKt.applySmsRelayUrl. finish validates its input, rejects a duplicate tap for the
 * same token and order, and runs the request on a background thread. On success it reports to
 * OrderPickerRepair.finished, and it shows every outcome as a toast posted to the main looper.
 */
package local.orderpopup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Завершение заказа одним нажатием через серверный запрос. */
public final class OneTapFinishRepair {
    /**
     * Holds token-plus-order keys for finishes in flight. It is synchronized because entries are
     * added on the caller's thread and removed on the worker thread.
     */
    private static final Set<String> active =
            Collections.synchronizedSet(new HashSet<String>());

    public static int readTimeoutMillis() {
        // 220000 ms is 220 seconds, far longer than the 10-second connect timeout.
        return 220000;
    }

    private static String token(Context context) {
        // Returns "" when no token is stored, which finish treats as not logged in.
        return context.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE)
                .getString("device_token", "");
    }

    private static String base(Context context) throws Exception {
        // Failures propagate to the worker, whose catch turns them into the toast message.
        return (String) Class.forName("app.relay.RelayKt")
                .getMethod("applySmsRelayUrl", Context.class).invoke(null, context);
    }

    private static void toast(final Context context, final String message) {
        // Posting to the main looper lets the worker thread show toasts.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { Toast.makeText(context, message, Toast.LENGTH_LONG).show(); }
        });
    }

    private static JSONObject request(Context context, String token, String id)
            throws Exception {
        URL url = new URL(base(context) + "/api/orders/action");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(readTimeoutMillis());
            connection.setDoOutput(true);
            // The body is {"order_id":id,"action":"complete"} in UTF-8. Fixed-length streaming
            // needs this exact byte count.
            byte[] body = new JSONObject().put("order_id", id)
                    .put("action", "complete").toString().getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream output = connection.getOutputStream();
            output.write(body);
            output.close();
            int code = connection.getResponseCode();
            // The error stream may be null. Then the buffer stays empty and parsing "" as JSON
            // throws, which surfaces as the failure message.
            InputStream input = code >= 200 && code < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[2048];
            if (input != null) {
                int count;
                while ((count = input.read(bytes)) != -1) {
                    // The size is checked before writing, so exactly 65536 bytes is accepted and
                    // one more byte throws.
                    if (buffer.size() + count > 65536)
                        throw new IOException("Слишком большой ответ сервера");
                    buffer.write(bytes, 0, count);
                }
                input.close();
            }
            JSONObject data = new JSONObject(new String(buffer.toByteArray(), "UTF-8"));
            // Success needs both a 2xx code and "ok": true. The error text comes from message,
            // then detail, then a default.
            if (code < 200 || code >= 300 || !data.optBoolean("ok"))
                throw new IOException(data.optString("message",
                        data.optString("detail", "Не удалось завершить заказ")));
            return data;
        } finally {
            connection.disconnect();
        }
    }

    public static void finish(final Context context, final String orderId) {
        // Null or blank input returns silently, without a toast.
        if (context == null || orderId == null || orderId.trim().isEmpty()) return;
        final String token = token(context);
        if (token.isEmpty()) {
            toast(context, "Сначала войдите как водитель");
            return;
        }
        final String key = token + "\n" + orderId;
        // A second tap for the same driver and order while one is pending only shows a toast.
        if (!active.add(key)) {
            toast(context, "Завершение уже выполняется");
            return;
        }
        toast(context, "Завершаем заказ как в боте…");
        new Thread(new Runnable() {
            public void run() {
                String message;
                try {
                    String currentToken = token(context);
                    // The token is re-read on the worker, and the request is skipped if another
                    // token was stored after the tap.
                    if (!token.equals(currentToken))
                        throw new IOException("Водитель изменился. Запрос не отправлен");
                    request(context, token, orderId);
                    // Runs only after the server confirmed success.
                    OrderPickerRepair.finished(context, orderId);
                    message = "Заказ завершён";
                } catch (Exception caught) {
                    message = caught.getMessage();
                    if (message == null || message.isEmpty())
                        message = "Не удалось завершить заказ. "
                                + "Проверьте статус в Яндекс Про";
                } finally {
                    // Removing the key in finally lets a failed finish be retried.
                    active.remove(key);
                }
                toast(context, message);
            }
        }, "pride-one-tap-finish").start();
    }
}
