package local.orderpopup;

import android.content.Context;

import org.json.JSONObject;

/** Keeps an order's destination when a later snapshot of the same order comes without it. */
public final class ArrivalDestinationRepair {
    private static JSONObject known;

    private ArrivalDestinationRepair() {
    }

    public static synchronized JSONObject enrich(Context context, JSONObject payload) {
        if (payload == null) return null;
        if (!payload.optString("address_to").trim().isEmpty()) {
            known = payload;
            return payload;
        }
        return known == null ? payload : LateRouteRepair.fresh(known, payload);
    }
}
