package local.orderpopup;

import android.content.Context;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The order card that the driver app showed last, so that a server order for the same pickup
 * can take what it lacks (destination, tariff, card facts) from the screen.
 */
public final class ScreenOrderFallbackRepair {
    /** How long a card counts as still on screen after it was read. */
    static final long VISIBLE_MS = 15_000;
    private static JSONObject card;
    private static String cardOwner = "";
    private static long cardAt;

    private ScreenOrderFallbackRepair() {
    }

    /** Records the card that the screen shows now, for the driver with this token. */
    static synchronized void seen(String owner, JSONObject screenCard, long now) {
        card = screenCard;
        cardOwner = owner;
        cardAt = now;
    }

    private static String key(String address) {
        return address == null ? "" : address.toLowerCase(Locale.ROOT).replace('ё', 'е').replaceAll("[^а-яa-z0-9]", "");
    }

    /** The order with the fields it lacks filled from the card of the same pickup; never null. */
    public static synchronized JSONObject enrich(Context context, JSONObject payload) {
        if (payload == null || card == null || key(payload.optString("address_from")).isEmpty()
                || !key(payload.optString("address_from")).equals(key(card.optString("address_from")))) return payload;
        try {
            JSONObject order = new JSONObject(payload.toString());
            for (String field : new String[]{"address_to", "category", "pricing_facts"}) {
                Object own = order.opt(field);
                if ((own == null || own == JSONObject.NULL || own.toString().trim().isEmpty()) && card.has(field))
                    order.put(field, card.opt(field));
            }
            return order;
        } catch (Exception error) {
            return payload;
        }
    }

    /** Whether this driver's screen showed a card with this pickup within VISIBLE_MS. */
    public static synchronized boolean arrivalStillVisible(String token, String from, long now) {
        return card != null && token.equals(cardOwner) && now - cardAt >= 0 && now - cardAt <= VISIBLE_MS
                && !key(from).isEmpty() && key(from).equals(key(card.optString("address_from")));
    }
}
