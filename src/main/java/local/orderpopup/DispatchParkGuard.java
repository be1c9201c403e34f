/*
 * Decides whether a device tied to a fleet park may take orders, and records and lifts a per-token
 * block when a dispatched order is missing. Membership needs a device token, a stored phone, one
 * of two allowed park codes and a verified token equal to the current one. The block stores a
 * SHA-256 hex of the token, so it matches only that token. allowed combines membership, the block,
 * an orders switch and host session state read by reflection; accept and clearIfClosed reset the
 * picker owner when orders are closed, while missing blocks and resets host order overlays.
 */
package local.orderpopup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

public final class DispatchParkGuard {
    /**
     * Shared main-thread handler that missing uses to post host UI resets.
     */
    static final Handler main = new Handler(Looper.getMainLooper());

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("dispatch_park_guard_v376", 0);
    }

    static SharedPreferences auth(Context c) {
        return c.getSharedPreferences("relay_settings_v12", 0);
    }

    static SharedPreferences park(Context c) {
        return c.getSharedPreferences("fleet_park_v1", 0);
    }

    static String token(Context c) {
        return auth(c).getString("device_token", "");
    }

    /**
     * Returns 64 lowercase hex characters; masking with 255 keeps negative bytes as two digits,
     * for example -1 becomes "ff". Any failure is rethrown unchecked.
     */
    static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (byte item : bytes)
                out.append(String.format(Locale.ROOT, "%02x", item & 255));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * All four conditions are needed; a changed device token no longer equals the verified one, so
     * membership is lost until it is verified again.
     */
    static boolean member(Context c) {
        if (c == null) return false;
        String raw = token(c);
        String code = park(c).getString("selected_code", "");
        return !raw.isEmpty()
            && !park(c).getString("phone", "").isEmpty()
            && Arrays.asList("pride", "platina").contains(code)
            && raw.equals(park(c).getString("verified_token", ""));
    }

    /**
     * An empty token is never blocked, and a new token is not matched by a hash stored for an old
     * one.
     */
    public static boolean blocked(Context c) {
        return c != null && !token(c).isEmpty()
            && hash(token(c)).equals(prefs(c).getString("blocked_owner", ""));
    }

    public static boolean allowed(Context c) {
        // The orders "enabled" flag counts as true when it was never written.
        if (!member(c) || blocked(c) || !c.getSharedPreferences("orders", 0)
                .getBoolean("enabled", true)) return false;
        // Host app state read by reflection; orders are closed when both values are the same.
        try {
            Object observed = Class.forName("app.orders.OrderSession").getField("state").get(null);
            Object online = Class.forName("app.orders.OrderSession$State").getField("OTHER_PARK").get(null);
            // Compared by identity; any reflection failure also closes orders.
            if (observed == online) return false;
        } catch (Exception e) { return false; }
        String selected = park(c).getString("selected_code", "");
        String observedCode = park(c).getString("observed_code", "");
        // An empty observed code counts as a match, so orders stay open before any park has been
        // observed.
        return observedCode.isEmpty() || observedCode.equals(selected);
    }

    public static void profileGate(Context c, String state) {
        if (c == null) {
            return;
        }
        // The block is lifted only on state READY for a member whose observed park equals the
        // selected one.
        if ("READY".equals(state) && member(c)) {
            String selectedCode = park(c).getString("selected_code", "");
            String observedCode = park(c).getString("observed_code", "");
            if (!selectedCode.equals(observedCode)) {
                return;
            }
            // Removes the stored order id together with the hashed owner, so message returns null
            // afterwards.
            prefs(c).edit().remove("blocked_owner").remove("blocked_order").apply();
        }
    }

    /**
     * Returns null when the device is not blocked; decorate calls it only after checking blocked.
     */
    public static String message(Context c) {
        return blocked(c)
            ? "Заказ не найден в диспетчерской. Зайдите в Прайд или Платину и откройте профиль Яндекс Про."
            : null;
    }

    /**
     * A refusal also resets the picker owner as a side effect, not just reports false.
     */
    public static boolean accept(Context c) {
        boolean ok = allowed(c);
        if (!ok) clearOrders();
        return ok;
    }

    public static void clearIfClosed(Context c) {
        // Without a context (no window yet) nothing tells that orders are closed.
        if (c != null && !allowed(c)) clearOrders();
    }

    /**
     * owner must not be null, since equals is called on it; nothing is stored unless owner is the
     * current token and the device is a member, and only its hash is kept.
     */
    public static void missing(Context c, final String owner, String order) {
        if (!owner.equals(token(c)) || !member(c)) return;
        prefs(c).edit().putString("blocked_owner", hash(owner))
            .putString("blocked_order", order).apply();
        try {
            Field field = Class.forName("app.orders.OrderSession").getField("epoch");
            // Raises the host epoch by one; a reflection failure is ignored so the clearing below
            // still runs.
            field.setLong(null, field.getLong(null) + 1);
        } catch (Exception ignored) {}
        clearOrders();
        // Resets the host app's order state on the main thread.
        main.post(() -> {
            try {
                Class<?> s2 = Class.forName("app.orders.OrderOverlay");
                s2.getField("pendingOrder").set(null, null);
                s2.getField("activeOrder").set(null, null);
                for (String name : new String[]{"primaryCard", "secondaryCard"}) {
                    Object cancellable = s2.getField(name).get(null);
                    // Each card is collapsed in turn; an exception at any step skips the rest,
                    // including render.
                    cancellable.getClass().getMethod("collapse").invoke(cancellable);
                }
                s2.getField("collapsed").setBoolean(null, true);
                s2.getMethod("render").invoke(null);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Sets the owner of the picker's private static state to an empty string; any reflection
     * failure is ignored.
     */
    static void clearOrders() {
        try {
            Class<?> repair = Class.forName("local.orderpopup.OrderPickerRepair");
            Field field = repair.getDeclaredField("state");
            field.setAccessible(true);
            Object state = field.get(null);
            state.getClass().getMethod("owner", String.class).invoke(state, "");
        } catch (Exception ignored) {}
    }

    public static void decorate(Context c, LinearLayout layout) {
        if (!blocked(c) || layout == null) return;
        for (int i = 0; i < layout.getChildCount(); i++) {
            // A layout that holds any ImageView child is left untouched.
            if (layout.getChildAt(i) instanceof ImageView) return;
        }
        // The tag lookup reuses an earlier label, so repeated calls add it once and only refresh
        // its text.
        TextView label = (TextView) layout.findViewWithTag("dispatch_park_block");
        if (label == null) {
            label = new TextView(c);
            label.setTag("dispatch_park_block");
            label.setTextColor(0xffffdb80);
            label.setTextSize(14);
            int pad = Math.round(c.getResources().getDisplayMetrics().density * 8);
            label.setPadding(pad, pad, pad, pad);
            // Inserted at index 1, or 0 when the layout is empty, with full width and wrapped
            // height.
            layout.addView(label, Math.min(1, layout.getChildCount()),
                new LinearLayout.LayoutParams(-1, -2));
        }
        label.setText(message(c));
    }
}
