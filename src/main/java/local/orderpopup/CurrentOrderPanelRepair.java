package local.orderpopup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class CurrentOrderPanelRepair {
    /**
     * Weak keys let a finished Activity and its State be collected. Each Activity instance gets
     * exactly one State.
     */
    private static final Map<Activity, State> states = new WeakHashMap<Activity, State>();
    /**
     * Only bind creates this handler. The action threads post through it, so bind must have run
     * before any action starts.
     */
    static Handler mainHandler;

    /**
     * owner is the token the cached card belongs to. acting blocks a second action while one is in
     * flight. busy is cleared by RefreshTask.
     */
    static class State {
        String owner = "";
        JSONObject card;
        long at;
        boolean busy;
        boolean acting;

        private State() {
        }
    }

    /**
     * Returns an empty string when no token is saved. Callers compare this value to State.owner to
     * detect a driver switch.
     */
    static String owner(Activity activity) {
        return activity.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getString("device_token", "");
    }

    /**
     * The id is looked up by name at runtime. An unknown name or a missing view gives null, so
     * every caller checks for null.
     */
    static View view(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /**
     * The result is used as the URL prefix for every endpoint in request.
     */
    private static String base(Activity activity) throws Exception {
        return (String) Class.forName("app.relay.RelayKt").getMethod("applySmsRelayUrl", Context.class).invoke(null, activity);
    }

    /**
     * Non-2xx replies throw IOException carrying "message", else "detail", else the fixed text. An
     * empty or non-JSON body makes the JSONObject constructor throw JSONException instead.
     */
    static JSONObject request(Activity activity, String token, String endpoint, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base(activity) + endpoint).openConnection();
        try {
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setConnectTimeout(10_000);
            // GET reads time out after 20 s. POST reads wait up to 220 s.
            connection.setReadTimeout(body == null ? 20_000 : 220_000);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                byte[] payload = body.toString().getBytes("UTF-8");
                // The exact byte length is sent up front, so the body is streamed rather than
                // buffered by the connection.
                connection.setFixedLengthStreamingMode(payload.length);
                OutputStream output = connection.getOutputStream();
                output.write(payload);
                output.close();
            }
            int code = connection.getResponseCode();
            // getErrorStream may return null. The buffer then stays empty and parsing fails below.
            InputStream input = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[2048];
            if (input != null) {
                int length;
                while ((length = input.read(data)) != -1) {
                    // The size is checked before writing, so the buffer never exceeds 65,536
                    // bytes. A larger body throws IOException with no message.
                    if (buffer.size() + length > 65_536) throw new IOException();
                    buffer.write(data, 0, length);
                }
                input.close();
            }
            JSONObject response = new JSONObject(new String(buffer.toByteArray(), "UTF-8"));
            if (code < 200 || code >= 300) {
                throw new IOException(response.optString("message", response.optString("detail", "Сервер недоступен. Повторите проверку статуса")));
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    public static void bind(Activity activity) {
        // Every failure is swallowed, so a bad bind leaves the panel as it was.
        try {
            if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
            // The existing State is reused, so an in-flight acting flag survives a rebind.
            final State state = states.containsKey(activity) ? states.get(activity) : new State();
            states.put(activity, state);
            String token = owner(activity);
            // When the driver changes, the previous driver's card and acting flag are dropped
            // before anything is shown.
            if (!token.equals(state.owner)) {
                state.owner = token;
                state.card = null;
                state.at = 0L;
                state.acting = false;
                hide(activity);
            }
            JSONObject current = OrderPickerRepair.currentJson(activity);
            state.card = current;
            display(activity, current);
            OrderPickerRepair.bindMain(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only one forward step exists per status, and only when the server's matching can_* flag is
     * true. An empty string means no finish button.
     */
    public static String action(JSONObject current) {
        if (!current.optBoolean("active") || current.optString("order_id").isEmpty()) return "";
        String status = current.optString("status");
        if ("driving".equals(status) && current.optBoolean("can_waiting")) return "waiting";
        if ("waiting".equals(status) && current.optBoolean("can_transporting")) return "transporting";
        if ("transporting".equals(status) && current.optBoolean("can_complete")) return "complete";
        return "";
    }

    /**
     * The id must match the active order. Cancel is allowed only while driving, waiting or
     * transporting. Any other action must equal the single next step, and an empty string is
     * always rejected.
     */
    public static boolean allowed(JSONObject current, String id, String requested) {
        if (current == null || !current.optBoolean("active") || !id.equals(current.optString("order_id"))) return false;
        if ("cancel".equals(requested)) {
            return current.optBoolean("can_cancel")
                && Arrays.asList("driving", "waiting", "transporting").contains(current.optString("status"));
        }
        return requested.equals(action(current)) && !requested.isEmpty();
    }

    /**
     * Any other value, including "cancel" and the empty string, gets the cancel label.
     */
    private static String label(String action) {
        return "waiting".equals(action) ? "На месте" :
            "transporting".equals(action) ? "Начать поездку" :
            "complete".equals(action) ? "Завершить заказ" :
            "Отменить заказ";
    }

    public static String text(JSONObject current) {
        if (!current.optBoolean("active") || current.optString("order_id").isEmpty()) return "Нет текущего заказа";
        String status = current.optString("status");
        String title = "incoming".equals(status) ? "Входящий заказ" :
            "driving".equals(status) ? "Заказ принят" :
            "waiting".equals(status) ? "На месте" :
            "transporting".equals(status) ? "В пути" :
            "Текущий заказ";
        String tariff = BotIncomingRepair.tariff(current.optString("category"));
        String price = ServicePriceRepair.priceText(current, "");
        return title + (tariff.isEmpty() ? "" : "\nТариф: " + tariff)
            + (price.isEmpty() ? "" : "\nЦена: " + price);
    }

    static void hide(Activity activity) {
        View actions = view(activity, "orderActions");
        if (actions != null) actions.setVisibility(View.GONE);
    }

    static void status(Activity activity, String message) {
        TextView view = (TextView) view(activity, "orderActionStatus");
        if (view != null) {
            view.setText(message);
            view.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * If no State exists, only the text label is updated. The listeners capture id and next as
     * they were at display time.
     */
    static void display(final Activity activity, JSONObject current) {
        TextView label = (TextView) view(activity, "currentOrder");
        if (label != null) label.setText(text(current));
        final State state = states.get(activity);
        if (state == null) return;
        View actions = view(activity, "orderActions");
        final Button finish = (Button) view(activity, "finishOrder");
        final Button cancel = (Button) view(activity, "cancelOrder");
        if (actions == null || finish == null || cancel == null) return;
        final String id = current.optString("order_id");
        final String next = action(current);
        boolean canCancel = allowed(current, id, "cancel");
        actions.setVisibility(next.isEmpty() && !canCancel ? View.GONE : View.VISIBLE);
        finish.setVisibility(next.isEmpty() ? View.GONE : View.VISIBLE);
        finish.setText(label(next));
        // Both buttons stay disabled while an action runs, so a second tap cannot start another.
        finish.setEnabled(!state.acting);
        cancel.setVisibility(canCancel ? View.VISIBLE : View.GONE);
        cancel.setEnabled(!state.acting);
        finish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirm(activity, id, next);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirm(activity, id, "cancel");
            }
        });
        if (activity instanceof MainActivity) ((MainActivity) activity).showOrder(current);
    }

    public static boolean requiresConfirmation(String action) {
        return !"complete".equals(action);
    }


    private static void confirm(final Activity activity, final String id, final String action) {
        final State state = states.get(activity);
        // The card may have been replaced since the listeners were bound, so stale clicks are
        // rejected here.
        if (state == null || state.acting || !allowed(state.card, id, action)) {
            status(activity, "Статус заказа изменился. Обновите карточку");
            return;
        }
        if (!requiresConfirmation(action)) {
            perform(activity, id, action);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(label(action))
            .setMessage("cancel".equals(action) ? "Отменить текущий заказ?" :
                "complete".equals(action) ? "Завершить текущую поездку?" : "Подтвердить действие по текущему заказу?")
            .setNegativeButton("Назад", null)
            .setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    perform(activity, id, action);
                }
            });
        PrideVisual.showBuilder(builder);
    }

    /**
     * The checks are repeated here because a dialog can stay open while the card or driver
     * changes.
     */
    private static void perform(final Activity activity, final String id, final String action) {
        final State state = states.get(activity);
        if (state == null || state.acting) return;
        final String token = owner(activity);
        if (!token.equals(state.owner) || !allowed(state.card, id, action)) return;
        // acting is set before redisplaying, so the buttons render disabled.
        state.acting = true;
        display(activity, state.card);
        status(activity, "complete".equals(action) ? "Завершаем заказ как в боте…" :
            "Проверяем статус заказа…");
        new Thread(new Runnable() {
            public void run() {
                String message;
                try {
                    // The action is checked against fresh server state, not the cached card.
                    JSONObject current = request(activity, token, "/api/orders/current", null);
                    if (!allowed(current, id, action)) {
                        throw new IOException("Статус заказа изменился. Обновите карточку");
                    }
                    // The token is re-read right before the POST. If the driver switched
                    // meanwhile, nothing is sent.
                    if (!token.equals(owner(activity))) throw new IOException("Водитель изменился. Запрос не отправлен");
                    JSONObject payload = new JSONObject().put("order_id", id).put("action", action);
                    JSONObject response = request(activity, token, "/api/orders/action", payload);
                    if (!response.optBoolean("ok")) {
                        throw new IOException(response.optString("message", "Действие не подтверждено"));
                    }
                    if ("complete".equals(action)) {
                        OrderPickerRepair.finished(activity, id);
                    }
                    message = "Действие принято. Обновляем статус…";
                } catch (Exception error) {
                    String text = error.getMessage();
                    message = text == null || text.isEmpty()
                        ? "Не удалось подтвердить действие. Проверьте статус в Яндекс Про" : text;
                }
                final String finalMessage = message;
                mainHandler.post(new Runnable() {
                    public void run() {
                        // acting is cleared even when the UI update is skipped, so the flag cannot
                        // stay stuck.
                        state.acting = false;
                        if (activity.isFinishing() || !token.equals(owner(activity))) return;
                        // The card is discarded and bind reloads it, because the action changed
                        // the order's status.
                        state.card = null;
                        state.at = 0L;
                        hide(activity);
                        status(activity, finalMessage);
                        bind(activity);
                    }
                });
            }
        }, "pride-order-action").start();
    }

    /**
     * Fetches the current order from the relay, hands it to the order state and applies it to the
     * panel (RefreshTask); skipped while a fetch for this screen runs.
     */
    static void refresh(final Activity activity) {
        final State state = states.get(activity);
        if (state == null || state.busy || mainHandler == null) return;
        state.busy = true;
        final String token = owner(activity);
        new Thread(new Runnable() {
            public void run() {
                JSONObject result = null;
                try {
                    result = request(activity, token, "/api/orders/current", null);
                } catch (Exception ignored) {
                }
                final JSONObject current = result;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (current != null) OrderPickerRepair.current(activity, token, 200, current);
                        new RefreshTask(state, activity, token, current).run();
                    }
                });
            }
        }).start();
    }
}
