package app.orders;

import android.app.Activity;
import android.widget.Toast;

/**
 * Checks the device's registration with the relay (DeviceTokenRegistrar), at once when forced,
 * and says that the check runs; its outcome goes to the event log.
 */
public final class SettingsBackgroundTask implements Runnable {
    private final Activity activity;
    private final boolean force;

    public SettingsBackgroundTask(Activity activity, boolean force) {
        this.activity = activity;
        this.force = force;
    }

    @Override
    public void run() {
        if (force) DeviceTokenRegistrar.retryAfterMillis = 0L;
        boolean registered = !activity.getSharedPreferences("relay_settings_v12", Activity.MODE_PRIVATE).getString("device_token", "").isEmpty();
        DeviceTokenRegistrar.tryRegisterDevice(activity);
        activity.runOnUiThread(() -> Toast.makeText(activity, registered ? "Проверяем регистрацию, итог — в журнале работы"
                : "Водитель не подключён", Toast.LENGTH_LONG).show());
    }
}
