/*
 * Takes the launch screen through registration against a relay built before each test with one
 * park and one driver, and closed after it. Each test builds MainActivity, fills the phone field
 * through register and waits on views. The tag pride_bottom_shell marks the home screen, and
 * R.id.registrationSection marks the form. The token the app stores is compared with the relay's
 * record for the driver.
 */
package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.relay.RelayServer;

/** The start: registration form, registration through the relay, the access gate and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    RelayServer relay;

    @Before
    public void relay() throws Exception {
        // A new relay is built for each test, so drivers and block flags set in one test never
        // reach another.
        relay = new RelayServer();
        relay.park("p1", "pride", "Прайд");
        relay.driver("79990000001", "Иван Петров", "p1");
        AppDriver.useRelay(relay);
    }

    @After
    public void stop() {
        relay.close();
    }

    /**
     * Fills in the phone and taps register without waiting; callers await the outcome themselves.
     */
    MainActivity register(ActivityController<MainActivity> controller, String phone) throws Exception {
        MainActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.registrationPhone)).setText(phone);
        activity.findViewById(R.id.registerDriver).performClick();
        return activity;
    }

    @Test
    public void registeredDriverReachesHomeWithNavigation() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.await(() -> AppDriver.shown(controller.get(), R.id.registrationSection));
        assertFalse(AppDriver.shown(controller.get(), R.id.currentOrder));
        // The phone is typed as 8 999 000-00-01, yet the stored token must match the driver kept
        // as 79990000001.
        register(controller, "8 999 000-00-01");
        AppDriver.await(() -> controller.get().findViewById(android.R.id.content).findViewWithTag("pride_bottom_shell") != null);
        MainActivity home = controller.get();
        assertEquals(relay.drivers.get("79990000001").token, AppDriver.token());
        assertFalse(AppDriver.shown(home, R.id.registrationSection));
        assertTrue(AppDriver.texts(home.findViewById(android.R.id.content)).containsAll(
                java.util.Arrays.asList("Парк: Прайд", "Главная", "Табло", "Статистика")));
    }

    @Test
    public void blockedDriverReturnsToRegistrationWithTokenCleared() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        register(controller, "79990000001");
        AppDriver.await(() -> controller.get().findViewById(android.R.id.content).findViewWithTag("pride_bottom_shell") != null);
        relay.drivers.get("79990000001").blocked = true;
        // With the block set on the relay and DriverEntry.checked set to 0, a pause and resume
        // must clear the token and show the form again.
        DriverEntry.checked = 0;
        controller.pause().resume();
        AppDriver.await(() -> AppDriver.token().isEmpty() && AppDriver.shown(controller.get(), R.id.registrationSection));
    }

    @Test
    public void emptyOrUnknownPhoneIsRefused() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A blank phone is refused at once with an error on the field.
        MainActivity activity = register(controller, "  ");
        assertNotNull(((EditText) activity.findViewById(R.id.registrationPhone)).getError());
        register(controller, "79990000009");
        Thread.sleep(300);
        // Waiting for the button to be enabled again marks the end of the refused attempt;
        // afterwards no token is stored and the relay still has no driver under that phone.
        AppDriver.await(() -> activity.findViewById(R.id.registerDriver).isEnabled());
        assertTrue(AppDriver.token().isEmpty());
        assertTrue(AppDriver.shown(activity, R.id.registrationSection));
        assertNull(relay.drivers.get("79990000009"));
    }
}
