/*
 * Background runnable that calls DriverOrdersRepair.request for one State and posts the outcome to
 * the main thread. It applies the result with the same rules as the callback inside
 * DriverOrdersRepair.load. Stale results are discarded, failures reset the button to a re-check,
 * and successes update its text, visibility and toast.
 */
package local.orderpopup;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

class RequestTask implements Runnable {
    private final Activity activity;
    private final String owner;
    private final Boolean enabled;
    private final DriverOrdersRepair.State state;
    RequestTask(final Activity activity, final String owner, final Boolean enabled, final DriverOrdersRepair.State state) { this.activity = activity; this.owner = owner; this.enabled = enabled; this.state = state; }

    @Override
    public void run() {
        JSONObject result = null;
        // Any exception, including a rejected server response, becomes a null result.
        try { result = DriverOrdersRepair.request(activity, owner, enabled); } catch(final Exception ignored) { }
        final JSONObject loaded = result;
        DriverOrdersRepair.handler.post(new Runnable() {
            @Override public void run() {
                // busy is cleared even when the result is then discarded, so a later load is not
                // blocked.
                state.busy = false;
                if(activity.isFinishing() || DriverOrdersRepair.states.get(activity) != state || !owner.equals(DriverOrdersRepair.token(activity))) return;
                state.button.setEnabled(true);
                if(loaded == null) {
                    // A failed toggle always resets the button; a failed check resets it only when
                    // no confirmed data exists yet.
                    if(enabled != null || state.data == null) {
                        state.data = null;
                        state.button.setText("Проверить приём заказов");
                        state.button.setVisibility(View.VISIBLE);
                        if(enabled != null) Toast.makeText(activity, "Яндекс не подтвердил изменение. Проверьте приём заказов ещё раз.", Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                state.data = loaded;
                state.button.setText(loaded.optBoolean("enabled") ? "Не получать заказы" : "Получать заказы");
                // The button stays visible unless the server reports enabled but not online.
                state.button.setVisibility(loaded.optBoolean("online") || !loaded.optBoolean("enabled") ? View.VISIBLE : View.GONE);
                if(enabled != null) Toast.makeText(activity, loaded.optBoolean("enabled") ? "Приём заказов включён" : "Приём заказов выключен", Toast.LENGTH_LONG).show();
            }
        });
    }
}
