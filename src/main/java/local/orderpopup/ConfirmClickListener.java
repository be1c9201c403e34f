/*
 * Dialog confirm handler that sends a toggle through DriverOrdersRepair.load with a fixed enabled
 * value, which is never null, so load always treats it as a toggle rather than a status check.
 */
package local.orderpopup;

import android.app.Activity;
import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    private final String owner;
    private final DriverOrdersRepair.State created;
    private final Activity activity;
    private final boolean enabled;
    ConfirmClickListener(final String owner, final DriverOrdersRepair.State created, final Activity activity, final boolean enabled) { this.owner = owner; this.created = created; this.activity = activity; this.enabled = enabled; }

    @Override
    public void onClick(final DialogInterface ignored, final int which) {
        // Runs only if the captured owner still matches both the State's owner and the token now
        // stored on the device.
        if(owner.equals(created.owner) && owner.equals(DriverOrdersRepair.token(activity)))
            DriverOrdersRepair.load(activity, created, enabled);
    }
}
