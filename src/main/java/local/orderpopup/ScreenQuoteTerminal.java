/*
 * Gives an order card a final quote when normal delivery has not settled it: start posts a check
 * after an 8 second deadline and fail posts one at once, both to the main thread. apply rechecks
 * ScreenQuoteDelivery.allowed by reflection and reads the pending order from OrderPickerRepair's
 * static state. It then stores that order's quote through acceptScreenDelivery after finishDetails
 * rewrites it, so each of the two provider lines ends with a price or a default text.
 */
package local.orderpopup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public final class ScreenQuoteTerminal {
    private static Object field(Object holder, String name) throws Exception {
        java.lang.reflect.Field f = holder.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(holder);
    }

    /**
     * Reads context and token on the caller's thread and posts apply; a reflection failure is only
     * logged.
     */
    public static void fail(Object holder, String id, long epoch) {
        try {
            Context c = (Context) field(holder, "context");
            String token = (String) field(holder, "token");
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        public void run() {
                            Log.i("PrideQuoteTerminal",
                                    "failure applied="
                                            + apply(c, token, id, epoch));
                        }
                    });
        } catch (Exception e) {
            Log.w("PrideQuoteTerminal", "capture", e);
        }
    }

    public static void start(
            Object holder, String id, long epoch) {
        try {
            Context c = (Context) field(holder, "context");
            String token = (String) field(holder, "token");
            // Fires 8000 ms after the call; apply's checks of allowed and the pending order id
            // decide whether anything is stored.
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        public void run() {
                            Log.i("PrideQuoteTerminal",
                                    "deadline applied="
                                            + apply(c, token, id, epoch));
                        }
                    }, 8000L);
        } catch (Exception e) {
            Log.w("PrideQuoteTerminal", "deadline capture", e);
        }
    }

    /**
     * Keeps other non-blank lines in their order and appends one line per provider at the end.
     */
    static String finishDetails(String sourceDetails) {
        String[] names = {"Яндекс", "Fasten"};
        // Default text per provider, replaced only when a matching line carries a value containing
        // the ruble sign.
        String[] prices = {"недоступен", "недоступен"};
        StringBuilder rest = new StringBuilder();
        String source = sourceDetails == null ? "" : sourceDetails;
        for (String line : source.split("\n")) {
            // Strips leading characters that are neither letters nor digits, such as bullets,
            // before matching markers.
            String normal = line.trim().replaceAll("^[^\\p{L}\\p{N}]+", "");
            boolean known = false;
            for (int i = 0; i < names.length; i++) {
                // Accepts both the long prefixed marker and the bare name followed by a colon.
                String marker = "Наш расчёт " + names[i] + ":";
                if (!normal.startsWith(marker)) {
                    marker = names[i] + ":";
                }
                if (normal.startsWith(marker)) {
                    String value = normal.substring(marker.length()).trim();
                    // A matched line without a price is still dropped, so that provider keeps the
                    // default text; for example a bullet line with the second name and 450 ₽
                    // yields the second appended line with 450 ₽.
                    if (value.contains("₽")) {
                        prices[i] = value;
                    }
                    known = true;
                }
            }
            // Unmatched lines are kept as written, without trimming or prefix stripping.
            if (!known && !line.trim().isEmpty()) {
                if (rest.length() > 0) {
                    rest.append('\n');
                }
                rest.append(line);
            }
        }
        for (int i = 0; i < names.length; i++) {
            if (rest.length() > 0) {
                rest.append('\n');
            }
            rest.append("Наш расчёт ")
                    .append(names[i])
                    .append(": ")
                    .append(prices[i]);
        }
        return rest.toString();
    }

    /**
     * True only when delivery is still allowed, the pending order_id equals id and
     * acceptScreenDelivery accepts the rewritten quote.
     */
    static boolean apply(
            Context c, String token, String id, long epoch) {
        try {
            java.lang.reflect.Method allowed =
                    Class.forName(
                            "local.orderpopup.ScreenQuoteDelivery")
                            .getDeclaredMethod("allowed",
                                    Context.class, String.class,
                                    String.class, long.class);
            allowed.setAccessible(true);
            if (!(Boolean) allowed.invoke(null, c, token, id, epoch)) {
                return false;
            }
            Class<?> picker =
                    Class.forName(
                            "local.orderpopup.OrderPickerRepair");
            java.lang.reflect.Field stateField =
                    picker.getDeclaredField("state");
            stateField.setAccessible(true);
            Object state = stateField.get(null);
            JSONObject pending =
                    (JSONObject) state.getClass()
                            .getMethod("get", boolean.class, long.class)
                            .invoke(state, true, System.currentTimeMillis());
            // A null result means nothing is pending; a different order id means the card has
            // moved on.
            if (pending == null
                    || !id.equals(pending
                            .optString("order_id"))) {
                return false;
            }
            String details = (String) state.getClass()
                    .getMethod("quote", JSONObject.class)
                    .invoke(state, pending);
            java.lang.reflect.Method accept =
                    picker.getMethod("acceptScreenDelivery",
                            Context.class, String.class, String.class,
                            long.class, String.class);
            // A null quote becomes just the two default provider lines.
            return (Boolean) accept.invoke(null,
                    c, token, id, epoch, finishDetails(details));
        } catch (Exception e) {
            Log.w("PrideQuoteTerminal", "apply", e);
            return false;
        }
    }
}
