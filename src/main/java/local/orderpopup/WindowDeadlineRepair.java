/*
 * Collapses the order overlay's cards a set time after they become visible, and ties that
 * countdown to the order being shown. card builds an identity string from the device token and the
 * order's stage and addresses, then passes it to the shared WindowDeadlineState W. W restarts the
 * countdown only when that identity changes. beforeRender reads the overlay's visibility and the
 * configured duration, then asks W whether time is up. It either collapses the cards or posts one
 * main-looper timer for the deadline, and manual and close clear scheduled so the next deadline
 * gets a new timer.
 */
package local.orderpopup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WindowDeadlineRepair {
    /**
     * Timer callbacks posted here run on the main looper.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static final WindowDeadlineState W = new WindowDeadlineState();
    /**
     * The deadline that already has a pending timer, or 0 for none; it keeps repeated renders from
     * posting a second runnable for the same deadline.
     */
    private static long scheduled;
    /**
     * The device token last seen; it starts empty, so the first call with a nonempty token resets
     * W.
     */
    private static String owner = "";
    // Overlay host class, resolved by name at runtime.
    private static Class<?> overlay() throws Exception { return Class.forName("app.orders.OrderOverlay"); }
    /**
     * Reads a public static field of the overlay class by name; a missing field throws and the
     * caller logs it.
     */
    private static Object get(String n) throws Exception { return overlay().getField(n).get(null); }
    /**
     * String.valueOf turns a null field value into the text "null".
     */
    private static String text(Object o, String f) throws Exception { return String.valueOf(o.getClass().getField(f).get(o)); }
    // Reduces an address to "street+house" so small formatting differences map to the same key.
    private static String address(String v) { v = v.toLowerCase(Locale.ROOT).replace('ё','е'); Matcher m = Pattern.compile("(?:улица|ул\\.|проспект|пр-т|переулок|пер\\.)\\s*([^,]+),\\s*(\\d+[а-яa-z]?(?:/\\d+)?)").matcher(v); return (m.find()?m.group(1)+m.group(2):v).replaceAll("[^а-яa-z0-9]", ""); }
    /**
     * Stages outside the four listed leave W's identity, and so the running countdown, untouched.
     */
    public static void card(Object r) {
        try {
            Context c = (Context) get("appContext");
            String currentOwner = c == null ? "" : c.getSharedPreferences("relay_settings_v12", 0).getString("device_token", "");
            // A changed device token resets W and clears scheduled, as beforeRender does, so the
            // new owner's first deadline gets its own timer.
            if (!owner.equals(currentOwner)) { owner = currentOwner; W.card("owner:" + currentOwner); scheduled = 0; }
            String g = text(r, "stage");
            if (!Arrays.asList("incoming","driving","waiting","transporting").contains(g)) return;
            // For incoming orders the destination is part of the key, so a changed drop-off
            // restarts the timer. Example: owner "t1", stage driving and pickup "ул. Ленина, 5а"
            // give "t1|driving|ленина5а".
            W.card(owner + "|" + g + "|" + address(text(r, "pickup")) + (g.equals("incoming") ? "|" + address(text(r, "destination")) : ""));
        } catch (Exception e) { Log.w("PrideWindowDeadline", "card", e); }
    }
    /**
     * Keeps the identity but zeroes the deadline, so the next visible render starts a full new
     * duration.
     */
    public static void manual() { W.manual(); scheduled = 0; }
    /**
     * After this, every visible render returns true and collapses the cards until the identity
     * changes or manual is called.
     */
    public static void close() { W.close(); scheduled = 0; }
    /**
     * Sets collapsed to false, which is one of the inputs beforeRender reads as visible.
     */
    private static void collapse() throws Exception {
        overlay().getField("collapsed").setBoolean(null, false);
        for (String f : new String[]{"primaryCard","secondaryCard"}) { Object target = get(f); target.getClass().getMethod("collapse").invoke(target); }
    }

    public static void beforeRender() {
        try {
            Context c = (Context) get("appContext");
            if (c == null) return;
            String currentOwner = c.getSharedPreferences("relay_settings_v12", 0).getString("device_token", "");
            if (!owner.equals(currentOwner)) { owner = currentOwner; W.card("owner:" + currentOwner); scheduled = 0; }
            // Visible is true when the collapsed field is true or either card reports expanded.
            boolean visible = (Boolean) get("collapsed");
            for (String f : new String[]{"primaryCard","secondaryCard"}) { Object state = get(f); visible |= state.getClass().getField("expanded").getBoolean(state); }
            long now = SystemClock.elapsedRealtime();
            // Stored seconds times 1000, held to 3000–300000 ms; for example, 20 gives 20000, and
            // 1 would give 3000.
            long limit = Math.max(3000, Math.min(300000, WindowDurationDefaults.read(c.getSharedPreferences("order_window", 0), "seconds", 15) * 1000L));
            // True means time ran out or close was called; the cards collapse and no timer is
            // posted.
            if (W.render(visible, now, limit)) { collapse(); return; }
            long deadline = W.deadline();
            // Posts only while visible, with a future deadline that has no timer yet. The runnable
            // runs beforeRender before the overlay's render, so an outdated timer only re-checks
            // W. Example: deadline 16000 at now 1000 gives a 15000 ms delay.
            if (visible && deadline > now && deadline != scheduled) { scheduled = deadline; H.postDelayed(new Runnable(){ public void run(){ try { beforeRender(); overlay().getMethod("render").invoke(null);} catch (Exception e) { Log.w("PrideWindowDeadline", "timer", e);} }}, deadline - now); }
        } catch (Exception e) { Log.w("PrideWindowDeadline", "render", e); }
    }
}
