/*
 * Builds the window's OrderState from a pushed order payload. The title comes from the status, and
 * the summary holds the tariff, both addresses and the price. The state also carries the stops
 * list, the current time and the source "push".
 */
package parsing;

import java.util.ArrayList;
import java.util.List;

import app.orders.OrderState;
import local.orderpopup.ArrivalPriceRepair;
import local.orderpopup.ServicePriceRepair;

import org.json.JSONArray;
import org.json.JSONObject;

/** An order pushed by the relay (the payload of a push of type order), as the window shows it. */
public final class OrderParser {
    private OrderParser() {
    }

    public static OrderState parse(JSONObject payload) {
        String status = payload.optString("status", "incoming");
        // Unknown statuses get the generic title "Заказ", and a payload without a status counts as
        // incoming.
        String title = "incoming".equals(status) ? "Новый заказ" : "driving".equals(status) ? "Заказ принят"
                : "waiting".equals(status) ? "На месте" : "transporting".equals(status) ? "В пути" : "Заказ";
        List<String> stops = new ArrayList<>();
        JSONArray list = payload.optJSONArray("stops");
        for (int i = 0; list != null && i < list.length(); i++) stops.add(list.optString(i));
        StringBuilder summary = new StringBuilder();
        String tariff = ArrivalPriceRepair.fleetTariff(payload.optString("category"));
        // The tariff and price lines are added only when their helpers return non-empty text, so
        // the summary may start with the А line.
        if (!tariff.isEmpty()) summary.append("Тариф: ").append(tariff).append('\n');
        summary.append("А: ").append(payload.optString("address_from")).append('\n');
        // An empty destination shows as "не указана" in the summary, while the OrderState still
        // gets the empty string.
        summary.append("Б: ").append(payload.optString("address_to").isEmpty() ? "не указана" : payload.optString("address_to"));
        String price = ServicePriceRepair.priceText(payload, "");
        if (!price.isEmpty()) summary.append("\nЦена Яндекса: ").append(price);
        return new OrderState(title, summary.toString(), System.currentTimeMillis(), "push", payload.optString("address_from"),
                payload.optString("address_to"), status, payload.optString("order_id"), stops);
    }
}
