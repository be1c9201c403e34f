package app.orders;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

/** Notification channels for the chats, and the preorder reminder settings. */
public final class ChatNotifications {
    private ChatNotifications() {
    }

    /** The chat block of a quote reply, if it has one. */
    public static ChatInfo parse(JSONObject root) {
        JSONObject chat = root.optJSONObject("chat");
        return chat == null ? null : new ChatInfo(chat);
    }

    public static String channelId(String chatKey) {
        return "chat_" + chatKey;
    }

    /** Creates the channels of the driver chats (support, community). */
    public static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(channelId("support"), "Поддержка", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(channelId("community"), "Чат водителей", NotificationManager.IMPORTANCE_DEFAULT));
    }

    static android.content.SharedPreferences reminders(Context context) {
        return context.getSharedPreferences("preorder_reminders", Context.MODE_PRIVATE);
    }

    public static boolean isReminderEnabled(Context context) {
        return reminders(context).getBoolean("enabled", false);
    }

    /** The margin before leaving for a preorder, 0 to 60 minutes. */
    public static int reminderMinutes(Context context) {
        return reminders(context).getInt("minutes", 10);
    }

    /** Whether Android lets the app set exact alarms. */
    public static boolean canScheduleExact(Context context) {
        return Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }
}
