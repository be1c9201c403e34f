/*
 * Opens the self-check screen with a device token stored and network checks turned off by the
 * skip_network extra. It then reads the first view of the content, whose text must begin with
 * PASS.
 */
package local.orderpopup;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The self-check screen runs its checks against the app's own classes and shows that all pass. */
@RunWith(RobolectricTestRunner.class)
public class SelfCheckTest {
    @Test
    public void everyCheckPasses() {
        // The token goes under the same preferences name and key that RouteQuoteTest writes.
        AppDriver.app().getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).edit().putString("device_token", "token-1").commit();
        RepairCheckActivity activity = Robolectric.buildActivity(RepairCheckActivity.class,
                new Intent(AppDriver.app(), RepairCheckActivity.class).putExtra("skip_network", true)).setup().get();
        String result = ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        // Only the prefix is checked; the full text serves as the failure message.
        assertTrue(result, result.startsWith("PASS "));
    }
}
