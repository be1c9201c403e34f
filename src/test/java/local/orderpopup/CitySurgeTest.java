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
 * floating icon shows the surcharge where the driver is and follows it.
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
    public void theIconShowsTheSurchargeWhereTheDriverIsAndFollowsIt() throws Exception {
        javax.net.ssl.SSLContext previous = javax.net.ssl.SSLContext.getDefault();
        // The icon asks the relay over HTTPS only, so this stand-in serves HTTPS and the device trusts it.
        try (RelayServer secure = AppDriver.signedIn(new RelayServer(true))) {
            javax.net.ssl.SSLContext.setDefault(secure.trust());
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(secure.trust().getSocketFactory());
            AppDriver.parkMember();
            ShadowSettings.setCanDrawOverlays(true);
            secure.tariffs.surge.put("садовая улица", new HashMap<>(Map.of("econom", 60.0)));
            AppDriver.located(55.7701, 37.6251);
            OrderOverlay.overlayRoot = null;
            SurgeIcon.next = 0;
            new OverlayTask(AppDriver.app(), 0).invoke();
            AppDriver.await(() -> AppDriver.texts(OrderOverlay.overlayRoot).contains("Э 60"));
            secure.tariffs.surge.get("садовая улица").put("econom", 90.0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            AppDriver.await(() -> AppDriver.texts(OrderOverlay.overlayRoot).contains("Э 90"));
        } finally {
            javax.net.ssl.SSLContext.setDefault(previous);
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(previous.getSocketFactory());
        }
    }
}
