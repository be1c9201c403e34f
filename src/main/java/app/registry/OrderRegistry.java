package app.registry;

import app.orders.TariffQuoteParser;

import org.json.JSONException;
import org.json.JSONObject;

/** Helpers shared by the order screens and the relay replies. */
public final class OrderRegistry {
    private OrderRegistry() {
    }

    /** A finite number under key; anything else is refused, as the quote checks do. */
    public static double readNumber(JSONObject object, String key) throws JSONException {
        return TariffQuoteParser.requireNumber(object, key, -Double.MAX_VALUE, Double.MAX_VALUE);
    }
}
