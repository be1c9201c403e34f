/*
 * Handles the server reply to a driver setting switch as a callback that takes the status code and
 * the JSON body. The constructor chosen sets the mode. The (toggle, activity, checked) form
 * handles the child_chair setting, and the (activity, toggle, checked) form handles the cashless
 * setting. On success the requested value is saved under driver_controls in shared preferences and
 * the driver info is refreshed. On failure the switch is reverted without firing its listener, and
 * a message from the reply or a local fallback is shown. Both paths re-enable the switch.
 */
package app.orders;

import android.widget.CompoundButton;

import local.orderpopup.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class ToggleCallback implements Function2 {
    public final int kind;

    public final CompoundButton toggle;
    public final MainActivity activity;
    public final boolean checked;

    public ToggleCallback(CompoundButton toggle, MainActivity activity, boolean checked) {
        // kind selects the branch in invoke; the two constructors differ only in parameter order.
        kind = 0;
        this.toggle = toggle;
        this.activity = activity;
        this.checked = checked;
    }

    public ToggleCallback(MainActivity activity, CompoundButton toggle, boolean checked) {
        kind = 1;
        this.activity = activity;
        this.toggle = toggle;
        this.checked = checked;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        try {
            Unit unit = Unit.INSTANCE;
            MainActivity activity = this.activity;
            CompoundButton toggle = this.toggle;
            boolean checked = this.checked;
            switch (kind) {
                case 0: {
                    // p1 must be an Integer status and p2 a JSONObject, or the casts throw
                    // ClassCastException.
                    final int code = (Integer) p1;
                    final JSONObject json = (JSONObject) p2;
                    Intrinsics.checkNotNullParameter(json, "json");
                    toggle.setEnabled(true);
                    if (code == 200) {
                        activity.getSharedPreferences("driver_controls", 0).edit().putBoolean("child_chair", checked).apply();
                        activity.refreshDriverInfo();
                        activity.showToast(checked ? "\u0414\u0435\u0442\u0441\u043A\u043E\u0435 \u043A\u0440\u0435\u0441\u043B\u043E \u0432\u043A\u043B\u044E\u0447\u0435\u043D\u043E \u0432 \u042F\u043D\u0434\u0435\u043A\u0441\u0435" : "\u0414\u0435\u0442\u0441\u043A\u043E\u0435 \u043A\u0440\u0435\u0441\u043B\u043E \u0432\u044B\u043A\u043B\u044E\u0447\u0435\u043D\u043E \u0432 \u042F\u043D\u0434\u0435\u043A\u0441\u0435");
                    } else {
                        // The listener is detached before setChecked so reverting the switch does
                        // not re-run the change handler. A new ToggleListener is attached
                        // afterwards.
                        toggle.setOnCheckedChangeListener(null);
                        toggle.setChecked(!checked);
                        toggle.setOnCheckedChangeListener(new ToggleListener(activity, 1));
                        // The fallback message is used only when the reply has no message key, and
                        // it embeds the status code.
                        String message = json.optString("message", "\u041D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u0438\u0437\u043C\u0435\u043D\u0438\u0442\u044C \u043A\u0440\u0435\u0441\u043B\u043E (" + code + ")");
                        Intrinsics.checkNotNullExpressionValue(message, "optString(...)");
                        activity.showToast(message);
                    }
                    break;
                }
                default: {
                    int code = (Integer) p1;
                    final JSONObject json = (JSONObject) p2;
                    Intrinsics.checkNotNullParameter(json, "json");
                    // The busy flag is cleared whatever the outcome, so the next payment change is
                    // not blocked.
                    activity.paymentModeBusy = false;
                    toggle.setEnabled(true);
                    // Confirmation needs status 200, ok and verified true, a cashless value that
                    // is an actual Boolean, and that value equal to the requested one. For
                    // example, a 200 reply carrying cashless=false for a request of true still
                    // counts as a failure.
                    final boolean confirmed = code == 200
                        && json.optBoolean("ok") && json.optBoolean("verified")
                        && json.opt("cashless") instanceof Boolean
                        && json.getBoolean("cashless") == checked;
                    if (confirmed) {
                        activity.paymentModeConfirmed = true;
                        activity.getSharedPreferences("driver_controls", 0).edit().putBoolean("cashless", checked).apply();
                        activity.refreshDriverInfo();
                        activity.showToast(checked ? "\u0411\u0435\u0437\u043D\u0430\u043B: \u043B\u0438\u043C\u0438\u0442 \u0441\u043E\u0445\u0440\u0430\u043D\u0451\u043D" : "\u041D\u0430\u043B\u0438\u0447\u043D\u044B\u0435 \u0438 \u0431\u0435\u0437\u043D\u0430\u043B: \u043B\u0438\u043C\u0438\u0442 \u0441\u043E\u0445\u0440\u0430\u043D\u0451\u043D");
                    } else {
                        // The switch reverts to the last saved value, defaulting to true when none
                        // was stored, rather than to !checked as in the chair branch.
                        boolean old = activity.getSharedPreferences("driver_controls", 0)
                            .getBoolean("cashless", true);
                        toggle.setOnCheckedChangeListener(null);
                        toggle.setChecked(old);
                        toggle.setOnCheckedChangeListener(new ToggleListener(activity, 0));
                        activity.refreshDriverInfo();
                        // detail is preferred over message, which is preferred over the local
                        // fallback text.
                        String message = json.optString("detail", json.optString("message",
                            "\u0418\u0437\u043C\u0435\u043D\u0435\u043D\u0438\u0435 \u043D\u0435 \u043F\u043E\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043D\u043E. \u041F\u0440\u043E\u0432\u0435\u0440\u044F\u044E \u0440\u0435\u0436\u0438\u043C \u0432 \u042F\u043D\u0434\u0435\u043A\u0441\u0435"));
                        Intrinsics.checkNotNullExpressionValue(message, "optString(...)");
                        activity.showToast(message);
                        // After an unconfirmed change the activity is asked to re-read the actual
                        // payment mode.
                        activity.syncPaymentMode();
                    }
                    break;
                }
            }
            // Function2 must return a value, so Unit is returned on both paths.
            return unit;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
