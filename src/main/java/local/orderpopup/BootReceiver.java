/*
 * On boot or after this package is replaced, updates the chat counter and reschedules the expense
 * alarm. If orders are enabled and a device token is stored, it also starts relay polling as a
 * foreground service.
 */
package local.orderpopup;

import app.orders.ChatCounter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;

public final class BootReceiver extends BroadcastReceiver {
    @Override public final void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches neither action.
        if (Arrays.asList(new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}).contains(intent != null ? intent.getAction() : null)) {
            ChatCounter.instance.onBootCompleted(context);
        }
        if (!Arrays.asList(new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}).contains(intent != null ? intent.getAction() : null)) return;
        // The midnight expense accrual is an alarm, which a reboot clears.
        HomeExpenses.schedule(context);
        // A missing "enabled" setting counts as enabled.
        if (!context.getSharedPreferences("orders", 0).getBoolean("enabled", true)) return;
        SharedPreferences p = context.getSharedPreferences("relay_settings_v12", 0);
        String t = p.getString("device_token", "");
        // A blank or whitespace-only token skips polling.
        if ((t != null ? t : "").trim().isEmpty()) return;
        Intent service = new Intent(context, RelayPollingService.class);
        context.startForegroundService(service);
    }
}
