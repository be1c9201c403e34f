package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


/** The home screen's current-order panel and today's card, from the relay stand-in's orders. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends SignedInTest {
    ActivityController<MainActivity> controller;

    MainActivity open() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The order feed runs as the system would start it for the app.
        Robolectric.buildService(RelayPollingService.class).create().startCommand(0, 1);
        AppDriver.await(() -> controller.get().findViewById(android.R.id.content).findViewWithTag("pride_bottom_shell") != null);
        return controller.get();
    }

    String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /** Taps the panel's button and confirms the dialog when one asks. */
    void tap(int id) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        controller.get().findViewById(id).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != before) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The step buttons on screen: the panel's and the home screen's own row. */
    List<String> steps() {
        List<String> steps = new ArrayList<>();
        for (String text : AppDriver.texts(controller.get().findViewById(android.R.id.content)))
            if (text.matches("Я на месте|На месте|Начать поездку|Завершить заказ")) steps.add(text);
        return steps;
    }

    @Test
    public void currentOrderMovesThroughItsStagesAndTodayCountsIt() throws Exception {
        relay.drivers.get("79990000001").cashless = false;
        open();
        // On the home screen as first shown, the dispatcher gives an order: it shows at once, with its title and
        // type line; the switch shows the relay's payment mode, and the airport card hides.
        AppDriver.await(() -> AppDriver.texts(controller.get().findViewById(android.R.id.content)).contains("Ближайший аэропорт"));
        relay.order("79990000001", "o1", "Садовая улица, 1", "Ленина улица, 5", "econom", 450, 8);
        AppDriver.await(() -> AppDriver.shown(controller.get(), R.id.finishOrder) && text(R.id.finishOrder).equals("На месте")
                && AppDriver.shown(controller.get(), R.id.currentOrderTitle) && AppDriver.shown(controller.get(), R.id.currentOrder)
                && !((CompoundButton) controller.get().findViewById(R.id.cashless)).isChecked());
        List<String> screen = AppDriver.texts(controller.get().findViewById(android.R.id.content));
        assertTrue(screen.toString(), screen.contains("Тип заказа: уточняется") && !screen.contains("Ближайший аэропорт"));
        assertEquals(List.of("На месте"), steps());
        tap(R.id.finishOrder);
        AppDriver.await(() -> text(R.id.finishOrder).equals("Начать поездку"));
        assertEquals("waiting", relay.drivers.get("79990000001").current.getString("status"));
        assertEquals(List.of("Начать поездку"), steps());
        controller.pause().resume();
        AppDriver.await(() -> steps().equals(List.of("Начать поездку")));
        tap(R.id.finishOrder);
        AppDriver.await(() -> text(R.id.finishOrder).equals("Завершить заказ"));
        assertEquals(List.of("Завершить заказ"), steps());
        tap(R.id.finishOrder);
        AppDriver.await(() -> relay.drivers.get("79990000001").current == null && !AppDriver.shown(controller.get(), R.id.orderActions));
        assertEquals(1, relay.drivers.get("79990000001").completed.size());
        controller.pause().resume();
        AppDriver.await(() -> AppDriver.texts(controller.get().findViewById(android.R.id.content)).contains("450 ₽")
                && AppDriver.texts(controller.get().findViewById(android.R.id.content)).contains("Ближайший аэропорт"));
        // A later load that brings no figures leaves none of the earlier ones on the card.
        AppDriver.app().getSharedPreferences("relay_settings_v12", 0).edit().putString("url", "http://127.0.0.1:9").commit();
        controller.pause().resume();
        AppDriver.await(() -> AppDriver.texts(controller.get().findViewById(android.R.id.content)).contains("— ₽")
                && !AppDriver.texts(controller.get().findViewById(android.R.id.content)).contains("450 ₽"));
    }
}
