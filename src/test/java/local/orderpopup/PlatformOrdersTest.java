/*
 * Checks that tapping the home screen's platform-orders button turns the driver's platform orders
 * off at the relay, and that the relabelled button and a toast then report it.
 */
package local.orderpopup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


/** The platform-orders switch on the home screen follows the relay's answer. */
@RunWith(RobolectricTestRunner.class)
public class PlatformOrdersTest extends SignedInTest {
    /**
     * Tries the "stop" label first and then the "receive" label, scanning the decor view's
     * touchables for a Button with exactly that text; null means neither is showing yet.
     */
    Button platformButton(MainActivity home) {
        for (String label : new String[]{"Не получать заказы", "Получать заказы"})
            for (android.view.View view : home.getWindow().getDecorView().getTouchables())
                if (view instanceof Button && ((TextView) view).getText().toString().equals(label)) return (Button) view;
        return null;
    }

    @Test
    public void switchingOffIsSentAndConfirmed() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.await(() -> platformButton(controller.get()) != null);
        assertTrue(platformButton(controller.get()).getText().toString().equals("Не получать заказы"));
        platformButton(controller.get()).performClick();
        // Waits for both the relay's flag and the new label, since the request and the screen
        // update each finish asynchronously.
        AppDriver.await(() -> !relay.drivers.get("79990000001").platformOrders
                && platformButton(controller.get()) != null && platformButton(controller.get()).getText().toString().equals("Получать заказы"));
        assertFalse(relay.drivers.get("79990000001").platformOrders);
        assertTrue(ShadowToast.getTextOfLatestToast().equals("Приём заказов выключен"));
    }
}
