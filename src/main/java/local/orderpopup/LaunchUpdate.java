/*
 * Runs AutoUpdates' check for the activity, passing false and no callback.
 */
package local.orderpopup;

import android.app.Activity;

public final class LaunchUpdate {
    public static void check(Activity activity) {
        AutoUpdates.check(activity, false, null);
    }
}
