package local.orderpopup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Polls the relay for the driver's orders while orders are on and a driver is registered, every
 * few seconds: the current order, the order live now (the offer shown, else the one the driver is
 * on) and the order taken during a ride (next), handed to the order state as the screens and the
 * window read them.
 */
public class RelayPollingService extends Service {
    static final String CHANNEL = "relay_polling";
    static final long PERIOD_MS = 3000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean running;
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            final String token = getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getString("device_token", "");
            if (token.isEmpty() || !getSharedPreferences("orders", Context.MODE_PRIVATE).getBoolean("enabled", true)) {
                stopSelf();
                return;
            }
            worker.execute(() -> {
                final JSONObject current = get("/api/orders/current", token);
                final JSONObject live = get("/api/orders/live", token);
                final String currentId = current != null && current.optBoolean("active") ? current.optString("order_id") : "";
                JSONObject next = null;
                try {
                    if (!currentId.isEmpty()) next = get("/api/orders/next?current_order_id=" + java.net.URLEncoder.encode(currentId, "UTF-8"), token);
                } catch (java.io.UnsupportedEncodingException impossible) {
                }
                final JSONObject found = next;
                main.post(() -> {
                    if (!running) return;
                    if (current != null) {
                        OrderPickerRepair.current(RelayPollingService.this, token, 200, FleetOrderRepair.enrich(RelayPollingService.this, current));
                        PreorderReminders.confirmed(RelayPollingService.this, current);
                    }
                    ArrivalRouteRefresh.poll(RelayPollingService.this);
                    if (live != null && live.optBoolean("active")) BotIncomingRepair.read(RelayPollingService.this, live);
                    if (found != null) OrderPickerRepair.next(RelayPollingService.this, token, currentId, found);
                });
            });
            main.postDelayed(this, PERIOD_MS);
        }
    };

    /** The order feed's notification channel (its own notice, pre-order reminders), made if missing. */
    static NotificationManager channel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Приём заказов", NotificationManager.IMPORTANCE_LOW));
        return manager;
    }

    /** The relay's reply, or null; the current order's poll leaves its status in the event log (BotIncomingRepair.poll). */
    JSONObject get(String path, String token) {
        int status = 200;
        try {
            return OrderPickerRepair.request(this, token, path);
        } catch (Exception error) {
            // request names a refused answer "HTTP n"; a relay out of reach counts as 0.
            String message = String.valueOf(error.getMessage());
            status = message.matches("HTTP \\d+") ? Integer.parseInt(message.substring(5)) : 0;
            return null;
        } finally {
            if (path.equals("/api/orders/current")) BotIncomingRepair.poll(this, status);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        channel(this);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_stat_pride)
                .setContentTitle("Приём заказов включён").setOngoing(true).build();
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(1, notification);
        if (!running) {
            running = true;
            main.post(poll);
        }
        OverlayRecoveryRepair.start(this);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        main.removeCallbacks(poll);
        OverlayRecoveryRepair.stop();
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
