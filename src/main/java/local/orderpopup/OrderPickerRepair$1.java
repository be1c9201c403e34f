package local.orderpopup;

import android.content.Context;

import org.json.JSONObject;

/**
 * Refreshes the current order only if the token is unchanged, the same order is still current and
 * its payment is still unresolved.
 */
class OrderPickerRepair$1 implements Runnable {
    private final String owner;
    private final Context context;
    private final String id;

    OrderPickerRepair$1(String owner, Context context, String id) {
        this.owner = owner;
        this.context = context;
        this.id = id;
    }

    public void run() {
        JSONObject current = OrderPickerRepair.state.get(false, System.currentTimeMillis());
        if (owner.equals(OrderPickerRepair.token(context))
                && current != null
                && id.equals(current.optString("order_id"))
                && "Уточняется".equals(OrderSelectionState.payment(current,
                OrderPickerRepair.state.quote(current))))
            OrderPickerRepair.refresh(context, false);
    }
}
