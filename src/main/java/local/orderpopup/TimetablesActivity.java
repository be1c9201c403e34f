package local.orderpopup;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
        return OrderPickerRepair.request(context, token, String.format(Locale.US, "/api/timetables/nearest?lat=%.5f&lon=%.5f",
                location.getLatitude(), location.getLongitude()));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle("Табло");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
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
        Location location = null;
        try {
            location = getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
        if (location == null) {
            airport.setText("Ближайший аэропорт");
            flights.setText("Включите геолокацию, чтобы найти ближайший аэропорт");
            return;
        }
        airport.setText("Загружаю табло…");
        final Location point = location;
        worker.execute(() -> {
            String title, text;
            try {
                JSONObject snapshot = homeSnapshot(this, point);
                title = snapshot.getString("airport") + " · " + Math.round(snapshot.getDouble("distance_km")) + " км";
                text = snapshot.optBoolean("unavailable") ? "Для этого аэропорта пока нет данных табло"
                        : HomeNearby.upcoming(snapshot.getJSONObject("board"));
            } catch (Exception error) {
                title = "Ближайший аэропорт";
                text = "Табло пока недоступно. Попробуйте позже.";
            }
            final String shownTitle = title, shownText = text;
            main.post(() -> {
                if (isFinishing()) return;
                airport.setText(shownTitle);
                flights.setText(shownText);
            });
        });
    }

    @Override
    protected void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }
}
