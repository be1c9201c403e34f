package local.orderpopup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Runs the car reminder check and schedules the next one. */
public final class CarReminderReceiver extends BroadcastReceiver {
    /**
     * Checks now, then schedules the next run.
     */
    public void onReceive(Context c, Intent i) {
        CarReminders.check(c); CarReminders.schedule(c);
    }
}
