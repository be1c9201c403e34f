/*
 * Receives push messages. Chat notifications are handled first; then the type field routes
 * app_update to an update check, order to the order window, and support_reply to a worker thread.
 * Any other message becomes a system notification built from its title and body. A new push token
 * is saved in preferences and then sent on a background thread.
 */
package local.orderpopup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

import app.orders.EventLog;
import app.orders.OrderOverlay;
import app.orders.OrderState;

import parsing.OrderParser;

import replies.SupportReplyRunnable;

import app.tasks.SendMessageTask;

public final class PrideFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public final void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // The string extras of the message, without the transport keys
        Map<String, String> data = remoteMessage.getData();
        if (ChatNotificationRepair.handle(this, data)) {
            return;
        }
        String type = (String) data.get("type");
        if (type != null) {
            // The hash codes only pre-select a branch; each is confirmed with equals, and a type
            // that fails the check falls through to the plain notification.
            int hashCode = type.hashCode();
            if (hashCode != -636248454) {
                if (hashCode != 106006350) {
                    if (hashCode == 1337476263 && type.equals("app_update")) {
                        AutoUpdates.check(this, false, null);
                        return;
                    }
                } else if (type.equals("order")) {
                    try {
                        // When the guard refuses, the message is dropped with no notification; any
                        // failure in parsing or display is swallowed the same way.
                        if (DispatchParkGuard.allowed(this)) {
                            String payload = (String) data.get("payload");
                            // A null payload is read as an empty object; the parser and
                            // BotIncomingRepair each get their own JSONObject, so changes made by
                            // one are not seen by the other.
                            OrderState orderCard = OrderParser.parse(new JSONObject(payload == null ? "{}" : payload));
                            EventLog.logger.record(this, "push_order", orderCard.summary);
                            // The order joins the order state that the window and the home screen read, and is
                            // priced, as a polled offer is.
                            BotIncomingRepair.read(this, new JSONObject(payload == null ? "{}" : payload));
                            // The popup preference defaults to true, so the window shows unless it
                            // was turned off.
                            if (getSharedPreferences("driver_preferences", 0).getBoolean("popup", true)) {
                                Handler handler = OrderOverlay.mainHandler;
                                OrderOverlay.tryShowOverlay(this, orderCard);
                            }
                        }
                        return;
                    } catch (Throwable failure) {
                        return;
                    }
                }
            } else if (type.equals("support_reply")) {
                new Thread(new SupportReplyRunnable(this, data, remoteMessage, 3)).start();
                return;
            }
        }
        // Data fields win over the notification part of the message, with fixed fallbacks when
        // both are absent.
        String title = (String) data.get("title");
        if (title == null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            title = notification != null ? notification.getTitle() : null;
            if (title == null) {
                title = "Приложение";
            }
        }
        String body = (String) data.get("body");
        if (body == null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            String notificationBody = notification != null ? notification.getBody() : null;
            body = notificationBody == null ? "Новое сообщение" : notificationBody;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NotificationManager.class);
        // Importance 4 is the platform's high importance; creating the channel on every message
        // ensures it exists before notify.
        notificationManager.createNotificationChannel(new NotificationChannel("pridepark_messages", "Сообщения", 4));
        // The id comes from the clock, so notifications posted in different milliseconds do not
        // replace each other.
        int notificationId = (int) (System.currentTimeMillis() % 2147483647L);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "pridepark_messages");
        builder.setSmallIcon(R.drawable.ic_stat_pride);
        builder.setContentTitle(title);
        builder.setContentText(body);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(body);
        builder.setStyle(style);
        builder.setAutoCancel(true);
        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public final void onNewToken(@NonNull String s) {
        // Mode 0 means private preferences; the token is stored before the send starts, so it is
        // kept even if sending fails.
        getSharedPreferences("firebase", 0).edit().putString("token", s).apply();
        new Thread(new SendMessageTask(this, 10, s)).start();
    }
}
