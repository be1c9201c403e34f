/*
 * Shows or removes a bold label on an order card, depending on whether the order's category
 * resolves to the Везёт service. The label is found again by its tag, so repeated calls keep at
 * most one.
 */
package local.orderpopup;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Marks the card of an order of the "Везёт" service, whose price follows that service's tariff. */
public final class VezetCardLabel {
    static final String TAG = "vezet_label";

    private VezetCardLabel() {
    }

    public static void apply(LinearLayout root, JSONObject order) {
        View old = root.findViewWithTag(TAG);
        boolean vezet = order != null && "Везёт".equals(ServicePriceRepair.explicitService(order.optString("category")));
        if (!vezet) {
            if (old != null) root.removeView(old);
            return;
        }
        if (old != null) return;
        TextView label = new TextView(root.getContext());
        label.setTag(TAG);
        label.setText("Заказ сервиса Везёт");
        label.setTextSize(12);
        label.setTypeface(null, Typeface.BOLD);
        label.setTextColor(0xFFFFD45E);
        // Index min(1, count) puts the label second, below the first child, or first when the
        // layout is empty.
        root.addView(label, Math.min(1, root.getChildCount()));
    }
}
