/*
 * Keeps one unread total in private preferences, changed through add and clear, each of which then
 * refreshes the floating chat badge; unread reads it back with 0 as the default.
 */
package app.orders;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import local.orderpopup.FloatingChatBadge;
import local.orderpopup.R;

/** The unread count of the driver chats, kept across restarts (prefs chat_counter "unread"). */
public final class ChatCounter {
    public static final ChatCounter instance = new ChatCounter();

    private ChatCounter() {
    }

    public int unread(Context context) {
        return context.getSharedPreferences("chat_counter", Context.MODE_PRIVATE).getInt("unread", 0);
    }

    public void add(Context context, int count) {
        // Clamps at 0: unread 3 plus add(-5) stores 0, not -2.
        context.getSharedPreferences("chat_counter", Context.MODE_PRIVATE).edit().putInt("unread", Math.max(0, unread(context) + count)).apply();
        FloatingChatBadge.refresh(context);
    }

    public void clear(Context context) {
        context.getSharedPreferences("chat_counter", Context.MODE_PRIVATE).edit().putInt("unread", 0).apply();
        FloatingChatBadge.refresh(context);
    }

    /** After a restart the unread messages are announced again, since their notifications are gone. */
    public void onBootCompleted(Context context) {
        int count = unread(context);
        if (count <= 0) return;
        // Channels are created first because the notification goes to the community chat channel,
        // which must exist on Android 8 and later.
        ChatNotifications.ensureChannel(context);
        // The fixed id 7100 makes a repeated call replace the one notification.
        context.getSystemService(NotificationManager.class).notify(7100, new NotificationCompat.Builder(context,
                ChatNotifications.channelId("community")).setSmallIcon(R.drawable.ic_stat_pride)
                .setContentTitle("Чат водителей").setContentText("Непрочитанных сообщений: " + count).setAutoCancel(true).build());
    }
}
