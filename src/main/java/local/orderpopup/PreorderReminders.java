package local.orderpopup;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

import org.json.JSONObject;

import app.orders.ChatNotifications;
import app.orders.Timing;
import app.orders.TripMessageParser;

/**
 * Reminders to leave for a pre-order (Settings → "Напоминания о предзаказах", prefs
 * preorder_reminders "enabled" and "minutes"): once the relay confirms an accepted pre-order, one
 * alarm at the pre-order's time minus the road to the client (the last trip data read from the
 * card) minus the margin. It is set again when the margin changes, and cancelled when reminders
 * are off or the order ends. The alarm itself arrives here.
 */
public final class PreorderReminders extends BroadcastReceiver {
    /**
     * The relay's current order: an accepted pre-order keeps the time to leave for it (read from
     * the card's trip lines); any other order, or none, ends the one kept.
     */
    public static void confirmed(Context context, JSONObject current) {
        boolean preorder = current != null && current.optBoolean("active")
                && OrderSelectionState.currentPhase(current.optString("status"))
                && current.optBoolean("is_preorder", current.optBoolean("preorder"));
        String id = preorder ? current.optString("order_id") : "";
        if (id.equals(ChatNotifications.reminders(context).getString("order_id", ""))) return;
        Timing trip = TripMessageParser.last;
        if (!id.isEmpty() && (trip == null || trip.scheduled == null)) return;
        SharedPreferences.Editor kept = ChatNotifications.reminders(context).edit().putString("order_id", id);
        if (!id.isEmpty()) kept.putLong("leave", leave(trip, LocalDateTime.now()));
        kept.apply();
        schedule(context);
    }

    /**
     * When to leave: the pre-order's time ("HH:mm", or "HH:mm завтра"; a time already past is
     * tomorrow's) minus the minutes of the road to the client, in epoch milliseconds.
     */
    static long leave(Timing trip, LocalDateTime now) {
        String[] parts = trip.scheduled.split(" ");
        LocalDateTime at = LocalDate.from(now).atTime(LocalTime.parse(parts[0].length() == 4 ? "0" + parts[0] : parts[0]));
        if (parts.length > 1 && parts[1].equals("завтра") || at.isBefore(now)) at = at.plusDays(1);
        return at.minusMinutes(((Number) trip.pickup.getSecond()).longValue()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Sets the alarm for the kept pre-order with the margin of now, or cancels it (reminders off, no pre-order). */
    public static void schedule(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        PendingIntent alarm = PendingIntent.getBroadcast(context, 7400, new Intent(context, PreorderReminders.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        SharedPreferences prefs = ChatNotifications.reminders(context);
        if (!ChatNotifications.isReminderEnabled(context) || prefs.getString("order_id", "").isEmpty()) {
            alarms.cancel(alarm);
            return;
        }
        long at = prefs.getLong("leave", 0) - ChatNotifications.reminderMinutes(context) * 60_000L;
        // Without the exact-alarm permission Android may deliver it late, as the settings dialog says.
        if (ChatNotifications.canScheduleExact(context)) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm);
        else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ChatNotifications.isReminderEnabled(context) || ChatNotifications.reminders(context).getString("order_id", "").isEmpty()) return;
        NotificationManager manager = RelayPollingService.channel(context);
        manager.notify(7400, new NotificationCompat.Builder(context, RelayPollingService.CHANNEL).setSmallIcon(R.drawable.ic_stat_pride)
                .setContentTitle("Пора выезжать к предзаказу")
                .setContentText("Выезжайте сейчас, чтобы успеть к клиенту с запасом " + ChatNotifications.reminderMinutes(context) + " мин")
                .setAutoCancel(true).build());
    }
}
