/*
 * Requests an arrival-point quote for an active waiting order that has no destination yet. It
 * posts the order to a relay server on a background thread and shows placeholder text and then the
 * result through OrderPickerRepair.arrivalDetails on the main thread. The static fields key,
 * quoted, busy and generation are shared under the class lock. They suppress repeat requests for
 * the same token, order, pickup and category. Bumping generation on any reset or new request makes
 * older results get dropped. observe and read both clear this state once the order stops
 * qualifying.
 */
package local.orderpopup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class ArrivalQuoteRepair {
  /**
   * Main-thread handler that runs the placeholder update and the final state check and UI update.
   */
  static final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Start time in milliseconds of the latest request; used with key for the 60-second throttle.
   */
  private static long quoted;
  private static String key = "";
  static boolean busy;
  /**
   * Raised on every reset and every new request; a background result is applied only if its
   * captured revision still equals it.
   */
  static long generation;

  static String token(Context context) {
    return context.getSharedPreferences("relay_settings_v12", 0).getString("device_token", "");
  }

  /**
   * Qualifies an order only if it is non-null, active, has status "waiting" and a non-empty
   * order_id, and has a destination that is blank after trimming; address_to "  " qualifies, a
   * real address does not.
   */
  public static boolean handles(JSONObject order) {
    return order != null && order.optBoolean("active") && "waiting".equals(order.optString("status"))
        && !order.optString("order_id").isEmpty() && order.optString("address_to").trim().isEmpty();
  }

  public static void observe(JSONObject order) {
    // Clears the request key only while one is set, so a finished or replaced order drops any
    // in-flight result and the next qualifying order starts fresh.
    if (!handles(order)) synchronized (ArrivalQuoteRepair.class) {
      if (!key.isEmpty()) {
        key = "";
        generation++;
        busy = false;
      }
    }
  }

  /**
   * Formats yandex_price and fasten_price with no decimals when above zero and marks each
   * unavailable otherwise; a missing or non-numeric field counts as 0. For example, 412.6 becomes
   * "от 413 ₽".
   */
  public static String details(JSONObject order) {
    double yandex = order.optDouble("yandex_price", 0);
    return FastenSourceLabel.pointDetails(order, "Наш расчёт Яндекс: " + (yandex > 0
        ? String.format(Locale.ROOT, "от %.0f ₽", order.optDouble("yandex_price")) : "недоступен")
        + "\nНаш расчёт Fasten: " + (order.optDouble("fasten_price", 0) > 0
        ? String.format(Locale.ROOT, "от ≈%.0f ₽", order.optDouble("fasten_price")) : "недоступен"));
  }

  /**
   * Returns false only when the order does not qualify; it returns true even when nothing is sent
   * (no token, copy failed, throttled).
   */
  public static boolean read(Context context, JSONObject source) {
    if (!handles(source)) {
      synchronized (ArrivalQuoteRepair.class) {
        if (!key.isEmpty()) {
          key = "";
          generation++;
          busy = false;
        }
      }
      return false;
    }
    Context appContext = context.getApplicationContext();
    String owner = token(appContext);
    if (owner.isEmpty()) return true;
    JSONObject order;
    try {
      // Works on a copy parsed from the JSON text, so the background thread and posted callbacks
      // do not share the caller's object.
      order = new JSONObject(source.toString());
    } catch (Exception e) {
      return true;
    }
    OrderPickerRepair.live(appContext, order);
    // Deduplication key, for example "tok|17|Main St|econom"; a change in any of the four parts
    // forces a new request.
    String query = owner + "|" + order.optString("order_id") + "|" + order.optString("address_from")
        + "|" + order.optString("category");
    final long revision;
    synchronized (ArrivalQuoteRepair.class) {
      long now = System.currentTimeMillis();
      // The same key is skipped while a request is in flight or within 60,000 ms of its start; a
      // different key always replaces the current request's revision.
      if (query.equals(key) && (busy || now - quoted < 60000)) return true;
      key = query;
      quoted = now;
      busy = true;
      revision = ++generation;
    }
    handler.post(() -> OrderPickerRepair.arrivalDetails(appContext, owner, order,
        "Наш расчёт Яндекс: рассчитываем…\nНаш расчёт Fasten: рассчитываем…"));
    new Thread(() -> {
      JSONObject quote = null;
      HttpURLConnection connection = null;
      try {
        // A random id that the server must echo back before the response is accepted.
        String requestId = UUID.randomUUID().toString();
        JSONObject body = new JSONObject().put("order_id", order.optString("order_id"));
        FastenArrivalMode.pointBody(body);
        body.put("request_id", requestId);
        // The base URL comes from a static applySmsRelayUrl(Context) method on app.relay.RelayKt,
        // called reflectively; any failure lands in the catch and shows the unavailable text.
        String base = (String) Class.forName("app.relay.RelayKt")
            .getMethod("applySmsRelayUrl", Context.class).invoke(null, appContext);
        connection = (HttpURLConnection) new URL(base + "/api/orders/arrival-quote").openConnection();
        connection.setRequestMethod("POST");
        // A redirect is not followed, so a 3xx never equals 200 and yields no quote.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + owner);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        connection.setDoOutput(true);
        byte[] encoded = body.toString().getBytes("UTF-8");
        // The fixed length is the encoded byte count, which differs from the character count for
        // Cyrillic text.
        connection.setFixedLengthStreamingMode(encoded.length);
        OutputStream output = connection.getOutputStream();
        output.write(encoded);
        output.close();
        int code = connection.getResponseCode();
        // A 409 triggers OrderPickerRepair.refresh(appContext, false) and leaves the quote null.
        if (code == 409) OrderPickerRepair.refresh(appContext, false);
        if (code == 200) {
          InputStream input = connection.getInputStream();
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          byte[] chunk = new byte[2048];
          for (int read; (read = input.read(chunk)) != -1;) {
            // Bodies over 65,536 bytes abort through the catch and show the unavailable text.
            if (buffer.size() + read > 65536) throw new IOException("Response too large");
            buffer.write(chunk, 0, read);
          }
          input.close();
          JSONObject result = new JSONObject(new String(buffer.toByteArray(), "UTF-8"));
          // The result is kept only if it echoes this request_id, order_id and address_from; a
          // stale or mismatched reply counts as unavailable.
          if (requestId.equals(result.optString("request_id"))
              && order.optString("order_id").equals(result.optString("order_id"))
              && order.optString("address_from").equals(result.optString("address_from"))) quote = result;
        }
      } catch (Exception e) {
        Log.w("PrideArrivalQuote", "quote unavailable", e);
      } finally {
        if (connection != null) connection.disconnect();
      }
      final JSONObject result = quote;
      handler.post(() -> {
        synchronized (ArrivalQuoteRepair.class) {
          // A reset or newer request has moved generation on; leave busy as that newer owner set
          // it.
          if (revision != generation) return;
          busy = false;
        }
        // The device token changed while waiting, so the result belongs to another account.
        if (!owner.equals(token(appContext))) return;
        OrderPickerRepair.arrivalDetails(appContext, owner, order,
            result == null ? "Наш расчёт Яндекс: недоступен\nНаш расчёт Fasten: недоступен" : details(result), result);
      });
    }, "pride-arrival-point-quote").start();
    return true;
  }
}
