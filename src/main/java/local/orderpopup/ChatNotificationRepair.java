package local.orderpopup;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.Map;

import app.orders.ChatCounter;
import app.orders.ChatNotifications;

/** Pushes about the driver chats: counted unread and announced in the chat's channel. */
public final class ChatNotificationRepair {
    private ChatNotificationRepair() {
    }

    /** True when the push was a chat message and has been handled here. */
    public static boolean handle(Context context, Map<String, String> data) {
        String type = data.get("type");
        if (!"chat".equals(type) && !"community_message".equals(type)) return false;
        String chat = data.get("chat") == null ? "community" : data.get("chat");
        ChatNotifications.ensureChannel(context);
        ChatCounter.instance.add(context, 1);
        String author = data.get("author") == null ? "Чат водителей" : data.get("author");
        context.getSystemService(NotificationManager.class).notify(7300, new NotificationCompat.Builder(context,
                ChatNotifications.channelId(chat)).setSmallIcon(R.drawable.ic_stat_pride).setContentTitle(author)
                .setContentText(data.get("text") == null ? "Новое сообщение" : data.get("text")).setAutoCancel(true).build());
        return true;
    }
}
