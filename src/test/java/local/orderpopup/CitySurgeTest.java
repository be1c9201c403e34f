package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The city screen lists the relay's surge points for the chosen tariff and names the best one. */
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
        CitySurgeActivity screen = Robolectric.buildActivity(CitySurgeActivity.class).setup().get();
        TextView status = (TextView) ((LinearLayout) screen.rows.getParent()).getChildAt(2);
        AppDriver.await(() -> status.getText().toString().startsWith("Нужна свежая геопозиция"));
    }
}
