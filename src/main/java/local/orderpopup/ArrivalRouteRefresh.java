/*
 * Keeps the active order's destination and price current while an order is waiting at the pickup.
 * capture turns a list of visible route points into an updated order through changed and hands it
 * to BotIncomingRepair.read. poll starts at most one repeating main-thread loop per token|order_id
 * key, stored in pollKey, that calls ArrivalPriceRepair.refresh every 5 seconds. Clearing pollKey
 * or replacing it with another key stops the loop on its next tick.
 */
package local.orderpopup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ArrivalRouteRefresh {
  private static final Handler handler = new Handler(Looper.getMainLooper());
  private static String pollKey = "";

  /**
   * Lowercases, folds ё to е and strips every non-letter, non-digit; null gives "". For example,
   * "Ул. Ёлкина, 5" becomes "улелкина5".
   */
  static String normal(String value) {
    return value == null ? "" : value.toLowerCase(Locale.ROOT).replace('ё', 'е').replaceAll("[^\\p{L}\\p{N}]", "");
  }

  /**
   * Treats the first point as pickup, the last as destination and the rest as stops, and returns
   * null when there is nothing to apply. The pickup must match the order's after normalising and
   * must differ from the destination.
   */
  public static JSONObject changed(JSONObject previous, List<String> current) throws Exception {
    if (previous == null || current == null || current.size() < 2 || !previous.optBoolean("active") ||
        !"waiting".equals(previous.optString("status")) || previous.optString("order_id").isEmpty()) return null;
    String start = current.get(0), finish = current.get(current.size() - 1);
    if (normal(start).isEmpty() || normal(finish).isEmpty() ||
        !normal(start).equals(normal(previous.optString("address_from"))) ||
        normal(start).equals(normal(finish))) return null;
    JSONArray stops = new JSONArray();
    for (int index = 1; index < current.size() - 1; index++) {
      // One blank middle point rejects the whole list rather than dropping that stop.
      if (normal(current.get(index)).isEmpty()) return null;
      stops.put(current.get(index));
    }
    JSONArray previousStops = previous.optJSONArray("stops");
    // Nothing changed when both the destination and the stop list match; stops are compared as
    // JSON text, with absent stops counting as "[]".
    if (normal(finish).equals(normal(previous.optString("address_to"))) &&
        (previousStops == null ? "[]" : previousStops.toString()).equals(stops.toString())) return null;
    JSONObject updated = new JSONObject(previous.toString());
    updated.put("address_to", finish);
    updated.put("stops", stops);
    return updated;
  }

  /**
   * Form-encodes the id as a query value; "a b" becomes "a+b".
   */
  public static String endpoint(String orderId) {
    try { return "/api/orders/arrival-details?order_id=" + URLEncoder.encode(orderId, "UTF-8"); }
    catch (Exception e) { throw new IllegalArgumentException(e); }
  }

  public static void poll(Context context) {
    try {
      JSONObject order = OrderPickerRepair.currentJson(context);
      String token = context.getSharedPreferences("relay_settings_v12", 0).getString("device_token", "");
      String key = token + "|" + order.optString("order_id");
      if (!eligible(context, order, token)) {
        pollKey = "";
        return;
      }
      // A loop for this key is already running; returning keeps repeated calls from stacking a
      // second loop.
      if (key.equals(pollKey)) return;
      pollKey = key;
      Context app = context.getApplicationContext();
      handler.post(new Runnable() {
        @Override
        public void run() {
          try {
            JSONObject fresh = OrderPickerRepair.currentJson(app);
            String token = app.getSharedPreferences("relay_settings_v12", 0).getString("device_token", "");
            // Stops when pollKey was cleared or taken over by another order or token.
            if (!key.equals(pollKey)) return;
            // Re-reads the order and token on each tick and ends the loop once either changes or
            // the order stops being eligible.
            if (!key.equals(token + "|" + fresh.optString("order_id")) || !eligible(app, fresh, token)) {
              pollKey = "";
              return;
            }
            ArrivalPriceRepair.refresh(app, fresh);
            // Reschedules itself every 5000 ms; the loop ends only through the returns above or an
            // exception.
            handler.postDelayed(this, 5000);
          } catch (Exception ignored) {
            pollKey = "";
          }
        }
      });
    } catch (Exception e) {
      pollKey = "";
    }
  }

  /**
   * True for an active waiting order with an id that lacks a destination or has a price that is
   * missing, NaN, infinite or at most 0. For example, price 0 with an address set gives true.
   */
  public static boolean needsRefresh(JSONObject order) {
    if (order == null || !order.optBoolean("active") || !"waiting".equals(order.optString("status")) ||
        order.optString("order_id").isEmpty()) return false;
    double fare = order.optDouble("price", Double.NaN);
    boolean priced = !Double.isNaN(fare) && !Double.isInfinite(fare) && fare > 0;
    return order.optString("address_to").trim().isEmpty() || !priced;
  }

  /**
   * Also requires OrderSession.isActive() to return TRUE (called reflectively) and
   * ScreenOrderFallbackRepair.arrivalStillVisible for the pickup now. Exceptions propagate, and
   * callers then clear pollKey.
   */
  private static boolean eligible(Context context, JSONObject order, String token) throws Exception {
    return !token.isEmpty() && needsRefresh(order) && Boolean.TRUE.equals(Class.forName("app.orders.OrderSession")
        .getMethod("isActive").invoke(null)) && ScreenOrderFallbackRepair.arrivalStillVisible(
            token, order.optString("address_from"), System.currentTimeMillis());
  }

  public static void capture(Context context, List<String> points) {
    try {
      JSONObject previous = OrderPickerRepair.currentJson(context);
      JSONObject changed = changed(previous, points);
      if (changed != null) {
        BotIncomingRepair.read(context, changed);
        Log.i("PrideArrivalRoute", "Visible destination changed; route recalculation dispatched");
      }
    } catch (Exception e) {
      Log.w("PrideArrivalRoute", "destination transition", e);
    }
  }
}
