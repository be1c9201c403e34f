/*
 * Starts a background device registration for the stored device token, with at most one
 * registration thread started while the flag is set. tryRegisterDevice returns false when no token
 * is stored, or when it has just started or skipped a run. It returns true only while the current
 * time is still before retryAfterMillis.
 */
package app.orders;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class DeviceTokenRegistrar {
    public static final AtomicBoolean registering = new AtomicBoolean(false);
    /**
     * Epoch milliseconds before which no registration is started. It is volatile, so a value
     * written on another thread is seen here.
     */
    public static volatile long retryAfterMillis;

    public static boolean tryRegisterDevice(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE);
        String token = prefs.getString("device_token", "");
        if (token == null) {
            token = "";
        }
        if (StringsKt.isBlank(token)) {
            return false;
        }
        if (System.currentTimeMillis() < retryAfterMillis) {
            return true;
        }
        // The thread gets the application context rather than the caller's context.
        Context appContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
        // Only one registration runs at a time
        if (registering.compareAndSet(false, true)) {
            Thread t = new Thread(new RegistrationRunnable(1, appContext, token));
            t.start();
        }
        return false;
    }
}
