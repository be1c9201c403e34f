package local.orderpopup;

import B2.i_2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.BaseBundle;
import android.os.Handler;

import com.google.firebase.messaging.FirebaseMessagingService;

import i2.j_2;
import i2.r_2;

import n.e_2;

import org.json.JSONObject;

import orders.OrderCard;
import orders.OrderLog;
import orders.OrderPopup;
import orders.OrderSwitch;
import orders.UpdateCheck;

import parsing.OrderParser;

import q0.x_2;

import replies.SupportReplyRunnable;

import tasks.SendMessageTask;

import y.l_2;

public final class PrideFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public final void c(r_2 remoteMessage) {
        // Collects the string extras of the message, without the transport keys
        if (remoteMessage.h == null) {
            e_2 collected = new e_2(0);
            BaseBundle bundle = remoteMessage.g;
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    String text = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                        collected.put(key, text);
                    }
                }
            }
            remoteMessage.h = collected;
        }
        e_2 data = remoteMessage.h;
        i_2.e(data, "getData(...)");
        // A message the chat handler consumes gets no further handling.
        if (ChatNotificationRepair.handle(this, data)) {
            return;
        }
        String type = (String) data.get("type");
        if (type != null) {
            // Type is matched by hash first and confirmed with equals; an unknown or missing type
            // falls through to a plain notification.
            int hashCode = type.hashCode();
            if (hashCode != -636248454) {
                if (hashCode != 106006350) {
                    if (hashCode == 1337476263 && type.equals("app_update")) {
                        new Thread(new UpdateCheck(this, false)).start();
                        return;
                    }
                } else if (type.equals("order")) {
                    try {
                        OrderSwitch orderSwitch = OrderSwitch.INSTANCE;
                        // When the switch is off the order is dropped without a notification; a
                        // missing payload parses as an empty object.
                        if (OrderSwitch.isEnabled()) {
                            String payload = (String) data.get("payload");
                            OrderCard orderCard = OrderParser.parse(new JSONObject(payload == null ? "{}" : payload));
                            OrderLog.instance.record(this, orderCard);
                            // The order is always logged; the popup shows only while the "popup"
                            // preference, true by default, is set.
                            if (getSharedPreferences("driver_preferences", 0).getBoolean("popup", true)) {
                                Handler handler = OrderPopup.handler;
                                OrderPopup.show(this, orderCard);
                            }
                        }
                        return;
                    } catch (Throwable failure) {
                        x_2.o(failure);
                        return;
                    }
                }
            } else if (type.equals("support_reply")) {
                new Thread(new SupportReplyRunnable(this, data, remoteMessage, 3)).start();
                return;
            }
        }
        // Title and body come from data, then the notification part, then fixed defaults.
        String title = (String) data.get("title");
        if (title == null) {
            j_2 notification = remoteMessage.a();
            title = notification != null ? (String) notification.a : null;
            if (title == null) {
                title = "Приложение";
            }
        }
        String body = (String) data.get("body");
        if (body == null) {
            j_2 notification = remoteMessage.a();
            String notificationBody = notification != null ? (String) notification.b : null;
            body = notificationBody == null ? "Новое сообщение" : notificationBody;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NotificationManager.class);
        // Re-creating an existing channel is harmless; 4 is NotificationManager.IMPORTANCE_HIGH.
        notificationManager.createNotificationChannel(new NotificationChannel("pridepark_messages", "Сообщения", 4));
        // Modulo Integer.MAX_VALUE keeps the id a non-negative int; distinct ids keep earlier
        // notifications from being replaced.
        int notificationId = (int) (System.currentTimeMillis() % 2147483647L);
        l_2 builder = new l_2(this, "pridepark_messages");
        builder.u.icon = R.drawable.ic_stat_pride;
        builder.e = l_2.b(title);
        builder.f = l_2.b(body);
        y.j_2 style = new y.j_2(0);
        style.f = l_2.b(body);
        builder.e(style);
        builder.c(16, true);
        notificationManager.notify(notificationId, builder.a());
    }

    @Override
    public final void d(String s) {
        i_2.f(s, "token");
        // The token is stored before the send starts, so it is kept even if sending fails.
        getSharedPreferences("firebase", 0).edit().putString("token", s).apply();
        new Thread(new SendMessageTask(this, 10, s)).start();
    }
}
