/*
 * Keeps a surge text view inside a floating row that holds an icon, and refreshes it from a point
 * endpoint. bind prepares the row, registers attach listeners and starts location; draw renders
 * the current reading and wake posts tick on the main thread. tick redraws, asks due whether to
 * start a request, hands a copied location to the single IO thread and reschedules itself. request
 * posts its result back, which clears busy, stores the accepted reading, sets next and
 * reschedules. next and busy gate polling, and owner resets the reading whenever the device token
 * changes.
 */
package local.orderpopup;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Shows point surge text beside a floating icon row and polls every 30 s (5 s while the reading
 * is updating or empty), with location updates of its own while shown. State is static and is
 * changed only on the main thread. request runs on IO and hands its result back through UI.
 */
public final class SurgeIcon {
    static final long INTERVAL = 30000L;
    static final Handler UI = new Handler(Looper.getMainLooper());
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Application context when available; set by bind and used by tick, draw and the attach
     * listeners.
     */
    static Context context;
    /**
     * The row currently served, held weakly so a removed window's row can be collected.
     */
    static WeakReference<LinearLayout> root = new WeakReference<>(null);
    /**
     * Token that data belongs to; draw clears data and next when the token changes.
     */
    static String owner = "";
    static JSONObject data;
    /**
     * True from the start of a request until its result is handled on the main thread, so at most
     * one request is in flight.
     */
    static boolean busy;
    /**
     * elapsedRealtime of the next allowed poll; 0 makes the next tick due at once.
     */
    static long next;
    /**
     * Rows that already have an attach listener, so bind adds one per row; weak keys let discarded
     * rows go.
     */
    static final WeakHashMap<LinearLayout, Boolean> watched = new WeakHashMap<>();
    /**
     * A single shared instance, so removeCallbacks cancels every pending tick.
     */
    static final Runnable TICK = SurgeIcon::tick;
    /** The icon's own location updates: each fix is kept for the point request, and wakes the icon. */
    static final LocationListener FIXES = fix -> {
        RadarLocationRepair.accept(fix);
        wake();
    };

    /**
     * Calls a static method of a local.orderpopup class by name through the context's class
     * loader; each caller swallows any exception it throws.
     */
    static Object call(Context c, String name, String method, Class<?>[] types, Object... args)
            throws Exception {
        Class<?> type = c.getClassLoader().loadClass("local.orderpopup." + name);
        Method m = type.getMethod(method, types);
        return m.invoke(null, args);
    }

    /**
     * A row counts only while it holds an ImageView child; bind, draw and tick all stop without
     * one.
     */
    static boolean icon(LinearLayout row) {
        if (row == null) return false;
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof ImageView) return true;
        }
        return false;
    }

    static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    static String token(Context c) {
        return c.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE)
                .getString("device_token", "");
    }

    /**
     * Points are shown only when orders are enabled (default true), a token exists and the guard
     * does not report blocked. A failing guard call counts as not permitted.
     */
    static boolean permitted(Context c) {
        if (!c.getSharedPreferences("orders", Context.MODE_PRIVATE).getBoolean("enabled", true)
                || token(c).isEmpty()) return false;
        try {
            return !(Boolean) call(c, "DispatchParkGuard", "blocked", new Class[]{Context.class}, c);
        } catch (Exception ignored) {
            return false;
        }
    }

    static Location location(Context c) {
        try {
            return (Location) call(c, "RadarLocationRepair", "current", new Class[]{Context.class}, c);
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean freshLocation(Context c, Location location) {
        try {
            return (Boolean) call(c, "PointSurgeState", "locationFresh",
                    new Class[]{Location.class, long.class}, location, System.currentTimeMillis());
        } catch (Exception ignored) {
            return false;
        }
    }

    // A new point request starts only when idle, visible, enabled, located and past the next slot.
    static boolean due(long now, long next, boolean busy, boolean shown, boolean enabled, boolean fresh) {
        return !busy && shown && enabled && fresh && now >= next;
    }

    /**
     * Clamps a Retry-After given in seconds to between 30 s and 24 h: "120" gives 120000 and "5"
     * gives 30000. A missing or non-numeric header gives 30000.
     */
    static long retryMillis(String header) {
        try {
            long seconds = Long.parseLong(header);
            return Math.max(INTERVAL, Math.min(24L * 60L * 60L * 1000L, seconds * 1000L));
        } catch (Exception ignored) {
            return INTERVAL;
        }
    }

    /**
     * Text for a reading filtered by the selected tariffs. The no-GPS marker is stripped, and an
     * empty or failed result falls back to a zero line for each of three labels.
     */
    static String text(Context c, JSONObject value, Location location, long now) {
        try {
            Set<String> selected = (Set<String>) call(c, "SurgeDisplaySettings",
                    "selected", new Class[]{Context.class}, c);
            String value0 = (String) call(c, "PointSurgeState", "text",
                    new Class[]{JSONObject.class, Location.class, Set.class, long.class},
                    value, location, selected, now);
            value0 = value0.replace("\nНет GPS", "").replace("Нет GPS", "");
            value0 = value0.trim();
            if (!value0.isEmpty()) return value0;
        } catch (Exception ignored) {
        }
        return "Э 0\nК 0\nК+ 0";
    }

    public static void bind(Context source, final LinearLayout row) {
        // A row without an icon is set vertical; if it was the served row, ticks and location
        // updates stop.
        if (!icon(row)) {
            if (row != null) row.setOrientation(LinearLayout.VERTICAL);
            if (root.get() == row) {
                root = new WeakReference<>(null);
                UI.removeCallbacks(TICK);
                source.getSystemService(LocationManager.class).removeUpdates(FIXES);
            }
            return;
        }
        Context app = source.getApplicationContext();
        context = app == null ? source : app;
        // Location updates start only when the served row changes, so rebinding the same row does
        // not register them again.
        if (root.get() != row) RadarLocationRepair.start(context, FIXES);
        root = new WeakReference<>(row);
        if (!watched.containsKey(row)) {
            watched.put(row, Boolean.TRUE);
            // Reattaching restarts location for the served row and wakes polling. Detaching
            // cancels ticks and location only if the view is still the served row.
            row.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {
                    if (root.get() == view) RadarLocationRepair.start(context, FIXES);
                    wake();
                }

                @Override public void onViewDetachedFromWindow(View view) {
                    if (root.get() != view) return;
                    UI.removeCallbacks(TICK);
                    context.getSystemService(LocationManager.class).removeUpdates(FIXES);
                }
            });
        }

        // The text view is found by its tag, so it is created, and the touch handler applied, once
        // per row.
        TextView text = row.findViewWithTag("point_surge");
        if (text == null) {
            text = new TextView(source);
            text.setTag("point_surge");
            text.setTextSize(10f);
            text.setIncludeFontPadding(false);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setPadding(dp(source, 4), 0, dp(source, 2), 0);
            text.setMaxLines(5);
            text.setClickable(false);
            text.setFocusable(false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            row.addView(text, params);
            try {
                call(source, "IconTouchRepair", "apply", new Class[]{LinearLayout.class}, row);
            } catch (Exception ignored) {
            }
        }
        try {
            // A window row whose width isn't wrap-content is switched to it so the window widens
            // for the text; errors here are ignored.
            if (row.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) row.getLayoutParams();
                if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    WindowManager wm = (WindowManager) source.getSystemService(Context.WINDOW_SERVICE);
                    wm.updateViewLayout(row, params);
                }
            }
        } catch (Exception ignored) {
        }
        // Horizontal orientation places the text beside the icon.
        row.setOrientation(LinearLayout.HORIZONTAL);
        try {
            call(source, "FloatingChatBadge", "bind", new Class[]{Context.class, LinearLayout.class}, source, row);
        } catch (Exception ignored) {
        }
        // Draws at once, then posts a tick to start polling.
        draw();
        wake();
    }

    static void wake() {
        // Removing first keeps a single pending tick.
        UI.removeCallbacks(TICK);
        UI.post(TICK);
    }

    static void draw() {
        LinearLayout row = root.get();
        Context c = context;
        if (!icon(row) || c == null) return;
        String current = token(c);
        // A different token discards the reading and makes the next poll due immediately.
        if (!current.equals(owner)) {
            owner = current;
            data = null;
            next = 0L;
        }
        TextView text = row.findViewWithTag("point_surge");
        if (text == null) return;
        text.setVisibility(View.VISIBLE);
        String mode = c.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getString("mode", "dark");
        // Mode "dark" (also the default) is dark, "light" is light, and any other value follows
        // the system night flag.
        boolean dark = "dark".equals(mode) ||
                (!"light".equals(mode) &&
                        (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                                == Configuration.UI_MODE_NIGHT_YES);
        text.setTextColor(dark ? 0xffffdc7d : 0xff76530b);
        // Without permission the text is built from a null reading instead of the stored one.
        text.setText(text(c, permitted(c) ? data : null, location(c), System.currentTimeMillis()));
    }

    static void tick() {
        LinearLayout row = root.get();
        Context c = context;
        // Returning here without rescheduling stops the loop until wake or bind posts a tick
        // again.
        if (row == null || c == null || !row.isAttachedToWindow() || !icon(row)) return;
        draw();
        Location location = location(c);
        long now = SystemClock.elapsedRealtime();
        // next moves forward before the request starts and busy blocks overlapping requests;
        // request later replaces next with its own delay.
        if (due(now, next, busy, row.isShown(), permitted(c), freshLocation(c, location))) {
            busy = true;
            next = now + INTERVAL;
            String requestToken = token(c);
            // The IO thread gets its own Location copy and the token captured now.
            Location copy = new Location(location);
            IO.execute(() -> request(c, requestToken, copy));
        } else if (now >= next) {
            Log.i("PrideSurge30", "Idle visible=" + row.isShown()
                    + " enabled=" + permitted(c)
                    + " gps=" + freshLocation(c, location));
            next = now + INTERVAL;
        }
        UI.removeCallbacks(TICK);
        // Next tick at the slot but at least 1 s away; e.g. a slot 400 ms ahead still waits 1000
        // ms.
        UI.postDelayed(TICK, Math.max(1000L, next - SystemClock.elapsedRealtime()));
    }

    /**
     * Runs on IO. Any failure leaves status 0 and body null.
     */
    static void request(Context c, String token, Location location) {
        int status = 0;
        long retry = INTERVAL;
        JSONObject body = null;
        try {
            // The base URL comes from RelayKt.applySmsRelayUrl, and a non-HTTPS value is rejected
            // before any connection.
            Class<?> type = c.getClassLoader().loadClass("app.relay.RelayKt");
            Method method = type.getMethod("applySmsRelayUrl", Context.class);
            String endpoint = (String) method.invoke(null, c);
            if (!endpoint.startsWith("https://")) throw new IOException("HTTPS required");
            URL url = new URL(endpoint + "/api/surge/point?lat=" + location.getLatitude()
                    + "&lon=" + location.getLongitude());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(12000);
                // Redirects are not followed, so a redirect arrives as its 3xx status and no body
                // is read.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                status = connection.getResponseCode();
                // Retry-After is read for every status but applied only for 429 and 503.
                retry = retryMillis(connection.getHeaderField("Retry-After"));
                if (status == 200) {
                    try (InputStream input = connection.getInputStream()) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[2048];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // The body is capped at 64 KiB: with 2048-byte reads, 32 full reads
                            // fill it exactly, and any further byte aborts the parse.
                            if (output.size() + read > 65536) {
                                throw new IOException("Response too large");
                            }
                            output.write(buffer, 0, read);
                        }
                        body = new JSONObject(new String(output.toByteArray(), "UTF-8"));
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception ignored) {
        }
        final JSONObject finalBody = body;
        final int finalStatus = status;
        final long finalRetry = retry;
        UI.post(() -> {
            // busy clears even when the result is discarded, so polling can continue.
            busy = false;
            // A result fetched under a token that is no longer current is dropped.
            if (SurgeIcon.context == null || !token.equals(token(SurgeIcon.context))) return;
            // A failed poll keeps a still-fresh reading, marked updating; the next poll comes
            // sooner while updating or empty (SurgeRefreshRepair.delay).
            data = PointSurgeState.accept(SurgeIcon.context, data, finalBody);
            next = SystemClock.elapsedRealtime() + SurgeRefreshRepair.delay(data);
            // For 429 and 503 the wait is at least the clamped Retry-After.
            if (finalStatus == 429 || finalStatus == 503) {
                next = Math.max(next, SystemClock.elapsedRealtime() + finalRetry);
            }
            Log.i("PrideSurge30", "Point HTTP " + finalStatus);
            draw();
            LinearLayout row = root.get();
            // Reschedules only while the row is attached; a detached row waits for its attach
            // listener.
            if (row != null && row.isAttachedToWindow()) {
                UI.removeCallbacks(TICK);
                UI.postDelayed(TICK, Math.max(1000L, next - SystemClock.elapsedRealtime()));
            }
        });
    }
}
