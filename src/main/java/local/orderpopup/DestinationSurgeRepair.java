/*
 * Adds a destination-surge label to an order card in the "incoming" stage and keeps it current by
 * polling a relay server. attach reads the card by reflection, checks eligible, requires a stored
 * device token, builds the label, then schedules a main-thread runnable. Each run reads a recent
 * location, fetches surge JSON on a background thread and posts the formatted text back to the
 * main thread. Polling stops once the label leaves the layout, the layout detaches or the device
 * token changes; display hands formatting to RubleSurgeDisplay with the selected tariffs.
 */
package local.orderpopup;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public final class DestinationSurgeRepair {
    /**
     * Returns true only for the "incoming" stage with a non-blank address that is not one of four
     * placeholder values after trimming and lowercasing; for example "  NULL " is rejected.
     */
    public static boolean eligible(String category, String address) {
        return "incoming".equals(category)
            && address != null
            && !address.trim().isEmpty()
            && !Arrays.asList("не указана", "неизвестно", "null", "—")
                  .contains(address.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Card fields "stage" and "destination" are read by reflection as category and address. Any failure here,
     * including a missing field or a failed cast, skips the label without an error.
     */
    public static void attach(final Context context, final LinearLayout layout, Object card) {
        try {
            final String category = (String) card.getClass().getField("stage").get(card);
            final String address = (String) card.getClass().getField("destination").get(card);
            if (!eligible(category, address)) return;
            // Runs before the token check, so it happens even when no label ends up being shown.
            DriverTariffsRepair.refresh(context);
            final String token = context.getSharedPreferences("relay_settings_v12", 0).getString("device_token", "");
            // Without a token no request can be authorized, so no label is added at all.
            if (token.isEmpty()) return;
            final TextView label = new TextView(context);
            RubleSurgeDisplay.bindDestination(label, token, address);
            label.setTextSize(16);
            label.setTextColor(0xffe5eaf0);
            label.setPadding(12, 8, 12, 8);
            RubleSurgeDisplay.restoreDestination(label);
            layout.addView(label);
            final Handler handler = new Handler(Looper.getMainLooper());
            // Polls the destination surge while the label stays in this panel and the token is unchanged.
            handler.postDelayed(new Runnable() {
                // Set while a request is in flight and cleared on the main thread when its result
                // arrives, so a run that fires meanwhile starts no second request.
                private boolean busy;
                public void run() {
                    // A failing check returns without posting again, which ends polling for good;
                    // when only busy is true, the in-flight request's callback schedules the next
                    // run instead.
                    if (label.getParent() != layout || !layout.isAttachedToWindow()
                        || !token.equals(context.getSharedPreferences("relay_settings_v12", 0).getString("device_token", ""))
                        || busy) return;
                    Location location = null;
                    try {
                        // Any reflection failure, including a missing class or method, leaves
                        // location null and takes the retry branch below.
                        location = (Location) RadarLocationRepair.class
                            .getMethod("current", Context.class).invoke(null, context);
                    } catch (Exception ignored) {}
                    // A fix older than 15 minutes (900000 ms) counts as absent; then the label
                    // keeps its restored text and the check repeats in 5 s without any request.
                    long ttl = 15L * 60L * 1000L;
                    if (location == null || System.currentTimeMillis() - location.getTime() > ttl) {
                        RubleSurgeDisplay.restoreDestination(label);
                        handler.postDelayed(this, 5_000);
                        return;
                    }
                    // Coordinates are copied before the thread starts, so the request uses the fix
                    // that passed the age check.
                    final double latitude = location.getLatitude();
                    final double longitude = location.getLongitude();
                    busy = true;
                    final Runnable poller = this;
                    new Thread(new Runnable() { public void run() {
                        JSONObject data = null;
                        HttpURLConnection connection = null;
                        try {
                            // The server base comes from the host app by reflection; a failure
                            // lands in the catch and leaves data null.
                            String base = (String) Class.forName("app.relay.RelayKt")
                                .getMethod("applySmsRelayUrl", Context.class).invoke(null, context);
                            connection = (HttpURLConnection) new URL(base + "/api/surge/destination?address="
                                + URLEncoder.encode(address, "UTF-8") + "&lat=" + latitude + "&lon=" + longitude).openConnection();
                            // The 6 s connect and 12 s read timeouts bound how long busy can stay
                            // set.
                            connection.setConnectTimeout(6_000); connection.setReadTimeout(12_000);
                            connection.setRequestProperty("Authorization", "Bearer " + token);
                            // Any status other than 200 leaves data null, and display receives
                            // that null as is.
                            if (connection.getResponseCode() == 200) {
                                InputStream input = connection.getInputStream();
                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                byte[] buffer = new byte[1024];
                                for (int count; (count = input.read(buffer)) != -1; ) {
                                    // The body is capped at 32768 bytes; going over throws an
                                    // IOException that the catch swallows, so an oversized reply
                                    // acts like a failed one.
                                    if (output.size() + count > 32768) throw new IOException();
                                    output.write(buffer, 0, count);
                                }
                                input.close();
                                data = new JSONObject(new String(output.toByteArray(), "UTF-8"));
                            }
                        } catch (Exception ignored) {} finally {
                            if (connection != null) connection.disconnect();
                        }
                        final JSONObject result = data;
                        // The result is applied on the main thread, the same thread that reads
                        // busy and owns the label.
                        handler.post(new Runnable() { public void run() {
                            busy = false;
                            if (label.getParent() != layout || !layout.isAttachedToWindow()
                                || !token.equals(context.getSharedPreferences("relay_settings_v12", 0).getString("device_token", ""))) return;
                            String next = display(result, DriverTariffsRepair.read(context), System.currentTimeMillis());
                            next = RubleSurgeDisplay.retainDestination(label, next);
                            label.setText(next);
                            // Empty text hides the label with GONE (8); anything else makes it
                            // VISIBLE (0).
                            label.setVisibility(next.isEmpty() ? 8 : 0);
                            // Polls again after 3 s while the server reports "updating", otherwise
                            // after 30 s; a null result also waits 30 s.
                            handler.postDelayed(poller, result != null && result.optBoolean("updating") ? 3_000 : 30_000);
                        }});
                    }}).start();
                }
            }, 500);
        } catch (Exception ignored) {}
    }

    /**
     * Takes data, tariffs and time as arguments, so formatting can run apart from the polling
     * loop.
     */
    public static String display(JSONObject data, Set<String> tariffs, long now) {
        return RubleSurgeDisplay.destination(data, tariffs, now);
    }
}
