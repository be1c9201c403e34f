/*
 * Checks the reminder alarm for a confirmed pre-order. The driver-app card shown to the
 * accessibility service gives a pre-order time two hours ahead and a nine-minute road to the
 * client. Once polling picks up the relay's pre-order, an alarm aimed at PreorderReminders must
 * fire at that time less the road and the ten-minute margin set in preferences. Firing the alarm
 * posts notification 7400, and turning reminders off in Settings removes the alarm.
 */
package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import androidx.appcompat.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** A pre-order the relay confirms reminds the driver to leave: at its time less the road to the client and the margin. */
@RunWith(RobolectricTestRunner.class)
public class PreorderReminderTest extends SignedInTest {
    /**
     * Picks the scheduled alarm whose PendingIntent targets PreorderReminders and ignores any
     * other alarms; it returns null if there is none.
     */
    static ShadowAlarmManager.ScheduledAlarm reminder() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(AppDriver.app().getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(PreorderReminders.class.getName())) return alarm;
        return null;
    }

    @Test
    public void aConfirmedPreorderRemindsAtItsTimeLessTheRoadAndTheMarginAndNotOnceRemindersAreOff() throws Exception {
        AppDriver.parkMember();
        AppDriver.app().getSharedPreferences("preorder_reminders", 0).edit().putBoolean("enabled", true).putInt("minutes", 10).commit();
        // Seconds and nanos are zeroed because the card shows only HH:mm, so the expected trigger
        // is built from whole minutes.
        LocalTime time = LocalTime.now().plusHours(2).withSecond(0).withNano(0);
        // The driver app's card: the pre-order's time and the road to the client.
        ScreenReaderTest.show(Robolectric.setupService(YandexProAccessibilityService.class), "Эконом",
                "Предзаказ к " + time.format(DateTimeFormatter.ofPattern("HH:mm")), "3,4 км · 9 мин", "Садовая улица, 1", "Ленина улица, 5", "Принять");
        relay.order("79990000001", "p1", "Садовая улица, 1", "Ленина улица, 5", "econom", 500, 8).put("is_preorder", true);
        Robolectric.buildService(RelayPollingService.class).create().startCommand(0, 1);
        AppDriver.await(() -> reminder() != null);
        // If adding two hours wrapped past midnight, the card's time falls on the next day; for
        // example, at 23:30 the time becomes 01:30 tomorrow.
        LocalDate day = time.isBefore(LocalTime.now()) ? LocalDate.now().plusDays(1) : LocalDate.now();
        // The road takes 9 minutes and the margin is 10, so the expected trigger is 19 minutes
        // before the pre-order, in local time, as epoch millis.
        assertEquals(day.atTime(time).minusMinutes(9 + 10).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), reminder().triggerAtTime);
        reminder().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = AppDriver.app().getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(7400));

        // Turned off in Settings: the alarm goes.
        AppSettingsActivity settings = SettingsTest.open();
        AlertDialog dialog = SettingsTest.tap(settings, R.id.reminders);
        ((CheckBox) AppDriver.find(dialog.getWindow().getDecorView(), CheckBox.class)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(reminder());
    }
}
