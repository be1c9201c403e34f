/*
 * Called with the HTTP code and the reply, it clears the pending action, stores a failure text
 * that is empty on success, shows a toast, then has the screen redraw its buttons and resync the
 * current order.
 */
package app.orders;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import local.orderpopup.MainActivity;

import org.json.JSONObject;

/** The relay's answer to an order action from the home screen: frees the slot and shows the outcome. */
public final class ActionResultCallback implements Function2<Integer, JSONObject, Unit> {
    public final MainActivity activity;
    public final OrderAction order;
    public final String attemptId;

    public ActionResultCallback(MainActivity activity, OrderAction order, String attemptId) {
        this.activity = activity;
        this.order = order;
        this.attemptId = attemptId;
    }

    @Override
    public Unit invoke(Integer code, JSONObject reply) {
        // Identity check: the slot is freed only if it still holds this same object.
        if (activity.orderSlot.current == order) activity.orderSlot.current = null;
        // Success needs HTTP 200 and a true "ok"; otherwise the relay's message, or a text naming
        // the code, is shown.
        boolean ok = code == 200 && reply.optBoolean("ok");
        activity.orderFallbackText = ok ? "" : reply.optString("message", "Действие не подтверждено (" + code + ")");
        activity.showToast(ok ? "Действие принято. Обновляем статус…" : activity.orderFallbackText);
        activity.refreshOrderButtons();
        activity.syncCurrentOrder();
        return Unit.INSTANCE;
    }
}
