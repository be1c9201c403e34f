/*
 * Checks GoAccountsActivity against a local GoServer that has one zone. Before each test the app's
 * go_accounts origin is pointed at that server, a relay device token is stored, and the activity
 * is opened. The withText helper finds views by text prefix. signIn follows the intent the page
 * started, builds that sign-in activity, types a login and taps "Войти". trial signs in two
 * different logins, resumes the page, fills the form's four fields and runs one check. The tests
 * then wait for the price and coefficient lines, or for the rate-limit handling.
 */
package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.Security;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.go.GoServer;
import stubs.keystore.AndroidKeyStoreProvider;

/** The two Yandex Go trial accounts sign in, and one trial brings back the route price and the point coefficient. */
@RunWith(RobolectricTestRunner.class)
public class GoAccountsTest {
    /**
     * A fresh server per test, closed in close().
     */
    GoServer go;
    ActivityController<GoAccountsActivity> controller;

    @Before
    public void start() throws Exception {
        // Checked first so the keystore provider is registered only once across tests in the same
        // JVM.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        go = new GoServer();
        // The zone's 1.5 is the coefficient that the price and coefficient assertions expect.
        go.zones.add(new GoServer.Zone(55.75, 37.62, 1, 1.5));
        AppDriver.app().getSharedPreferences("go_accounts", Context.MODE_PRIVATE).edit().putString("origin", go.url()).commit();
        AppDriver.app().getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).edit().putString("device_token", "token-1").commit();
        controller = Robolectric.buildActivity(GoAccountsActivity.class).setup();
    }

    @After
    public void close() {
        go.close();
    }

    static View withText(View view, String text) {
        // Matches by prefix, so "Цена: " finds a line like "Цена: 283 ₽ · …". It returns the first
        // match in depth-first child order, or null when none matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    View page(String text) {
        return withText(controller.get().findViewById(android.R.id.content), text);
    }

    /** Opens a sign-in screen from its button and signs in there with that login. */
    void signIn(String button, String login) throws Exception {
        // Robolectric records the started intent without launching it, so the test builds the
        // named activity itself.
        page(button).performClick();
        Activity screen = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName()))
                .setup().get();
        ((EditText) AppDriver.find(screen.findViewById(android.R.id.content), EditText.class)).setText(login);
        withText(screen.findViewById(android.R.id.content), "Войти").performClick();
        // A successful sign-in finishes the sign-in screen.
        assertTrue(screen.isFinishing());
    }

    void trial() throws Exception {
        signIn("1. Войти для расчёта цены", "anna");
        signIn("2. Войти для коэффициента", "boris");
        // Pausing and resuming makes the page reread the two stored accounts.
        controller.pause().resume();
        AppDriver.await(() -> page("Подключены два разных аккаунта") != null);
        // The title's parent is the form layout, and its EditText children take the four values in
        // on-screen order.
        LinearLayout page = (LinearLayout) page("Яндекс Go — проба").getParent();
        // One value uses a comma as the decimal separator, and the form accepts it alongside
        // dotted ones.
        String[] points = {"55.75", "37.62", "55,80", "37.70"};
        for (int i = 0, field = 0; i < page.getChildCount(); i++)
            if (page.getChildAt(i) instanceof EditText) ((EditText) page.getChildAt(i)).setText(points[field++]);
        page("Проверить один раз").performClick();
    }

    @Test
    public void bothAccountsSignInAndATrialBringsPriceAndCoefficient() throws Exception {
        trial();
        // Both lines carry " · " with the time taken once their answers are in.
        AppDriver.await(() -> ((TextView) page("Цена: ")).getText().toString().contains(" · ")
                && page("Коэффициент: ×") != null && ((TextView) page("Коэффициент: ×")).getText().toString().contains(" · "));
        // Econom, 7.48 km from a point where the coefficient is 1.5: (99 + 12 × 7.48) × 1.5.
        assertTrue(((TextView) page("Цена: ")).getText().toString().startsWith("Цена: 283 ₽ · "));
        // ×1.5 is the coefficient of the zone added in start().
        assertTrue(((TextView) page("Коэффициент: ×")).getText().toString().startsWith("Коэффициент: ×1.5 · "));
    }

    @Test
    public void aRefusalStopsRequestsForTheTimeTheServerAsks() throws Exception {
        // With no allowance left, the server refuses the request with status 429.
        go.allowancePerHour = 0;
        trial();
        AppDriver.await(() -> page("Цена: Яндекс ограничил запрос (429)") != null && page("Проверить один раз").isEnabled());
        long until = controller.get().getSharedPreferences("go-trial-limits", Context.MODE_PRIVATE).getLong("price", 0);
        // The deadline stored under "price" lies more than 170 seconds ahead, taken from the wait
        // the server asked for.
        assertTrue(until > System.currentTimeMillis() + 170_000);
        page("Проверить один раз").performClick();
        AppDriver.await(() -> page("Цена: временное ограничение") != null);
        // The second check is refused locally as "временное ограничение" and leaves the stored
        // deadline unchanged, so it sent no request.
        assertEquals(until, controller.get().getSharedPreferences("go-trial-limits", Context.MODE_PRIVATE).getLong("price", 0));
    }
}
