/*
 * Keeps the order overlay alive. While started, a main-thread tick every ten seconds checks
 * whether the overlay root is attached and, if not, removes any stale view and runs OverlayTask to
 * rebuild it. start, stop and ensure repost themselves to the main thread when called elsewhere,
 * so the static state is changed only there. Recovery needs a non-blank device token, orders
 * enabled, the popup preference on and overlay permission, and attempts are spaced at least two
 * seconds apart.
 */
package local.orderpopup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

public final class OverlayRecoveryRepair {
    static final Handler main = new Handler(Looper.getMainLooper());
    static Context context;
    static boolean active;
    static long nextAttempt;

    /**
     * Reschedules itself every 10 s; the active check lets an already queued tick exit after stop.
     */
    static final Runnable tick = new Runnable() {
        public void run() {
            if (!active) return;
            recover(context);
            main.postDelayed(this, 10000L);
        }
    };

    public static boolean allowed(Context value) {
        if (value == null) return false;
        try {
            return !value.getSharedPreferences("relay_settings_v12", 0)
                    .getString("device_token", "").trim().isEmpty()
                    && value.getSharedPreferences("orders", 0)
                    .getBoolean("enabled", true)
                    && value.getSharedPreferences("driver_preferences", 0)
                    .getBoolean("popup", true)
                    && Settings.canDrawOverlays(value);
        } catch (RuntimeException ignored) {
            // A RuntimeException from preferences or settings counts as not allowed.
            return false;
        }
    }

    public static void start(final Context value) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(new Runnable() { public void run() { start(value); } });
            return;
        }
        // Keeps the application context instead of the caller's, falling back to the given context
        // when it is null.
        context = value.getApplicationContext();
        if (context == null) context = value;
        // A second start posts no extra tick, which would double the rate, and recovers
        // immediately instead.
        if (!active) {
            active = true;
            main.post(tick);
        } else {
            ensure(context);
        }
    }

    public static void stop() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(new Runnable() { public void run() { stop(); } });
            return;
        }
        active = false;
        context = null;
        main.removeCallbacks(tick);
    }

    public static void ensure(Context value) {
        if (value == null) return;
        final Context applicationContext = value.getApplicationContext() == null
                ? value : value.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            recover(applicationContext);
        } else {
            main.post(new Runnable() {
                public void run() { recover(applicationContext); }
            });
        }
    }

    static void recover(Context value) {
        if (!allowed(value)) return;
        try {
            ClassLoader loader = value.getClassLoader();
            Class<?> screen = loader.loadClass("app.orders.OrderOverlay");
            Field rootField = screen.getField("overlayRoot");
            LinearLayout root = (LinearLayout) rootField.get(null);
            // An attached overlay needs nothing and leaves the throttle window unused.
            if (root != null && root.isAttachedToWindow()) return;
            long now = SystemClock.elapsedRealtime();
            if (now < nextAttempt) return;
            // Set before trying, so a failed attempt also waits: an attempt at 10000 ms blocks
            // others until 12000 ms.
            nextAttempt = now + 2000L;
            if (root != null) {
                WindowManager manager = (WindowManager) screen.getField("windowManager").get(null);
                if (manager != null) {
                    try {
                        // A view not registered with the manager throws IllegalArgumentException,
                        // which is ignored; the static field is cleared anyway so OverlayTask
                        // starts from null.
                        manager.removeViewImmediate(root);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                rootField.set(null, null);
            }
            Object overlay = loader.loadClass("app.orders.OverlayTask")
                    .getConstructor(Context.class, int.class)
                    .newInstance(value, 0);
            overlay.getClass().getMethod("invoke").invoke(overlay);
        } catch (Exception error) {
            // Only the exception class is logged; the next tick retries.
            Log.w("PrideOverlayRecovery", "Overlay recovery deferred: "
                    + error.getClass().getSimpleName());
        }
    }
}
