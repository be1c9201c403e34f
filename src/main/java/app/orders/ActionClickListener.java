/*
 * Handles a press on an order action button. It re-reads the activity's current order, looks up
 * the live entry through OrderRegistry, and compares it with the chosen action's id, action, state
 * and token. If all four match and no action is pending, it marks the action pending in the
 * activity's order slot and POSTs it. The reply goes to an ActionResultCallback that carries the
 * same activity, action and attempt id. Otherwise it shows a toast and asks the activity to resync
 * the current order.
 */
package app.orders;

import android.content.DialogInterface;

import local.orderpopup.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import app.registry.OrderRegistry;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final OrderAction order;
    public final String attemptId;

    public ActionClickListener(MainActivity activity, OrderAction order, String attemptId) {
        this.activity = activity;
        this.order = order;
        this.attemptId = attemptId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            var slot = activity.orderSlot;
            var current = activity.currentOrderJson;
            // The cached order JSON is dropped when the key stored on the activity no longer
            // equals a freshly built key, so a stale order is never matched against.
            if (!Intrinsics.areEqual(activity.orderKey, activity.buildOrderKey())) {
                current = null;
            }
            var orderKey = activity.buildOrderKey();
            var order = this.order;
            // Only proceed when no action is pending and the order still matches
            if (slot.current == null) {
                var action = order.action;
                var live = OrderRegistry.find(current, action, orderKey);
                if (live != null
                        && order.orderId.equals(live.orderId)
                        && action.equals(live.action)
                        && order.state.equals(live.state)
                        && Intrinsics.areEqual(order.token, live.token)) {
                    // The slot is filled before sending, so a repeated click while this request is
                    // in flight fails the null check above and falls through to the resync path.
                    slot.current = order;
                    activity.orderFallbackText = "";
                    activity.refreshOrderButtons();
                    var body = new JSONObject().put("order_id", order.orderId)
                        .put("action", action);
                    activity.sendRequest("/api/orders/action", "POST", body, order.token,
                        new ActionResultCallback(activity, order, attemptId));
                    return;
                }
            }
            activity.showToast("Заказ или водитель изменился. Проверьте текущий заказ.");
            activity.syncCurrentOrder();
        } catch (JSONException e) {
            // A JSONException from building the request body is rethrown unchecked, so it
            // propagates out of onClick without a throws clause.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
