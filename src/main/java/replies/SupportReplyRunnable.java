package replies;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.orders.ChatCounter;
import app.orders.ChatNotifications;
import local.orderpopup.R;

/** A support agent's reply, pushed by the relay: counted unread, and announced in the support chat's channel unless its switch is off. */
public final class SupportReplyRunnable implements Runnable {
    public final Context context;
    public final Map<String, String> data;
    public final RemoteMessage message;
    public final int kind;

    public SupportReplyRunnable(Context context, Map<String, String> data, RemoteMessage message, int kind) {
        this.context = context;
        this.data = data;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void run() {
        String text = data.get("body") != null ? data.get("body") : data.get("text");
        ChatNotifications.ensureChannel(context);
        ChatCounter.instance.add(context, 1);
        // A silenced support chat is only counted, as ChatNotificationRepair does for the others.
        if (!context.getSharedPreferences("chat_notifications", Context.MODE_PRIVATE).getBoolean("support", true)) return;
        context.getSystemService(NotificationManager.class).notify(7200, new NotificationCompat.Builder(context,
                ChatNotifications.channelId("support")).setSmallIcon(R.drawable.ic_stat_pride).setContentTitle("Ответ поддержки")
                .setContentText(text == null ? "Новое сообщение в поддержке" : text).setAutoCancel(true).build());
    }
}
