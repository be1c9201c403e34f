package local.orderpopup;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.core.app.NotificationCompat;

import java.util.Map;

import app.orders.ChatCounter;
import app.orders.ChatNotifications;

/** Pushes about the driver chats: counted unread and announced in the chat's channel. */
public final class ChatNotificationRepair {
    private ChatNotificationRepair() {
    }

    /** The switches that let each chat announce its messages, into the box (prefs chat_notifications). */
    public static void settings(Context context, LinearLayout box) {
        final SharedPreferences prefs = context.getSharedPreferences("chat_notifications", Context.MODE_PRIVATE);
        String[][] chats = {{"community", "Сообщения чата водителей"}, {"support", "Ответы поддержки"}};
        for (final String[] chat : chats) {
            Switch toggle = new Switch(context);
            toggle.setText(chat[1]);
            toggle.setChecked(prefs.getBoolean(chat[0], true));
            toggle.setOnCheckedChangeListener((view, on) -> prefs.edit().putBoolean(chat[0], on).apply());
            box.addView(toggle);
        }
    }

    /** True when the push was a chat message and has been handled here; a silenced chat is only counted. */
    public static boolean handle(Context context, Map<String, String> data) {
        String type = data.get("type");
        if (!"chat".equals(type) && !"community_message".equals(type)) return false;
        String chat = data.get("chat") == null ? "community" : data.get("chat");
        ChatNotifications.ensureChannel(context);
        ChatCounter.instance.add(context, 1);
        if (!context.getSharedPreferences("chat_notifications", Context.MODE_PRIVATE).getBoolean(chat, true)) return true;
        String author = data.get("author") == null ? "Чат водителей" : data.get("author");
        context.getSystemService(NotificationManager.class).notify(7300, new NotificationCompat.Builder(context,
                ChatNotifications.channelId(chat)).setSmallIcon(R.drawable.ic_stat_pride).setContentTitle(author)
                .setContentText(data.get("text") == null ? "Новое сообщение" : data.get("text")).setAutoCancel(true).build());
        return true;
    }
}
