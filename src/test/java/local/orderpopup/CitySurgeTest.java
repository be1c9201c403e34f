package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import app.orders.OrderOverlay;
import app.orders.OverlayTask;
import stubs.relay.RelayServer;

/**
 * The city screen lists the relay's surge points for the chosen tariff and names the best one; the
 * floating icon shows the surcharge where its own fixes put the driver, follows it, keeps it through a failed poll
 * and shows the chats' unread badge; the city is the one the driver is in.
 */
@RunWith(RobolectricTestRunner.class)
public class CitySurgeTest extends SignedInTest {
    String advice(CitySurgeActivity screen) {
        return screen.advice.getText().toString();
    }

    @Test
    public void pointsOfTheChosenTariffAndTheBestOneAreShown() throws Exception {
        relay.tariffs.coefficients.put("садовая улица", Map.of("econom", 1.8));
        relay.tariffs.coefficients.put("мира улица", Map.of("econom", 1.2, "business", 1.4));
        AppDriver.located(55.76, 37.62);
        CitySurgeActivity screen = Robolectric.buildActivity(CitySurgeActivity.class).setup().get();
        AppDriver.await(() -> screen.rows.getChildCount() == 4 && !advice(screen).isEmpty());
        assertTrue(AppDriver.texts(screen.rows).get(0).startsWith("Садовая улица · ×1,80"));
        assertEquals("Среди проверенных точек выше коэффициент: Садовая улица · ×1,80", advice(screen));
        // The map page carries Leaflet and the app's map script from the assets.
        String page = org.robolectric.Shadows.shadowOf(screen.map).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("function renderPoints") && page.contains("Leaflet"));

        ((android.widget.Spinner) AppDriver.find(screen.findViewById(android.R.id.content), android.widget.Spinner.class)).setSelection(1);
        AppDriver.await(() -> advice(screen).contains("Мира улица · ×1,40"));
        assertTrue(AppDriver.texts(screen.rows).get(0).startsWith("Садовая улица · нет свежих данных"));
    }

    @Test
    public void theCityIsTheOneTheDriverIsIn() throws Exception {
        relay.tariffs.streets.put("молодогвардейская улица", new double[]{53.1950, 50.1000});
        relay.tariffs.cities.put("молодогвардейская улица", "Самара");
        relay.tariffs.coefficients.put("молодогвардейская улица", Map.of("econom", 1.5));
        AppDriver.located(53.19, 50.10);
        CitySurgeActivity screen = Robolectric.buildActivity(CitySurgeActivity.class).setup().get();
        AppDriver.await(() -> screen.rows.getChildCount() == 1 && !advice(screen).isEmpty());
        assertTrue(AppDriver.texts(screen.getWindow().getDecorView()).contains("Спрос · Самара"));
        assertTrue(AppDriver.texts(screen.rows).get(0).startsWith("Молодогвардейская улица · ×1,50"));
    }

    @Test
    public void withoutALocationTheScreenAsksForOne() throws Exception {
        // No fix kept from an earlier test either.
        java.lang.reflect.Field latest = RadarLocationRepair.class.getDeclaredField("latest");
        latest.setAccessible(true);
        latest.set(null, null);
        CitySurgeActivity screen = Robolectric.buildActivity(CitySurgeActivity.class).setup().get();
        TextView status = (TextView) ((LinearLayout) screen.rows.getParent()).getChildAt(2);
        AppDriver.await(() -> status.getText().toString().startsWith("Нужна свежая геопозиция"));
    }

    @Test
    public void theIconShowsTheSurchargeWhereItsOwnFixesPutTheDriverFollowsItAndKeepsItThroughAFailedPoll() throws Exception {
        javax.net.ssl.SSLContext previous = javax.net.ssl.SSLContext.getDefault();
        // The icon asks the relay over HTTPS only, so this stand-in serves HTTPS and the device trusts it.
        try (RelayServer secure = AppDriver.signedIn(new RelayServer(true))) {
            javax.net.ssl.SSLContext.setDefault(secure.trust());
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(secure.trust().getSocketFactory());
            AppDriver.parkMember();
            ShadowSettings.setCanDrawOverlays(true);
            secure.tariffs.surge.put("садовая улица", new HashMap<>(Map.of("econom", 60.0)));
            // No fix from another app: the icon has only the updates it asks for itself.
            java.lang.reflect.Field latest = RadarLocationRepair.class.getDeclaredField("latest");
            latest.setAccessible(true);
            latest.set(null, null);
            OrderOverlay.overlayRoot = null;
            SurgeIcon.next = 0;
            new OverlayTask(AppDriver.app(), 0).invoke();
            AppDriver.await(() -> OrderOverlay.overlayRoot != null && OrderOverlay.overlayRoot.isAttachedToWindow());
            android.location.Location fix = new android.location.Location("gps");
            fix.setLatitude(55.7701);
            fix.setLongitude(37.6251);
            fix.setAccuracy(20);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(AppDriver.app().getSystemService(android.location.LocationManager.class)).simulateLocation(fix);
            AppDriver.await(() -> AppDriver.texts(OrderOverlay.overlayRoot).contains("Э 60"));
            secure.tariffs.surge.get("садовая улица").put("econom", 90.0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            AppDriver.await(() -> AppDriver.texts(OrderOverlay.overlayRoot).contains("Э 90"));
            // A chat push counted while the icon shows puts its badge on the icon.
            AppDriver.app().getSharedPreferences("chat_counter", 0).edit().putInt("unread", 0).commit();
            ChatNotificationRepair.handle(AppDriver.app(), Map.of("type", "chat", "text", "Привет"));
            AppDriver.await(() -> AppDriver.texts(OrderOverlay.overlayRoot).contains("1"));
            // One failed poll (the relay out of reach) keeps the reading that is still fresh.
            AppDriver.app().getSharedPreferences("relay_settings_v12", 0).edit().putString("url", "https://127.0.0.1:9").commit();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            AppDriver.await(() -> !SurgeIcon.busy && SurgeIcon.data != null && SurgeIcon.data.optBoolean("updating"));
            assertTrue(AppDriver.texts(OrderOverlay.overlayRoot).contains("Э 90"));
        } finally {
            javax.net.ssl.SSLContext.setDefault(previous);
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(previous.getSocketFactory());
        }
    }
}
