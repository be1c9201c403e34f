/*
 * Exercises the settings screen through its views and dialogs: the event log, pre-order reminders,
 * the status dialog, the test window, transparency, window time, surge tariffs, the fault report
 * entry and car reminders. The helpers open the screen, tap a view and read a dialog, idling the
 * main looper after each step so posted work and dialogs are in place before any check. Results
 * are read back from shared preferences, static overlay fields, Robolectric's alarm and
 * notification shadows, and the next started activity.
 */
package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import app.orders.EventLog;
import app.orders.OrderOverlay;
import app.orders.OverlayManager;
import stubs.relay.RelayServer;

/** The settings screen: its dialogs, the test window, the window's transparency and the rows its hooks add. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static AppSettingsActivity open() {
        AppSettingsActivity screen = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        // Idling runs the work the screen posts while it starts.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static AlertDialog tap(AppSettingsActivity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the most recent dialog cast to the AndroidX AlertDialog; platform dialogs are
        // cast to android.app.AlertDialog by the tests themselves.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        // Joins every text in the dialog's view tree, one per line, for contains checks.
        return String.join("\n", AppDriver.texts(dialog.getWindow().getDecorView()));
    }

    @Test
    public void theEventLogListsEventsAndAReminderMarginOutsideZeroToSixtyIsRefused() throws Exception {
        // The event is recorded before the screen opens, so the log dialog must list it.
        EventLog.logger.record(AppDriver.app(), "test_event", "Событие для журнала");
        AppSettingsActivity screen = open();
        assertTrue(message(tap(screen, R.id.eventLog)).contains("Событие для журнала"));

        AlertDialog reminders = tap(screen, R.id.reminders);
        EditText minutes = (EditText) AppDriver.find(reminders.getWindow().getDecorView(), EditText.class);
        ((CheckBox) AppDriver.find(reminders.getWindow().getDecorView(), CheckBox.class)).setChecked(true);
        // A value of 70 is refused: the field gets an error and the dialog stays open.
        minutes.setText("70");
        reminders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(minutes.getError());
        assertTrue(reminders.isShowing());
        // A value of 25 is accepted: the dialog closes, and both the minutes and the checked box
        // are saved.
        minutes.setText("25");
        reminders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(reminders.isShowing());
        assertEquals(25, AppDriver.app().getSharedPreferences("preorder_reminders", 0).getInt("minutes", 0));
        assertTrue(AppDriver.app().getSharedPreferences("preorder_reminders", 0).getBoolean("enabled", false));

        // This test grants no overlay permission, and the status dialog says so.
        assertTrue(message(tap(screen, R.id.statusButton)).contains("Окно поверх приложений: нет разрешения"));
    }

    @Test
    public void theRegistrationCheckTheTestWindowTransparencyWindowTimeSurgeChoiceAndReportEntryWork() throws Exception {
        try (RelayServer relay = AppDriver.signedIn()) {
            ShadowSettings.setCanDrawOverlays(true);
            AppSettingsActivity screen = open();
            // The sample window is opened first; its texts are checked after the registration
            // check has run.
            screen.findViewById(R.id.testWindow).performClick();
            // The registration check says its outcome is in the event log, and it is there.
            screen.findViewById(R.id.checkRegistration).performClick();
            AppDriver.await(() -> "Проверяем регистрацию, итог — в журнале работы".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
                    && EventLog.events(AppDriver.app()).stream().anyMatch(event -> event.message.equals("Регистрация подтверждена сервером")));
            // The sample card shows its route and price rows.
            assertTrue(AppDriver.texts(OverlayManager.overlayView).containsAll(java.util.List.of("ПРОВЕРКА ЭКРАНА", "Маршрут OSRM: 12 км · 20 мин", "💰 По тарифам: ≈ 380 ₽")));
            // After 16 s of looper time the sample window is gone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            assertNull(OverlayManager.overlayView);

            ((SeekBar) screen.findViewById(R.id.transparency)).setProgress(40);
            // The slider's value goes straight through: OrderOverlay reads 40 back and the label
            // shows it.
            assertEquals(40, OrderOverlay.getTransparency(AppDriver.app()));
            assertEquals("Прозрачность окна: 40 %", ((TextView) screen.findViewById(R.id.transparencyLabel)).getText().toString());
            // The window-time editor starts from the time the window keeps (20 s unless set).
            screen.findViewById(R.id.appSettingsList).findViewWithTag("window_duration").performClick();
            android.app.AlertDialog duration = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("20", ((EditText) AppDriver.find(duration.getWindow().getDecorView(), EditText.class)).getText().toString());
            duration.dismiss();

            // The surge coefficients shown are the tariffs chosen here.
            AppDriver.app().getSharedPreferences("driver_controls", 0).edit().putStringSet("tariffs", new java.util.HashSet<>(java.util.Arrays.asList("Эконом", "Комфорт"))).commit();
            screen.findViewById(R.id.appSettingsList).findViewWithTag("surge_display_settings").performClick();
            android.app.AlertDialog surge = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            android.widget.ListView list = surge.getListView();
            // With Эконом and Комфорт stored, one click on the first list item and a confirm leave
            // only Эконом selected.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            surge.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(java.util.Collections.singleton("Эконом"), SurgeDisplaySettings.selected(AppDriver.app()));

            // A report of a fault opens after a warning.
            screen.findViewById(R.id.appSettingsList).findViewWithTag("repair_report_action").performClick();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Confirming the warning starts RepairReportActivity.
            assertEquals(RepairReportActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aCarReminderAddedOnTheSettingsScreenIsShownWhenTheMorningCheckFires() throws Exception {
        try (RelayServer relay = AppDriver.signedIn()) {
            AppSettingsActivity screen = open();
            screen.findViewById(R.id.appSettingsList).findViewWithTag("car_reminders").performClick();
            android.app.AlertDialog form = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            // The form's fields share the parent of its first EditText and are reached by
            // position: the reminder's name first, then a number, here 0.
            android.view.ViewGroup fields = (android.view.ViewGroup) AppDriver.find(form.getWindow().getDecorView(), EditText.class).getParent();
            ((EditText) fields.getChildAt(0)).setText("Замена масла");
            ((EditText) fields.getChildAt(1)).setText("0");
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            android.app.AlarmManager alarms = AppDriver.app().getSystemService(android.app.AlarmManager.class);
            // The next scheduled alarm is fired by sending its PendingIntent directly, then the
            // looper is idled so its notification is posted.
            shadowOf(alarms).peekNextScheduledAlarm().operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            android.app.NotificationManager notifications = AppDriver.app().getSystemService(android.app.NotificationManager.class);
            // The first posted notification carries the reminder's name as its text.
            assertEquals("Замена масла", shadowOf(notifications).getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TEXT));
        }
    }
}
