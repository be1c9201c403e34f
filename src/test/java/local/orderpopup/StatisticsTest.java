/*
 * Checks the driver's statistics screen against trips and offers kept by the shared relay. The
 * setup gives one driver three completed trips: one now, one three days ago and one forty days
 * ago. The first test reads the figures for each period from the screen's text, opens the share
 * chooser, and checks that the cost dialog refuses a commission of 150 but saves 20. The second
 * test pushes two relay offers through the polling service and checks how they are counted in the
 * shared text. Figures load asynchronously, so every check waits on the screen's text or its
 * loading flag.
 */
package local.orderpopup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/** The statistics screen shows the relay's figures per period, shares them, and checks the driver's costs. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends SignedInTest {
    @Before
    public void driverWithATrip() throws Exception {
        // A day is 86,400,000 ms. Trips fall at now (450 ₽, 8 km), now minus 3 days (300 ₽) and
        // now minus 40 days (900 ₽).
        long day = 86_400_000L, now = System.currentTimeMillis();
        relay.drivers.get("79990000001").completed.add(new JSONObject().put("order_id", "o1").put("price", 450).put("distance_km", 8).put("completed_at", now));
        // Three days ago (in the week) and 40 days ago (in no period asked).
        relay.drivers.get("79990000001").completed.add(new JSONObject().put("order_id", "o0").put("price", 300).put("completed_at", now - 3 * day));
        relay.drivers.get("79990000001").completed.add(new JSONObject().put("order_id", "o-1").put("price", 900).put("completed_at", now - 40 * day));
    }

    @Test
    public void figuresPerPeriodAreSharedAndCostsOutOfRangeRefused() throws Exception {
        ActivityController<StatisticsActivity> controller = Robolectric.buildActivity(StatisticsActivity.class).setup();
        StatisticsActivity screen = controller.get();
        // The first period counts only the trip made now, which gives 1 order and 450 ₽.
        AppDriver.await(() -> AppDriver.texts(screen.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("Заказы: 1")));
        assertTrue(String.join("\n", AppDriver.texts(screen.getWindow().getDecorView())).contains("Заработано: 450 ₽"));
        // Index 1 is the week, as the subject check below shows. It adds the trip from three days
        // ago: 2 orders and 450 + 300 = 750 ₽. The figure after commission, 600, is 80% of 750.
        screen.periodPicker.setSelection(1);
        // Sharing is only attempted once loading is over and the button is enabled, so the shared
        // text reflects the chosen period.
        AppDriver.await(() -> !screen.loading && screen.shareButton.isEnabled());
        screen.shareButton.performClick();
        // The started activity is the chooser, and the actual share intent is carried inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Заказы: 2\nЗаработано: 750 ₽\nПосле комиссии: 600 ₽"));
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains("Неделя"));
        screen.periodPicker.setSelection(2);
        // The trip from three days ago is in this calendar month only if today, in Moscow, is
        // after the 3rd. On the 2nd it falls into the previous month, so the count is 1. The trip
        // from forty days ago is never counted. The "\n" after the count stops "1" from also
        // matching "10".
        int thisMonth = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Moscow")).getDayOfMonth() > 3 ? 2 : 1;
        AppDriver.await(() -> AppDriver.texts(screen.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("Заказы: " + thisMonth + "\n")));

        button(screen, "Расходы водителя").performClick();
        // The dialog is shown through posted work, so the main looper is drained before the latest
        // dialog is fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fields come back in breadth-first layout order, and the indexes below rely on the first
        // one being the commission.
        EditText[] fields = fields(dialog);
        fields[0].setText("150");
        fields[1].setText("8");
        fields[2].setText("60");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A commission of 150 sets an error on its field and keeps the dialog open, so nothing is
        // saved.
        assertNotNull(fields[0].getError());
        assertTrue(dialog.isShowing());
        fields[0].setText("20");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(!dialog.isShowing());
        // The accepted value is stored as the string "20" in preferences named after the driver's
        // number.
        assertTrue(AppDriver.app().getSharedPreferences("trip_settings_79990000001", 0).getString("commission", "").equals("20"));
    }

    @Test
    public void eachOfferIsOneEstimateWithThePickupOfItsOwnCard() throws Exception {
        AppDriver.parkMember();
        // These driver costs are set in advance, so an estimate can be worked out for an offer.
        AppDriver.app().getSharedPreferences("trip_settings_79990000001", 0).edit().putString("commission", "20")
                .putString("consumption", "8").putString("fuel_price", "60").commit();
        // The driver app shows the card with the road to the client; the relay then sends the same offer, and one whose card never showed.
        ScreenReaderTest.show(Robolectric.setupService(YandexProAccessibilityService.class),
                "Эконом", "2,4 км · 6 мин", "Мира улица, 4", "Школьная улица, 10", "Пропустить", "Принять");
        // The polling service is started so that it picks up offers as the relay sends them.
        Robolectric.buildService(RelayPollingService.class).create().startCommand(0, 1);
        // This offer has the same pickup as the card shown above, and the wait lasts until it is
        // recorded in "order_trips".
        relay.offer("79990000001", "d-off-1", "Мира улица, 4", "Школьная улица, 10", "econom", 450, 8);
        AppDriver.await(() -> AppDriver.app().getSharedPreferences("order_trips", 0).getString("items", "[]").contains("\"order_key\":\"d-off-1\""));
        // The pickup of this second offer was never on screen.
        relay.offer("79990000001", "d-off-2", "Садовая улица, 3", "Ленина улица, 12", "econom", 300, 5);
        AppDriver.await(() -> AppDriver.app().getSharedPreferences("order_trips", 0).getString("items", "[]").contains("\"order_key\":\"d-off-2\""));
        StatisticsActivity screen = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        AppDriver.await(() -> !screen.loading && screen.shareButton.isEnabled());
        screen.shareButton.performClick();
        String text = shadowOf(screen).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // Each offer gives exactly one estimate: the one with a shown card is rated favourable,
        // the other has too little data, for a total of 2.
        assertTrue(text, text.contains("Оценка входящих на этом телефоне\nВыгодно: 1 · Невыгодно: 0\nНедостаточно данных: 1 · Всего: 2"));
    }

    /**
     * Searches breadth-first from the decor view and returns the first Button whose text matches
     * exactly. It fails the test with an AssertionError naming the label if no such button exists.
     */
    static android.widget.Button button(StatisticsActivity screen, String text) {
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(screen.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (view instanceof android.widget.Button && ((TextView) view).getText().toString().equals(text)) return (android.widget.Button) view;
            if (view instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) views.add(((android.view.ViewGroup) view).getChildAt(i));
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Collects every EditText under the dialog's decor view in breadth-first order. It returns an
     * empty array if there are none.
     */
    static EditText[] fields(AlertDialog dialog) {
        java.util.List<EditText> found = new java.util.ArrayList<>();
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(dialog.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (view instanceof EditText) found.add((EditText) view);
            if (view instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) views.add(((android.view.ViewGroup) view).getChildAt(i));
        }
        return found.toArray(new EditText[0]);
    }
}
