/*
 * Reports whether an incoming offer for a different order has arrived while the current assignment
 * is still active. It gets that offer by reflectively running OrderPickerRepair's prepare method
 * and then reading its static state field.
 */
package local.orderpopup;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public final class NextOfferGuard {
    /**
     * True only if the state is active and in a phase accepted by
     * OrderSelectionState.currentPhase, and the offer is incoming with a non-empty order_id that
     * differs from the state's. For example, state "A" with offer "B" gives true, and offer "A"
     * gives false. optString returns "" for absent keys, so an offer without an id fails.
     */
    public static boolean distinctOffer(JSONObject state, JSONObject offer) {
        return state != null && state.optBoolean("active")
                && OrderSelectionState.currentPhase(state.optString("status"))
                && offer != null && "incoming".equals(offer.optString("status"))
                && !offer.optString("order_id").isEmpty()
                && !offer.optString("order_id").equals(state.optString("order_id"));
    }

    /** Защищает текущее назначение от перехода к следующему входящему. */
    public static boolean preserve(Context context, JSONObject state) {
        try {
            if (state == null || !state.optBoolean("active")
                    || !OrderSelectionState.currentPhase(state.optString("status")))
                return false;
            // prepare is looked up as a declared static method and invoked with a null receiver
            // before the field is read, so the state it prepares is what gets read.
            Method prepare = OrderPickerRepair.class
                    .getDeclaredMethod("prepare", Context.class);
            prepare.setAccessible(true);
            prepare.invoke(null, context);
            Field field = OrderPickerRepair.class.getDeclaredField("state");
            field.setAccessible(true);
            // Any reflection failure, null field or failed cast lands in the catch and yields
            // false.
            JSONObject offer = ((OrderSelectionState) field.get(null))
                    .get(true, System.currentTimeMillis());
            return distinctOffer(state, offer);
        } catch (Exception ignored) {
            return false;
        }
    }
}
