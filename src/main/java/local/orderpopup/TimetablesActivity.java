/*
 * Shows the nearest airport's board for the device's location. On every resume it takes the
 * location shared with the home screen and asks the relay for the nearest airport snapshot on a
 * worker thread. It then builds the flight text from HomeNearby.upcoming and a passenger estimate.
 * The estimate combines seat ranges from a bundled asset with aircraft named on a fetched schedule
 * page. Results are posted to the main thread. Any failure along the way collapses into one
 * generic "unavailable" text.
 */
package local.orderpopup;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The airport board (the Табло tab): the nearest airport and its flights in the next hours. */
public final class TimetablesActivity extends Activity {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView airport;
    private TextView flights;

    /**
     * The nearest airport to the point, from the relay: {airport, distance_km, unavailable, board}.
     * Runs on a worker thread; any failure throws.
     */
    public static JSONObject homeSnapshot(Context context, Location location) throws Exception {
        String token = context.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getString("device_token", "");
        // Locale.US keeps a dot as the decimal separator in the query; five decimals, so a
        // latitude of 55.123456 is sent as 55.12346.
        return OrderPickerRepair.request(context, token, String.format(Locale.US, "/api/timetables/nearest?lat=%.5f&lon=%.5f",
                location.getLatitude(), location.getLongitude()));
    }

    /**
     * The board's flights still to come, each with its passenger estimate from the carriers' seat
     * ranges (assets timetables/aircraft-capacity.json) and the aircraft that the airport's
     * schedule page names, and their total. Without the page, only fleet-wide ranges apply.
     */
    String passengers(JSONObject board) throws Exception {
        // A board without "threads" throws here, and onResume then shows the generic unavailable
        // text.
        JSONArray threads = board.getJSONArray("threads");
        // The schedule page is optional: any failure fetching or parsing it is swallowed, and the
        // estimate uses only the fleet-wide ranges.
        try {
            URLConnection page = new URL(getSharedPreferences("timetables", MODE_PRIVATE)
                    .getString("schedule_url", "https://kuf.aero/schedule/")).openConnection();
            page.setConnectTimeout(8000);
            page.setReadTimeout(15000);
            PassengerEstimate.enrich(threads, PassengerEstimate.schedule(read(page.getInputStream())));
        } catch (Exception ignored) {
        }
        // Unlike the page, the bundled capacity asset must load; a failure here propagates to
        // onResume.
        PassengerEstimate estimate = new PassengerEstimate(new JSONArray(read(getAssets().open("timetables/aircraft-capacity.json"))));
        List<JSONObject> coming = new ArrayList<>();
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < threads.length(); i++) {
            JSONObject flight = threads.getJSONObject(i), status = flight.optJSONObject("status");
            String detail = estimate.detail(flight);
            // A flight is skipped when it has no estimate or has already arrived. Its status may
            // be a nested object or a plain string, so both shapes are checked.
            if (detail.isEmpty() || "arrived".equals(status == null ? flight.optString("status") : status.optString("status"))) continue;
            coming.add(flight);
            // Each kept flight adds a blank-line-separated block: event time, a dot, the flight
            // number, then the estimate detail.
            lines.append("\n\n").append(flight.getJSONObject("eventDt").optString("time")).append(" · ")
                    .append(flight.optString("number")).append('\n').append(detail);
        }
        // The total covers only the flights kept above; an empty summary leaves out the
        // "Пассажиры" line.
        String total = estimate.summary(coming);
        return (total.isEmpty() ? "" : "\nПассажиры: " + total) + lines;
    }

    /** The whole stream as UTF-8 text, up to 1 MB. */
    static String read(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                if (out.size() + n > 1_048_576) throw new IOException("too large");
                out.write(chunk, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle("Табло");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels for the current screen density.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        airport = new TextView(this);
        airport.setTextSize(18);
        flights = new TextView(this);
        flights.setPadding(0, pad, 0, 0);
        root.addView(airport);
        root.addView(flights);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fix that the home screen's airport card reads, so that both find the same airport.
        Location location = HomeNearby.location(this);
        // Without a fix, no request is made and the user is asked to turn on location.
        if (location == null) {
            airport.setText("Ближайший аэропорт");
            flights.setText("Включите геолокацию, чтобы найти ближайший аэропорт");
            return;
        }
        airport.setText("Загружаю табло…");
        final Location point = location;
        // Runs on each resume, so returning to the tab refreshes the board for the current
        // location.
        worker.execute(() -> {
            String title, text;
            try {
                JSONObject snapshot = homeSnapshot(this, point);
                // The distance is rounded to whole kilometres, for example 12.6 becomes "13 км".
                title = snapshot.getString("airport") + " · " + Math.round(snapshot.getDouble("distance_km")) + " км";
                JSONObject board = snapshot.optJSONObject("board");
                // When the relay marks the airport unavailable, the board is not read and no
                // schedule page is fetched.
                text = snapshot.optBoolean("unavailable") ? "Для этого аэропорта пока нет данных табло"
                        : HomeNearby.upcoming(board) + passengers(board);
            } catch (Exception error) {
                title = "Ближайший аэропорт";
                text = "Табло пока недоступно. Попробуйте позже.";
            }
            final String shownTitle = title, shownText = text;
            main.post(() -> {
                // Skips the update when the activity is closing, so views of a finishing screen
                // are not touched.
                if (isFinishing()) return;
                airport.setText(shownTitle);
                flights.setText(shownText);
            });
        });
    }

    @Override
    protected void onDestroy() {
        // Interrupts a load still in progress.
        worker.shutdownNow();
        super.onDestroy();
    }
}
