package local.orderpopup;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Applies a finished access check on the main thread. The token sent with the request is carried
 * along so a stale answer can be recognised.
 */
class DriverEntry$3$1 implements Runnable {
    private final DriverEntry.State entry;
    private final String token;
    final DriverEntry$3 owner;
    private final JSONObject response;
    private final int statusCode;

    DriverEntry$3$1(DriverEntry$3 owner, DriverEntry.State entry, String token, JSONObject response, int statusCode) {
        this.owner = owner;
        this.entry = entry;
        this.token = token;
        this.response = response;
        this.statusCode = statusCode;
    }

    @Override
    public void run() {
        String reason;
        // busy is cleared before any early return, so a later check can start even when this
        // result is dropped.
        this.entry.busy = false;
        if (!this.entry.closed && !this.entry.a.isFinishing()) {
            // The result is ignored if the stored token changed while the request ran.
            if (this.token.equals(DriverEntry.token(this.entry.a))) {
                boolean allowed = DriverEntry.allowed(this.response);
                if (allowed) {
                    DriverEntry.checkedToken = this.token;
                    boolean restored = false;
                    DriverEntry.checked = System.currentTimeMillis();
                    if (this.entry.cover != null) {
                        restored = true;
                    }

                    DriverEntry.clear(this.entry);
                    if (restored) {
                        BottomNav.ready(this.entry.a);
                    }

                    return;
                } else if ((this.response != null && this.response.has("allowed") && this.response.has("found") && this.response.has("blocked")
                        || this.statusCode == 401 || this.statusCode == 403)) {
                    DriverEntry.checkedToken = "";
                    DriverEntry.checked = 0L;
                    if (this.response == null) {
                        reason = "session_revoked";
                    } else {
                        reason = this.response.optString("reason");
                    }

                    // Mode 0 is MODE_PRIVATE, and this is the same preferences file that
                    // DriverEntry.token reads.
                    this.entry.a.getSharedPreferences("relay_settings_v12", 0).edit().remove("device_token").apply();

                    try {
                        Intent stop = new Intent();
                        stop.setClassName(this.entry.a.getPackageName(), "local.orderpopup.RelayPollingService");
                        this.entry.a.stopService(stop);
                    } catch (Exception ignored) {
                    }

                    DriverEntry.clear(this.entry);
                    DriverEntry.clear(this.entry);
                    Activity activity = this.entry.a;
                    String text;
                    if (reason.equals("blocked")) {
                        text = "Доступ к приложению заблокирован администратором";
                    } else {
                        text = "Водитель не найден или сессия отозвана. Выполните вход";
                    }

                    // Duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText(activity, text, 1).show();
                } else {
                    // A failed check keeps the token and shows the retry cover.
                    DriverEntry.cover(this.entry, "Не удалось проверить доступ. Проверьте интернет и повторите. Это не означает, что водитель заблокирован.");
                }
            }
        }
    }
}
