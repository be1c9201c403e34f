/*
 * Opens MainActivity, waits for the home layout's tagged bottom shell, then flips the child-seat
 * switch on and the cashless switch off. After each flip it waits until the relay's record for the
 * driver holds the new value and the switch is enabled again. It then checks the locally stored
 * preference, the activity's payment-mode flags and the confirming toast.
 */
package local.orderpopup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


/** The child-seat and cashless switches are kept once the relay confirms them. */
@RunWith(RobolectricTestRunner.class)
public class DriverTogglesTest extends SignedInTest {
    @Test
    public void bothSwitchesReachTheRelayAndShowItsAnswer() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The switches are looked up only after the view tagged "pride_bottom_shell" exists, i.e.
        // once the home layout has been built.
        AppDriver.await(() -> controller.get().findViewById(android.R.id.content).findViewWithTag("pride_bottom_shell") != null);
        CompoundButton chair = controller.get().findViewById(R.id.childChair);
        CompoundButton cashless = controller.get().findViewById(R.id.cashless);
        chair.setChecked(true);
        // The switch being enabled again marks that the request finished. The confirmed value is
        // also kept locally under "child_chair".
        AppDriver.await(() -> relay.drivers.get("79990000001").childChair && chair.isEnabled());
        assertTrue(AppDriver.app().getSharedPreferences("driver_controls", 0).getBoolean("child_chair", false));
        cashless.setChecked(false);
        AppDriver.await(() -> !relay.drivers.get("79990000001").cashless && cashless.isEnabled());
        // Once the relay has answered, the activity is no longer busy and marks the payment mode
        // as confirmed.
        assertFalse(controller.get().paymentModeBusy);
        assertTrue(controller.get().paymentModeConfirmed);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("лимит сохранён"));
    }
}
