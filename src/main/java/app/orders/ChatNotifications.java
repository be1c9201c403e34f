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

    /** Cities with published tariffs: id, name, latitude, longitude of the centre. */
    static final Object[][] REGIONS = {
            {"moscow", "Москва", 55.7558, 37.6173}, {"spb", "Санкт-Петербург", 59.9343, 30.3351},
            {"samara", "Самара", 53.1959, 50.1002}, {"tolyatti", "Тольятти", 53.5078, 49.4204},
            {"kazan", "Казань", 55.7963, 49.1088}, {"nizhny-novgorod", "Нижний Новгород", 56.3269, 44.0059},
            {"ekaterinburg", "Екатеринбург", 56.8389, 60.6057}, {"novosibirsk", "Новосибирск", 55.0084, 82.9357}};

    /** The city (id, name) whose centre is within 60 km of the point, nearest first; null elsewhere. */
    public static kotlin.Pair<String, String> findRegion(Context context, double lat, double lon) {
        Object[] best = null;
        float bestDistance = 60_000;
        for (Object[] region : REGIONS) {
            float[] distance = new float[1];
            android.location.Location.distanceBetween(lat, lon, (Double) region[2], (Double) region[3], distance);
            if (distance[0] <= bestDistance) {
                best = region;
                bestDistance = distance[0];
            }
        }
        return best == null ? null : new kotlin.Pair<>((String) best[0], (String) best[1]);
    }

    public static android.content.SharedPreferences reminders(Context context) {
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
