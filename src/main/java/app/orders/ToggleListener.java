package app.orders;

import android.widget.CompoundButton;

import local.orderpopup.CashlessVisualLock;
import local.orderpopup.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A driver switch on the home screen: kind 1 the child seat, kind 0 cashless payment. A change is
 * sent to the relay and kept only when the relay confirms it (ToggleCallback).
 */
public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final int kind;

    public ToggleListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton toggle, boolean checked) {
        String token = activity.buildOrderKey();
        toggle.setEnabled(false);
        try {
            if (kind == 1) {
                activity.sendRequest("/api/driver/child-chair", "POST", new JSONObject().put("enabled", checked), token,
                        new ToggleCallback(toggle, activity, checked));
            } else {
                activity.paymentModeBusy = true;
                activity.paymentModeConfirmed = false;
                CashlessVisualLock.begin(toggle);
                activity.sendRequest("/api/payment-mode", "POST", new JSONObject().put("cashless", checked), token,
                        new ToggleCallback(activity, toggle, checked));
            }
        } catch (JSONException impossible) {
            toggle.setEnabled(true);
        }
    }
}
