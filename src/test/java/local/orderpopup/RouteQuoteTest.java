/*
 * Checks the tariff forecast screen against two local servers. One geocodes and routes two Moscow
 * streets; the other serves per-tariff pages that the test alters with an extra option, an expired
 * date and a title. Both addresses are written to shared preferences before the screen is built.
 * The form is then filled, submitted and read from its last child once the Эконом row appears.
 */
package local.orderpopup;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.maps.MapServer;
import stubs.maps.TariffPages;

/** The tariff test prices a route by the city's published tariff page; an expired or missing page is named. */
@RunWith(RobolectricTestRunner.class)
public class RouteQuoteTest {
    @Test
    public void theForecastFollowsThePublishedTariff() throws Exception {
        try (MapServer maps = new MapServer(); TariffPages pages = new TariffPages()) {
            maps.street("Москва", "Садовая улица", 55.7700, 37.6250);
            maps.street("Москва", "Ленина улица", 55.7450, 37.6000);
            pages.tariff("moscow", "econom").options.put("Детское кресло", 200.0);
            pages.tariff("moscow", "business").validUntil = LocalDate.now().minusDays(1);
            pages.tariff("moscow", "minivan").title = "Минивэн";
            // The screen reads its server addresses from these preferences, so they must be
            // written before the activity is built.
            AppDriver.app().getSharedPreferences("published_tariffs", Context.MODE_PRIVATE).edit().putString("geocoder", maps.url())
                    .putString("router", maps.url()).putString("origin", pages.url()).commit();
            AppDriver.app().getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).edit().putString("device_token", "token-1").commit();
            RouteQuoteTestActivity screen = Robolectric.buildActivity(RouteQuoteTestActivity.class).setup().get();
            // The form is reached by position: the content view, its first child scroll view, then
            // that view's first child. The fields below are found by index too, so inserting a
            // view shifts these lookups. The 1,5 typed with a comma is the factor 1.5 in the
            // expected prices.
            LinearLayout form = (LinearLayout) ((android.widget.ScrollView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            ((EditText) form.getChildAt(1)).setText("Москва, Садовая улица, 1");
            ((EditText) form.getChildAt(3)).setText("Москва, Ленина улица, 5");
            ((EditText) form.getChildAt(5)).setText("1,5");
            ((CheckBox) WindowTest.find(form, "Детское кресло")).setChecked(true);
            ((CheckBox) WindowTest.find(form, "Сравнить все тарифы на этом маршруте")).setChecked(true);
            WindowTest.find(form, "Получить прогноз").performClick();
            // The result text is always the form's last child.
            TextView result = (TextView) form.getChildAt(form.getChildCount() - 1);
            AppDriver.await(() -> result.getText().toString().contains("Эконом: "));
            String shown = result.getText().toString();
            // 3.9 km and 7.8 min: (99 + 1.9 × 12 + 2.8 × 8) × 1.5 + 200 for the child seat.
            assertTrue(shown, shown.startsWith("Маршрут OSRM: 3,9 км · 8 мин"));
            // Worked through: 99 + 22.8 + 22.4 = 144.2, times 1.5 gives 216.3, plus 200 gives
            // 416.3, shown as 416. The Минивэн row below has the same 216.3 without the seat fee,
            // hence 216.
            assertTrue(shown, shown.contains("Эконом: 416 ₽ · Москва\nТариф: " + pages.url() + "moscow/tariff/econom/"));
            // Only the business page is dated before today, and the Комфорт row reports an expired
            // tariff.
            assertTrue(shown, shown.contains("Комфорт: Опубликованный тариф просрочен"));
            // No page was set up for comfortplus, so its row carries the server's HTTP 404
            // together with the page path.
            assertTrue(shown, shown.contains("Комфорт+: 127.0.0.1/moscow/tariff/comfortplus/: HTTP 404"));
            // Минивэн from its own page, which offers no child seat.
            assertTrue(shown, shown.contains("Минивэн: 216 ₽ · Москва\nБез цены: Детское кресло\nТариф: " + pages.url() + "moscow/tariff/minivan/"));
        }
    }
}
