package local.orderpopup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.relay.RelayServer;

/** Runs the app's main looper until a condition holds, and reads what a screen shows. */
final class AppDriver {
    private AppDriver() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points the app's relay setting at the stand-in; the access check starts afresh. */
    static void useRelay(RelayServer relay) {
        DriverEntry.checkedToken = "";
        DriverEntry.checked = 0;
        app().getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).edit().putString("url", relay.url()).commit();
    }

    /** A relay stand-in with park p1 and its driver 79990000001 signed in here under token-1, as registration leaves it. */
    static RelayServer signedIn() throws Exception {
        return signedIn(new RelayServer());
    }

    static RelayServer signedIn(RelayServer relay) throws Exception {
        relay.park("p1", "pride", "Прайд");
        relay.driver("79990000001", "Иван Петров", "p1").token = "token-1";
        useRelay(relay);
        app().getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).edit().putString("device_token", "token-1")
                .putString("driver_name", "Иван Петров").putString("phone", "79990000001").commit();
        return relay;
    }

    /** The park membership that ParkSync records for that driver once the relay confirms the park. */
    static void parkMember() {
        app().getSharedPreferences("fleet_park_v1", Context.MODE_PRIVATE).edit().putString("phone", "79990000001")
                .putString("selected_code", "pride").putString("verified_token", "token-1").commit();
    }

    /** The device's last GPS fix, taken now at that point (no fix the app kept from an earlier test). */
    static void located(double lat, double lon) throws Exception {
        java.lang.reflect.Field latest = RadarLocationRepair.class.getDeclaredField("latest");
        latest.setAccessible(true);
        latest.set(null, null);
        android.location.Location here = new android.location.Location("gps");
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(android.location.LocationManager.class)).setLastKnownLocation("gps", here);
    }

    static String token() {
        return app().getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getString("device_token", "");
    }

    /** Idles the main looper (which also runs posted work) until the condition holds, for up to 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Work that is due runs first; the clock moves on only while the condition waits.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** The texts of the visible views, in screen order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The first view of that type under the view. */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
