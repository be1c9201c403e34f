/*
 * Adds an order-acceptance toggle button and an order-type line to a host activity's screen and
 * keeps them in step with a server. bind reads the current order from the host by reflection and
 * creates one State per activity on its first call. It then calls load, which runs request on a
 * background thread and posts the outcome back to the main thread. Each State is tied to the
 * device token it was created under; when the stored token changes, cached data is dropped and
 * results fetched for the old token are discarded.
 */
package local.orderpopup;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class DriverOrdersRepair {
    /**
     * A single worker thread means requests submitted here run one at a time, in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a finished activity's State be collected without destroy. load's callback also
     * uses this map as a liveness check: a result is applied only if the map still holds the same
     * State.
     */
    static final Map<Activity, State> states = new WeakHashMap<Activity, State>();

    /**
     * Returns a label only for a current order whose status is driving, waiting or transporting;
     * otherwise it returns the empty string, which bind treats as hide. A missing or unknown
     * client_type, e.g. "vip", gives the third, pending wording.
     */
    public static String acceptedType(final JSONObject order, final boolean matches) {
        if(!hasCurrent(order, matches)) return "";
        final String status = order.optString("status");
        if(!"driving".equals(status) && !"waiting".equals(status) && !"transporting".equals(status)) return "";
        final String raw = order.optString("client_type");
        return "Тип заказа: " + ("corporate".equals(raw) ? "Корпоративный" : ("regular".equals(raw) ? "Обычный" : "уточняется"));
    }

    /**
     * Keeps input order and drops null entries and any row containing the order-type prefix, so
     * the label from acceptedType is not shown twice. The input list itself is not modified.
     */
    public static List<String> popupRows(final List<String> input) {
        final List<String> rows = new ArrayList<String>();
        for(final String value : input) if(value != null && !value.contains("Тип заказа:")) rows.add(value);
        return rows;
    }

    /**
     * An empty string means no token is stored; a non-empty token is compared against State.owner
     * throughout to detect an owner change.
     */
    static String token(final Activity activity) { return activity.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getString("device_token", ""); }

    /**
     * An order_id made only of spaces counts as missing, so "  " gives false.
     */
    public static boolean hasCurrent(final JSONObject v, final boolean matches) {
        return matches && v != null && v.optBoolean("active") && !v.optString("order_id").trim().isEmpty();
    }

    /**
     * Called on each refresh of the host screen. An exception from the reflective reads or view
     * lookups is swallowed, leaving the views as they were, and HomeNearby.organize still runs
     * afterwards.
     */
    public static void bind(final Activity activity) {
        if("local.pridepark.driver.repairtest".equals(activity.getPackageName()))
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        try {
            // The current order and the ids to compare are read from the host activity by reflection.
            final JSONObject current = (JSONObject)activity.getClass().getField("currentOrderJson").get(activity);
            final String activeId = (String)activity.getClass().getField("activeOrderId").get(activity);
            final String selectedId = (String)activity.getClass().getMethod("selectedOrderId").invoke(activity);
            // If selectedOrderId returns null, this line throws and the catch skips the rest of
            // the block.
            final boolean matches = selectedId.equals(activeId);
            final boolean visible = hasCurrent(current, matches);
            activity.findViewById(R.id.currentOrderTitle).setVisibility(visible ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.currentOrder).setVisibility(visible ? View.VISIBLE : View.GONE);
            // Only the first call for an activity builds the views, so the button and the type
            // line are added once per activity.
            State state = states.get(activity);
            if(state == null) {
                state = new State();
                state.owner = token(activity);
                final LinearLayout layout = (LinearLayout)activity.findViewById(R.id.driverSettingsSection);
                final int layoutId = activity.getResources().getIdentifier("repair_platform_button", "layout", activity.getPackageName());
                state.button = (Button)LayoutInflater.from(activity).inflate(layoutId, layout, false);
                layout.addView(state.button);
                // The type line goes directly below currentOrder in the same parent and copies its
                // text colour; that parent must be a LinearLayout or the cast throws.
                final TextView anchor = (TextView)activity.findViewById(activity.getResources().getIdentifier("currentOrder", "id", activity.getPackageName()));
                final LinearLayout holder = (LinearLayout)anchor.getParent();
                state.type = new TextView(activity);
                state.type.setTextSize(15);
                state.type.setTextColor(anchor.getCurrentTextColor());
                final LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                // 6 dp in pixels, e.g. 12 px at density 2.0.
                params.topMargin=(int)(activity.getResources().getDisplayMetrics().density*6);
                holder.addView(state.type,holder.indexOfChild(anchor)+1,params);
                final State created = state;
                state.button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View ignored) {
                        // Clicks are ignored while a request is running. With no data yet the
                        // click only re-checks status; otherwise it asks for the opposite of the
                        // last confirmed enabled value.
                        if(created.busy) return;
                        if(created.data == null) load(activity, created, null);
                        else load(activity, created, !created.data.optBoolean("enabled"));
                    }
                });
                states.put(activity, state);
            }
            final String type = acceptedType(current, matches);
            state.type.setText(type);
            state.type.setVisibility(type.isEmpty()?View.GONE:View.VISIBLE);
            // The token changed, so cached data is forgotten and the button is hidden. Zeroing at
            // forces the reload below to run immediately.
            if(!token(activity).equals(state.owner)) {
                state.owner = token(activity);
                state.data = null;
                state.at = 0;
                state.button.setVisibility(View.GONE);
            }
            // Reload when idle and the last request started more than 30 s ago; e.g. 31 000 ms old
            // sends a check, 29 000 ms old does nothing.
            if(!state.busy && System.currentTimeMillis() - state.at > 30000) load(activity, state, null);
        } catch(final Exception ignored) { }
        HomeNearby.organize(activity);
    }

    /**
     * After removal, pending callbacks for this activity find no matching State and return without
     * touching views.
     */
    public static void destroy(final Activity activity) { states.remove(activity); }

    /**
     * Blocking call run on the executor. A null enabled sends a GET to read the status; a non-null
     * value sends a POST with {"enabled": value}. It returns the body only for HTTP 200 with ok
     * true and both enabled and online present as booleans; anything else throws.
     */
    static JSONObject request(final Activity activity, final String owner, final Boolean enabled) throws Exception {
        // Server base URL is provided by the host app.
        final String base = (String)Class.forName("app.relay.RelayKt").getMethod("applySmsRelayUrl", Context.class).invoke(null, activity);
        if(base == null || base.length() == 0 || owner.length() == 0) throw new IOException("not connected");
        final HttpURLConnection connection = (HttpURLConnection)new URL(base + "/api/platform-orders").openConnection();
        try {
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Authorization", "Bearer " + owner);
            if(enabled != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                final byte[] body = new JSONObject().put("enabled", enabled).toString().getBytes("UTF-8");
                final OutputStream output = connection.getOutputStream();
                output.write(body); output.close();
            }
            final int code = connection.getResponseCode();
            // A non-200 body is still read from the error stream, but it is rejected below in any
            // case.
            final InputStream input = code == 200 ? connection.getInputStream() : connection.getErrorStream();
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] chunk = new byte[1024];
            if(input != null) for(int read; (read = input.read(chunk)) != -1; ) {
                // Caps the body at 65 536 bytes; a read that would pass that total aborts the
                // request.
                if(buffer.size() + read > 65536) throw new IOException("response limit");
                buffer.write(chunk, 0, read);
            }
            if(input != null) input.close();
            // An empty or non-JSON body makes this constructor throw, which load treats as
            // failure.
            final JSONObject result = new JSONObject(new String(buffer.toByteArray(), "UTF-8"));
            if(code != 200 || !result.optBoolean("ok") || !(result.opt("enabled") instanceof Boolean) || !(result.opt("online") instanceof Boolean))
                throw new IOException("not confirmed");
            return result;
        } finally { connection.disconnect(); }
    }

    /**
     * Does nothing if a request is already running or the device token has changed. A non-null
     * enabled disables the button until the result arrives.
     */
    static void load(final Activity activity, final State state, final Boolean enabled) {
        if(state.busy || !state.owner.equals(token(activity))) return;
        state.busy = true;
        if(enabled != null) state.button.setEnabled(false);
        // The time is stamped when the request starts, not when it succeeds, so a failed check
        // also waits 30 s before bind retries.
        state.at = System.currentTimeMillis();
        final String owner = state.owner;
        executor.execute(new Runnable() {
            @Override public void run() {
                JSONObject result = null;
                try { result = request(activity, owner, enabled); } catch(final Exception ignored) { }
                final JSONObject loaded = result;
                handler.post(new Runnable() {
                    @Override public void run() {
                        // busy is cleared before the staleness checks, so a discarded result still
                        // frees the State for the next load.
                        state.busy = false;
                        // The result is dropped if the activity is finishing, its State was
                        // replaced or removed, or the token changed while the request ran.
                        if(activity.isFinishing() || states.get(activity) != state || !owner.equals(token(activity))) return;
                        state.button.setEnabled(true);
                        if(loaded == null) {
                            // On failure, a toggle always resets to the re-check button and shows
                            // a toast. A background check resets only when no confirmed data
                            // exists, so an earlier good status stays on screen.
                            if(enabled != null || state.data == null) {
                                state.data = null;
                                state.button.setText("Проверить приём заказов");
                                state.button.setVisibility(View.VISIBLE);
                                if(enabled != null) Toast.makeText(activity, "Яндекс не подтвердил изменение. Проверьте приём заказов ещё раз.", Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                        state.data = loaded;
                        state.button.setText(loaded.optBoolean("enabled") ? "Не получать заказы" : "Получать заказы");
                        // The button is hidden only when enabled is true and online is false;
                        // enabled=false shows it whatever online is.
                        state.button.setVisibility(loaded.optBoolean("online") || !loaded.optBoolean("enabled") ? View.VISIBLE : View.GONE);
                        if(enabled != null) Toast.makeText(activity, loaded.optBoolean("enabled") ? "Приём заказов включён" : "Приём заказов выключен", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * owner is the token the data belongs to, at is the start time in ms of the last request, and
     * busy marks a request in flight. The private constructor means only DriverOrdersRepair
     * creates instances.
     */
    static final class State { String owner; Button button; TextView type; JSONObject data; long at; boolean busy; private State() { } }
}
