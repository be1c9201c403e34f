/*
 * Shows the driver's relay statistics for a chosen period with the profit estimate of incoming
 * orders. The screen is built in code: a period picker, a text view for the figures and four
 * buttons whose clicks go to StatisticsClickListener by their index. loadStats runs at start and
 * on each new selection. It fetches and formats on a single worker thread and posts the result
 * back to the main thread. A version counter in requestState makes sure only the newest load's
 * result is shown. Share stays disabled until a load succeeds and records the cached period, text,
 * date, token and driver.
 */
package local.orderpopup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.orders.ClockProvider;
import app.orders.PeriodStats;
import app.orders.PickerState;
import app.orders.StatisticsClickListener;
import app.orders.StatsRepository;
import helpers.ActivityHelper;
import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The driver's statistics from the relay for a period (today, week, month), with the profit
 * estimate of the incoming orders; reload, share and the driver's own costs.
 */
public class StatisticsActivity extends Activity {
    /**
     * Index-aligned with periodLabels: the picker shows the labels, and loadStats sends the key at
     * the selected position.
     */
    public final String[] periodKeys = {"today", "week", "month"};
    public final String[] periodLabels = {"Сегодня", "Неделя", "Месяц"};
    public boolean loading;
    public LocalDate cachedDate;
    public final PickerState requestState = new PickerState();
    /** The device token the figures were loaded under (compared on share). */
    public String cachedText = "";
    /** The driver they were loaded for. */
    public String cachedKey;
    public Button shareButton;
    public AdapterView periodPicker;
    private TextView figures;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle("Статистика");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = ActivityHelper.dp(this, 16);
        root.setPadding(pad, pad, pad, pad);
        Spinner picker = new Spinner(this);
        picker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, periodLabels));
        periodPicker = picker;
        root.addView(picker);
        figures = new TextView(this);
        figures.setTextSize(16);
        figures.setTextColor(0xFFFFFFFF);
        root.addView(figures);
        String[] captions = {"Расходы водителя", "Закрыть", "Обновить", "Поделиться"};
        // The index doubles as the listener's kind, so the order of captions decides what each
        // button does; kind 3 is the share button.
        for (int kind = 0; kind < captions.length; kind++) {
            Button button = new Button(this);
            button.setAllCaps(false);
            button.setText(captions[kind]);
            button.setOnClickListener(new StatisticsClickListener(this, kind));
            root.addView(button);
            if (kind == 3) shareButton = button;
        }
        // Share starts disabled and is enabled only after a successful load has filled the cache
        // it shares.
        shareButton.setEnabled(false);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                loadStats();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        loadStats();
    }

    /** Loads the selected period's figures; a newer load replaces an older one still running. */
    public void loadStats() {
        // Each call takes a new version; a worker result whose version is no longer current is
        // dropped on arrival, so quick period switches show only the last one.
        final int version = ++requestState.version;
        final String period = periodKeys[periodPicker.getSelectedItemPosition()];
        final String token = getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getString("device_token", "");
        final String driver = ActivityHelper.getDriverToken(this);
        loading = true;
        shareButton.setEnabled(false);
        figures.setText("Загружаю…");
        worker.execute(() -> {
            String text;
            try {
                // fetch can fail on the network, and format throws when the reply lacks "ok" or
                // "days"; either way text becomes null and the failure message is shown.
                text = format(fetch(period, token));
            } catch (Exception error) {
                text = null;
            }
            // The local profit counts are read on the worker even when the relay failed, but they
            // are shown only alongside relay figures.
            PeriodStats stats = StatsRepository.Companion.getStats(this, period);
            final String shown = text;
            main.post(() -> {
                // Drops results from superseded loads and from a closing screen, whose views must
                // not be touched.
                if (version != requestState.version || isFinishing()) return;
                loading = false;
                if (shown == null) {
                    figures.setText("Статистика пока недоступна. Повторите позже.");
                    return;
                }
                // The cache is written only on success, so a failed reload keeps the previous
                // period's text for sharing.
                requestState.cache = new Pair<>(period, shown);
                cachedDate = LocalDate.now(ClockProvider.ZONE);
                cachedText = token;
                cachedKey = driver;
                figures.setText(shown + (stats == null ? "" : "\n\nВыгодно: " + stats.profitable + " · Невыгодно: " + stats.unprofitable
                        + " · Недостаточно данных: " + stats.insufficientData));
                shareButton.setEnabled(true);
            });
        });
    }

    /**
     * Throws whatever OrderPickerRepair.request throws; loadStats turns that into the failure
     * message.
     */
    JSONObject fetch(String period, String token) throws Exception {
        return OrderPickerRepair.request(this, token, "/api/statistics?period=" + period);
    }

    /** The period's totals over its days. */
    static String format(JSONObject reply) throws Exception {
        if (!reply.optBoolean("ok")) throw new IllegalStateException("not ok");
        JSONArray days = reply.getJSONArray("days");
        // Sums every day; for example, days {complete 3, gross 1500, net 1200, mileage_km 40.5}
        // and {complete 2, gross 1000, net 800, mileage_km 10} give 5 orders, 2 500 ₽, 2 000 ₽ and
        // 50,5 km. A missing field counts as 0.
        double gross = 0, net = 0, km = 0;
        int orders = 0;
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            orders += day.optInt("complete");
            gross += day.optDouble("gross", 0);
            net += day.optDouble("net", 0);
            km += day.optDouble("mileage_km", 0);
        }
        // The Russian locale gives digit grouping and a decimal comma in the formatted figures.
        Locale ru = new Locale("ru");
        return String.format(ru, "Заказы: %d\nЗаработано: %,.0f ₽\nПосле комиссии: %,.0f ₽\nПробег: %.1f км", orders, gross, net, km);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running load; a result already posted is still stopped by the
        // isFinishing check.
        worker.shutdownNow();
        super.onDestroy();
    }
}
