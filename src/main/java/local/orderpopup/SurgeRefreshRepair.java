/*
 * Sets the next poll delay: 30 s for a reading that is available and not updating, otherwise 5 s;
 * networkStatus logs HTTP statuses.
 */
package local.orderpopup;

import android.util.Log;

import org.json.JSONObject;

public final class SurgeRefreshRepair {
    public static int delay(JSONObject value) {
        return value != null && value.optBoolean("available") && !value.optBoolean("updating")
                ? 30_000
                : 5_000;
    }

    public static void networkStatus(int status) {
        Log.i("PrideSurge", "HTTP " + status);
    }
}
