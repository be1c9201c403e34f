/*
 * Runnable that fetches a small JSON release record for either the admin or driver app, checks it
 * against the installed versionCode, and stores the outcome, the check time and the version name
 * in the launch_update preferences. When a newer version exists, it posts a long toast to the main
 * thread as long as the activity is still alive. Any failure leaves the state unavailable.
 */
package local.orderpopup;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Reads the release feed, records the result and hints at a newer version. */
class LaunchUpdateCheck implements Runnable {
    private final Context context;
    private final Activity activity;

    LaunchUpdateCheck(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void run() {
        String state = "unavailable";
        String latest = "";
        boolean available = false;
        try {
            // The admin app is detected by its exact package name; any other package is checked as
            // the driver app.
            String app = context.getPackageName()
                    .equals("local.pridepark.admin.repair") ? "admin" : "driver";
            URL url = new URL("https://updates.example/releases/"
                    + app + "/update.json");
            HttpURLConnection connection =
                    (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                connection.setUseCaches(false);
                // A non-200 response, a body over 32,768 bytes, or a record that fails validation
                // all throw, which leaves state unavailable and latest empty.
                if (connection.getResponseCode() != 200) throw new IOException();
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (body.size() + read > 32_768) throw new IOException();
                    body.write(buffer, 0, read);
                }
                input.close();
                JSONObject data = new JSONObject(body.toString("UTF-8"));
                int version = data.getInt("version_code");
                // The record must report ok, carry a positive version_code and name the same app,
                // so that a record for the other app is not compared against this install.
                if (!data.optBoolean("ok") || version <= 0 ||
                        !app.equals(data.optString("app"))) {
                    throw new IOException();
                }
                long installed = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0)
                        .versionCode;
                available = version > installed;
                latest = data.optString("version_name");
                state = available ? "available" : "current";
            } finally {
                connection.disconnect();
            }
        } catch (Exception ignored) { }
        // The result is written whether or not the check succeeded; running this on the main
        // thread throws on the network call and is recorded as unavailable.
        context.getSharedPreferences("launch_update", Context.MODE_PRIVATE)
                .edit()
                .putLong("checked_at", System.currentTimeMillis())
                .putString("state", state)
                .putString("version", latest)
                .apply();
        Log.i("PrideLaunchUpdate", "Launch check: " + state);
        if (available) {
            final String display = latest;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    // The toast is posted later, so it is skipped if the activity finished or was
                    // destroyed in the meantime.
                    if (activity.isFinishing() ||
                            activity.isDestroyed()) return;
                    Toast.makeText(activity,
                            "Доступна версия " + display +
                                    " · Настройки → Обновить вручную",
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
