/*
 * Delegates overlay recovery to OverlayRecoveryRepair.ensure.
 */
package local.orderpopup;

import android.content.Context;

public final class FleetOverlayRepair {
    public static void ensure(Context context) {
        OverlayRecoveryRepair.ensure(context);
    }
}
