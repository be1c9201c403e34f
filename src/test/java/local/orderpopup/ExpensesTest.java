/*
 * Exercises the home screen's expenses card and the rent accrual that an alarm triggers. The first
 * test adds an expense through the card's dialog, checking that a negative amount is refused. It
 * then deletes the expense through the day's records and returns the total to zero. The second
 * test seeds rent settings straight into HomeExpenses' preferences, sends a boot broadcast and
 * fires the alarm it scheduled. It then inspects the stored rows and the next due date. The
 * helpers card and click find views by tag and by text.
 */
package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;


/** The expenses card adds an expense to today's total and deletes it from the day's records. */
@RunWith(RobolectricTestRunner.class)
public class ExpensesTest extends SignedInTest {
    /**
     * Returns null until the home screen has built the card, so callers wait for it first.
     */
    static View card(MainActivity activity) {
        return activity.findViewById(android.R.id.content).findViewWithTag("home_expenses");
    }

    static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text contains the given string, and throws
        // IndexOutOfBoundsException when none matches.
        found.get(0).performClick();
    }

    @Test
    public void addThenDelete() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppDriver.await(() -> card(activity) != null);
        assertTrue(AppDriver.texts(card(activity)).contains("0,00 \u20BD"));

        click(card(activity), "Заправка");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The amount field is the first child of the dialog's custom view.
        EditText amount = (EditText) ((ViewGroup) shadowOf(form).getView()).getChildAt(0);
        AppDriver.await(form::isShowing);
        amount.setText("-5");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> true);
        // A negative amount keeps the dialog open and puts an error on the field instead of
        // saving.
        assertTrue(form.isShowing());
        assertNotNull(amount.getError());
        // A comma decimal is accepted, and the total is shown with two decimals as "250,50 ₽".
        amount.setText("250,5");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> AppDriver.texts(card(activity)).contains("250,50 \u20BD"));

        click(card(activity), "Записи за день");
        ShadowAlertDialog history = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Each history item reads "category · amount".
        assertEquals("Заправка · 250,50 \u20BD", history.getItems()[0].toString());
        history.clickOnItem(0);
        // Tapping the entry opens another dialog, and its item at index 1 leads to a confirmation
        // whose positive button removes the entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> AppDriver.texts(card(activity)).contains("0,00 \u20BD"));
    }

    @Test
    public void missedRentDaysAccrueAtTheAlarmAfterAReboot() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.await(() -> card(controller.get()) != null);
        LocalDate today = LocalDate.parse(HomeExpenses.today());
        // Rent is enabled and repeating at a daily 150000 cents, next due two days ago. The only
        // existing entry is a manual one dated yesterday, stored under the id "manual".
        HomeExpenses.prefs(AppDriver.app()).edit().putBoolean("rent", true).putBoolean("rent_repeat", true)
                .putLong("rent_daily", 150000).putString("rent_next", today.minusDays(2).toString())
                .putString("entries", new JSONArray().put(new JSONObject().put("id", "manual")
                        .put("day", today.minusDays(1).toString()).put("category", 3).put("cents", 90000)).toString())
                .commit();
        // The boot broadcast makes the app schedule its rent alarm.
        AppDriver.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.await(() -> true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) AppDriver.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The trigger is the next midnight in Europe/Moscow. For example, if today is D, the
        // trigger is the start of D+1 in that zone, in epoch milliseconds.
        assertEquals(today.plusDays(1).atStartOfDay(ZoneId.of("Europe/Moscow")).toInstant().toEpochMilli(), alarm.getTriggerAtMs());
        alarm.operation.send();
        // Three rows result: the manual entry at index 0, then automatic rent rows for two days
        // ago and for today.
        AppDriver.await(() -> HomeExpenses.rows(AppDriver.app()).length() == 3);
        JSONArray rows = HomeExpenses.rows(AppDriver.app());
        assertEquals("rent-auto-" + today.minusDays(2), rows.getJSONObject(1).getString("id"));
        assertEquals("rent-auto-" + today, rows.getJSONObject(2).getString("id"));
        // The due date moves on to tomorrow, and another alarm is scheduled for it.
        assertEquals(today.plusDays(1).toString(), HomeExpenses.prefs(AppDriver.app()).getString("rent_next", ""));
        assertNotNull(alarms.getNextScheduledAlarm());
    }
}
