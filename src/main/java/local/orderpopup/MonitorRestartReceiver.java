package local.orderpopup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts RelayPollingService only while orders are enabled (default true) and a non-blank device
 * token is stored.
 */
public final class MonitorRestartReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean enabled = context.getSharedPreferences("orders", 0).getBoolean("enabled", true);
        if (enabled) {
            String string = context.getSharedPreferences("relay_settings_v12", 0).getString("device_token", "");
            if (!kotlin.text.StringsKt.isBlank(string != null ? string : "")) {
                try {
                    context.startForegroundService(new Intent(context, RelayPollingService.class));
                } catch (Throwable error) {
                    // The start can throw when the platform refuses a foreground service start;
                    // the error is dropped instead of escaping the receiver.
                }
            }
        }
    }
}
