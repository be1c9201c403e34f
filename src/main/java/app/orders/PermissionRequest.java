/*
 * A dialog button listener that sends the user to a system settings screen chosen by kind,
 * whichever button was pressed.
 */
package app.orders;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** Opens the system screen for a permission: 0 the window over other apps, 1 screen reading, 2 exact alarms. */
public final class PermissionRequest implements DialogInterface.OnClickListener {
    private final int kind;
    private final Activity activity;

    public PermissionRequest(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The package URI opens the overlay and exact-alarm screens at this app's entry. The
        // accessibility screen takes no URI.
        Uri app = Uri.parse("package:" + activity.getPackageName());
        // Any kind other than 0 and 1 opens the exact-alarm screen.
        activity.startActivity(kind == 0 ? new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app)
                : kind == 1 ? new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                : new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, app));
    }
}
