/*
 * Tests the current-order panel's buttons on the home screen. open builds MainActivity and waits
 * for its bottom shell. tap waits, through CurrentOrderPanelRepair's private static per-activity
 * states map, until that activity's panel is not busy. It then clicks the button, runs the main
 * looper and confirms any dialog that appears. The test cancels one order, then presses a step on
 * a locked order and checks that the relay's refusal is shown in the relay's own words.
 */
package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


/** The current-order panel's cancel, and a refusal by the relay shown as the relay words it. */
@RunWith(RobolectricTestRunner.class)
public class HomeActionsTest extends SignedInTest {
    ActivityController<MainActivity> controller;

    /**
     * Keeps the controller in a field so the test and the helpers can pause, resume and query the
     * same activity.
     */
    MainActivity open() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.await(() -> controller.get().findViewById(android.R.id.content).findViewWithTag("pride_bottom_shell") != null);
        return controller.get();
    }

    String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /** Taps the panel's button, once the panel's own refresh has landed, and confirms the dialog when one asks. */
    void tap(int id) throws Exception {
        // The map is private, so reflection reads it, and the entry for this activity shows
        // whether its refresh is still running.
        java.lang.reflect.Field states = CurrentOrderPanelRepair.class.getDeclaredField("states");
        states.setAccessible(true);
        java.util.Map<?, CurrentOrderPanelRepair.State> panels = (java.util.Map<?, CurrentOrderPanelRepair.State>) states.get(null);
        AppDriver.await(() -> !panels.get(controller.get()).busy);
        controller.get().findViewById(id).performClick();
        // Running the main looper lets any confirmation dialog the click posts be created before
        // it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog left over from an earlier tap is skipped unless it is still showing.
        if (dialog != null && dialog.isShowing()) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anotherOrderIsCancelledAndARefusalShowsTheServersMessage() throws Exception {
        relay.order("79990000001", "o2", "Садовая улица, 1", "Ленина улица, 5", "econom", 300, 5);
        open();
        AppDriver.await(() -> AppDriver.shown(controller.get(), R.id.cancelOrder));
        tap(R.id.cancelOrder);
        // A cancel clears the current order without adding it to the completed list.
        AppDriver.await(() -> relay.drivers.get("79990000001").current == null);
        assertTrue(relay.drivers.get("79990000001").completed.isEmpty());

        // Marking the order "locked" makes the relay refuse the step.
        relay.order("79990000001", "o3", "Садовая улица, 1", "Ленина улица, 5", "econom", 300, 5).put("locked", true);
        // Pausing and resuming makes the home screen reload and show the new order.
        controller.pause().resume();
        AppDriver.await(() -> AppDriver.shown(controller.get(), R.id.finishOrder) && text(R.id.finishOrder).equals("На месте")
                && controller.get().findViewById(R.id.finishOrder).isEnabled());
        tap(R.id.finishOrder);
        AppDriver.await(() -> text(R.id.orderActionStatus).contains("Заказ на проверке у диспетчера"));
        // The refusal leaves the order's status at "driving", and the button keeps its text.
        assertEquals("driving", relay.drivers.get("79990000001").current.getString("status"));
        assertFalse(((Button) controller.get().findViewById(R.id.finishOrder)).getText().toString().isEmpty());
    }
}
