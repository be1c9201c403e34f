package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.elm327.Elm327Adapter;

/** The ELM327 service reads the car's speed from the adapter and adds up the distance driven. */
@RunWith(RobolectricTestRunner.class)
public class Elm327Test {
    /** Waits in real time, without moving the app's clock, for the service's thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    @Test
    public void speedReadingsTwoSecondsApartAddTheirDistance() throws Exception {
        try (Elm327Adapter adapter = new Elm327Adapter()) {
            adapter.speed = 60;
            SharedPreferences elm = AppDriver.app().getSharedPreferences("elm327", 0);
            elm.edit().putString("mode", "wifi").putString("host", "127.0.0.1").putInt("port", adapter.port()).commit();
            Elm327 service = Robolectric.buildService(Elm327.class).create().startCommand(0, 1).get();
            // A phone refuses a foreground notification without an icon: the app's icon is there.
            assertEquals(R.drawable.ic_launcher, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
            waitFor(() -> elm.getString("status", "").equals("Подключён · 60 км/ч"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            adapter.speed = 80;
            waitFor(() -> elm.getString("status", "").equals("Подключён · 80 км/ч"));
            // (60 + 80) / 2 km/h for 2 s.
            assertEquals(70 * 2000 / 3_600_000.0, elm.getFloat("distance_km", 0), 0.0001);
        }
    }
}
