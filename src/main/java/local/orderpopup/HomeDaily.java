/*
 * Builds a "Сегодня" card with today's driver figures and inserts it into the first LinearLayout
 * held by a ScrollView in an activity's content view, then keeps it current. attach is called on
 * resume: the first call builds the card, and later calls restart the timers and reload. pause
 * stops the timers, and destroy discards the state. load fetches today's statistics on a
 * single-thread worker, optionally merges online seconds from a second endpoint, and posts the
 * result to the main-thread handler, which fills the views. One timer reloads every 3 minutes, and
 * another reads ELM327 distance from preferences every 2 s. Per-activity State holds the views,
 * the timers and the flags that gate all of this.
 */
package local.orderpopup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Актуальные дневные метрики водителя прямо на главном экране. */
public final class HomeDaily {
    /**
     * One entry per activity, created by a successful attach and removed by destroy; its presence
     * is what makes later attach calls reuse the card.
     */
    private static final Map<Activity, State> states = new WeakHashMap<>();

    /**
     * busy stops overlapping loads, closed is set only by destroy, and resumed is switched by
     * attach and pause; every runnable checks these flags before touching views or rescheduling.
     */
    static final class State {
        Activity activity;
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        boolean busy;
        boolean closed;
        boolean resumed;
        Runnable refresh;
        Runnable elmRefresh;
        TextView income;
        final TextView[] metrics = new TextView[4];
        TextView details;
        TextView elm;
        TextView stamp;

        private State() {
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 14 dp at density 2.75
     * gives 38.5 + 0.5 = 39.
     */
    private static int dp(Activity a, int value) {
        return (int) (value * a.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Depth-first search that returns a ScrollView's first child when it is a LinearLayout,
     * otherwise keeps descending; null means no such layout exists.
     */
    private static LinearLayout body(View view) {
        if (view instanceof ScrollView && ((ScrollView) view).getChildCount() > 0
                && ((ScrollView) view).getChildAt(0) instanceof LinearLayout)
            return (LinearLayout) ((ScrollView) view).getChildAt(0);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                LinearLayout found = body(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static TextView label(Activity a, String text, int sp, int color) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setPadding(0, dp(a, 4), 0, dp(a, 4));
        return t;
    }

    public static void attach(Activity activity) {
        State existing = states.get(activity);
        if (existing != null) {
            existing.resumed = true;
            existing.handler.removeCallbacks(existing.refresh);
            existing.handler.postDelayed(existing.refresh, 180000);
            existing.handler.removeCallbacks(existing.elmRefresh);
            existing.handler.post(existing.elmRefresh);
            HomeDaily.load(existing);
            return;
        }
        LinearLayout parent = body(activity.findViewById(android.R.id.content));
        // Without a target layout nothing is stored, so a later attach searches again.
        if (parent == null)
            return;
        State s = new State();
        s.activity = activity;
        s.resumed = true;
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 14));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {0xFF173A5A, 0xFF10263F});
        bg.setCornerRadius(dp(activity, 20));
        bg.setStroke(dp(activity, 1), 0xFF597A95);
        card.setBackground(bg);
        LinearLayout title = new LinearLayout(activity);
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = label(activity, "Сегодня", 19, 0xFFEBC16E);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The date uses the Moscow zone and is set once when the card is built; later loads do not
        // change it.
        title.addView(label(activity, LocalDate.now(ZoneId.of("Europe/Moscow"))
                .format(DateTimeFormatter.ofPattern("d MMM", new Locale("ru"))), 12, 0xFFB5C6D9));
        card.addView(title);
        s.income = label(activity, "— ₽", 34, 0xFFFFF2C4);
        s.income.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        card.addView(s.income);
        card.addView(label(activity, "Заработано до комиссии", 12, 0xFFB5C6D9));
        String[] names = {"Заказы", "Пробег Яндекса", "На линии", "Заработок в час"};
        // Two rows of two tiles, with index = row * 2 + column, e.g. row 1, column 0 is index 2,
        // "На линии"; indexes 0 and 1 get the accent colour.
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(activity);
            for (int column = 0; column < 2; column++) {
                int index = row * 2 + column;
                LinearLayout item = new LinearLayout(activity);
                item.setOrientation(LinearLayout.VERTICAL);
                item.setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 10), dp(activity, 9));
                GradientDrawable tile = new GradientDrawable();
                tile.setColor(0xFF0B2038);
                tile.setCornerRadius(dp(activity, 14));
                tile.setStroke(dp(activity, 1), 0xFF385875);
                item.setBackground(tile);
                item.addView(label(activity, names[index], 11, 0xFFB5C6D9));
                s.metrics[index] = label(activity, "—", 20, index < 2 ? 0xFF25DFBD : 0xFFE7EEF7);
                s.metrics[index].setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                s.metrics[index].setSingleLine(true);
                // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so text shrinks from 20 to 12 sp in 1 sp
                // steps to fit the fixed 32 dp line.
                s.metrics[index].setAutoSizeTextTypeUniformWithConfiguration(12, 20, 1, 2);
                item.addView(s.metrics[index],
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 32)));
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                // Only the inner sides get 4 dp, leaving an 8 dp gap between the two tiles and
                // none at the card edges.
                p.setMargins(column == 0 ? 0 : dp(activity, 4), dp(activity, 4),
                        column == 0 ? dp(activity, 4) : 0, dp(activity, 4));
                line.addView(item, p);
            }
            card.addView(line);
        }
        s.details = label(activity, "После комиссии: —", 13, 0xFFB5C6D9);
        s.details.setLineSpacing(dp(activity, 3), 1f);
        card.addView(s.details);
        s.stamp = label(activity, "Загружаю статистику…", 12, 0xFFB5C6D9);
        card.addView(s.stamp);
        s.elm = label(activity, "", 14, 0xFF25DFBD);
        card.addView(s.elm);
        // Shows ELM327 distance under the same freshness rule as the summary: connected and
        // updated under 10 s ago, otherwise the line is hidden.
        s.elmRefresh = new Runnable() {
            @Override
            public void run() {
                if (s.closed || !s.resumed)
                    return;
                SharedPreferences es = activity.getSharedPreferences("elm327", Context.MODE_PRIVATE);
                boolean alive = es.getBoolean("connected", false)
                        && System.currentTimeMillis() - es.getLong("updated", 0) < 10000;
                s.elm.setVisibility(alive ? View.VISIBLE : View.GONE);
                if (alive)
                    s.elm.setText("ELM327 с подключения: " + String.format(new Locale("ru"),
                            "%.2f км", es.getFloat("distance_km", 0f)));
                // Reposts only after passing the guard, so pause or destroy ends the 2 s loop and
                // attach restarts it.
                s.handler.postDelayed(this, 2000);
            }
        };
        s.handler.post(s.elmRefresh);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.setMargins(0, dp(activity, 12), 0, dp(activity, 2));
        parent.addView(card, clp);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.setClassName(activity.getPackageName(), "local.orderpopup.StatisticsActivity");
                // REORDER_TO_FRONT brings an existing statistics screen forward instead of
                // stacking a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(i);
            }
        });
        states.put(activity, s);
        // Loads and reschedules itself every 180000 ms while resumed and open; once either flag
        // fails, the chain stops until attach posts it again.
        s.refresh = new Runnable() {
            @Override
            public void run() {
                if (s.resumed && !s.closed) {
                    load(s);
                    s.handler.postDelayed(this, 180000);
                }
            }
        };
        s.handler.postDelayed(s.refresh, 180000);
        load(s);
    }

    /**
     * optDouble yields NaN for a missing or non-numeric value, so only finite numbers, or strings
     * that parse to one, pass.
     */
    static boolean valid(JSONObject data, String key) {
        double value = data.optDouble(key);
        return !data.isNull(key) && !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Rounds to whole units with Russian thousands grouping, e.g. 12345.6 gives "12 346 ₽"; NaN or
     * infinity gives a dash.
     */
    static String money(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return "—";
        return String.format(new Locale("ru"), "%,.0f ₽", value);
    }

    /**
     * Splits seconds into hours and minutes, e.g. 5400 gives "1 ч 30 мин"; the hourly rate is
     * gross * 3600 / seconds, so 3000 over 5400 s gives 2000.
     */
    private static String onlineText(JSONObject data) {
        if (!valid(data, "online_seconds"))
            return "В час — · На линии —";
        long online = data.optLong("online_seconds");
        String time = (online / 3600) + " ч " + ((online % 3600) / 60) + " мин";
        return "В час " + (online > 0 && valid(data, "gross")
                ? money(data.optDouble("gross") * 3600d / online) : "—") + " · На линии " + time;
    }

    /**
     * Runs on the worker and only adds online_seconds into today in place; any failure, oversize
     * body or mismatch leaves today unchanged.
     */
    static void online(Activity activity, String token, JSONObject today, String timezone) {
        try {
            // The server base URL comes from RelayKt.applySmsRelayUrl(Context), reached by
            // reflection.
            String base = String.valueOf(Class.forName("app.relay.RelayKt").getMethod("applySmsRelayUrl", Context.class)
                    .invoke(null, activity));
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/api/statistics/supply-hours")
                    .openConnection();
            try {
                c.setRequestProperty("Authorization", "Bearer " + token);
                c.setConnectTimeout(7000);
                c.setReadTimeout(15000);
                if (c.getResponseCode() != 200)
                    return;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = c.getInputStream();
                byte[] buffer = new byte[2048];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before writing, so reading stops as soon as the body would pass
                    // 16384 bytes.
                    if (out.size() + read > 16384)
                        return;
                    out.write(buffer, 0, read);
                }
                in.close();
                JSONObject data = new JSONObject(out.toString("UTF-8"));
                // Requiring the same timezone and date keeps another day's online time out of
                // today's figures.
                if (data.optBoolean("ok") && timezone.equals(data.optString("timezone"))
                        && today.optString("date").equals(data.optString("date"))
                        && valid(data, "online_seconds"))
                    today.put("online_seconds", data.optLong("online_seconds"));
            } finally {
                c.disconnect();
            }
        } catch (Exception ignored) {
            // Время на линии только дополняет экран и не должно его ломать.
        }
    }

    /** Shows a status in place of the figures, so none of an earlier load or login stays on screen. */
    private static void status(State state, String text) {
        state.income.setText("— ₽");
        for (TextView metric : state.metrics) metric.setText("—");
        state.details.setText("После комиссии: —");
        state.stamp.setText(text);
        state.stamp.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only when idle, open and resumed; an empty token shows the login status without a
     * request.
     */
    private static void load(State state) {
        if (state.busy || state.closed || !state.resumed)
            return;
        String token = state.activity.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE)
                .getString("device_token", "");
        if (token.isEmpty()) {
            status(state, "Статистика появится после входа");
            return;
        }
        // Set on the main thread before submitting and cleared only in the posted result, so at
        // most one request runs per card.
        state.busy = true;
        state.worker.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                String timezone = "Europe/Moscow";
                boolean failed = false;
                try {
                    String base = String.valueOf(Class.forName("app.relay.RelayKt").getMethod("applySmsRelayUrl", Context.class).invoke(null,
                            state.activity));
                    HttpURLConnection c = (HttpURLConnection) new URL(base + "/api/statistics?period=today")
                            .openConnection();
                    try {
                        c.setRequestProperty("Authorization", "Bearer " + token);
                        c.setConnectTimeout(10000);
                        c.setReadTimeout(20000);
                        // Any non-200 status, oversize body or rejected response is thrown, which
                        // ends as the "Не удалось загрузить" status instead of "no data".
                        if (c.getResponseCode() != 200)
                            throw new IOException();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        InputStream in = c.getInputStream();
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            if (out.size() + n > 2000000)
                                throw new IOException();
                            out.write(buffer, 0, n);
                        }
                        in.close();
                        JSONObject response = new JSONObject(out.toString("UTF-8"));
                        // Incomplete answers count as failures, so partial totals never reach the
                        // screen: ok false, partial, has_more, or a non-empty cursor.
                        if (!response.optBoolean("ok") || response.optBoolean("partial")
                                || response.optBoolean("has_more")
                                || !response.optString("cursor").isEmpty())
                            throw new IOException();
                        // This call runs inside the try, so an exception from it also marks the
                        // load as failed.
                        YandexMileageRepair.report(state.activity, token, response);
                        timezone = response.optString("timezone", "Europe/Moscow");
                        // Today is taken in the server's zone, e.g. at 23:30 UTC with
                        // Europe/Moscow the date is already the next day.
                        String today = LocalDate.now(ZoneId.of(timezone)).toString();
                        JSONArray days = response.getJSONArray("days");
                        // With duplicate entries for the date, the last one wins.
                        for (int i = 0; i < days.length(); i++)
                            if (today.equals(days.getJSONObject(i).optString("date")))
                                result = days.getJSONObject(i);
                    } finally {
                        c.disconnect();
                    }
                } catch (Exception error) {
                    failed = true;
                }
                // The second request runs only when a day was found, and it finishes before the
                // results are posted.
                if (result != null)
                    HomeDaily.online(state.activity, token, result, timezone);
                final JSONObject data = result;
                final boolean failure = failed;
                state.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the checks, so a dropped result does not block the next
                        // load.
                        state.busy = false;
                        if (state.closed || state.activity.isFinishing())
                            return;
                        String current = state.activity.getSharedPreferences("relay_settings_v12",
                                Context.MODE_PRIVATE).getString("device_token", "");
                        // A token changed during the request means another login, so the older
                        // account's figures are discarded.
                        if (!token.equals(current))
                            return;
                        if (data == null) {
                            status(state, failure ? "Не удалось загрузить статистику"
                                    : "За сегодня пока нет подтверждённых данных");
                            return;
                        }
                        state.income.setText(valid(data, "gross") ? money(data.optDouble("gross")) : "— ₽");
                        String mileage = valid(data, "mileage_km") ? String.format(new Locale("ru"),
                                "%.1f км", data.optDouble("mileage_km")) : "—";
                        state.metrics[0].setText(valid(data, "complete") ? data.optString("complete") : "—");
                        state.metrics[1].setText(mileage);
                        // Ноль секунд при выполненных заказах считается неподтверждённым временем на линии,
                        // а не нулём часов.
                        long online = valid(data, "online_seconds") ? data.optLong("online_seconds") : -1L;
                        // E.g. online 0 with 5 completed orders is pending, and both tiles show a
                        // dash; online 0 with 0 orders shows "0 ч 0 мин" and no rate; 5400 s with
                        // gross 3000 shows "1 ч 30 мин" and "2 000 ₽".
                        boolean supplyPending = online == 0L && data.optInt("complete") > 0;
                        boolean supplyKnown = online >= 0L && !supplyPending;
                        state.metrics[2].setText(supplyKnown ? (online / 3600) + " ч " + ((online % 3600) / 60) + " мин" : "—");
                        state.metrics[3].setText(supplyKnown && online > 0 && valid(data, "gross")
                                ? money(data.optDouble("gross") * 3600d / online) : "—");
                        state.details.setText("После комиссии: " + (valid(data, "net") ? money(data.optDouble("net")) : "—")
                                + "\nПропуски по отчёту: "
                                + (valid(data, "seentimeout") ? data.optString("seentimeout") : "—")
                                + (supplyPending ? "\nВремя на линии не подтверждено Яндексом" : ""));
                        // Hidden after success; status() makes it visible again.
                        state.stamp.setText("");
                        state.stamp.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Stops both timers and, through resumed, blocks new loads; a request already running still
     * posts and applies its result.
     */
    public static void pause(Activity activity) {
        State s = states.get(activity);
        if (s != null) {
            s.resumed = false;
            s.handler.removeCallbacks(s.refresh);
            s.handler.removeCallbacks(s.elmRefresh);
        }
    }

    /**
     * Removing the entry makes the next attach build a new card; cleared messages include any
     * posted result, and shutdownNow interrupts a running request.
     */
    public static void destroy(Activity activity) {
        State s = states.remove(activity);
        if (s != null) {
            s.closed = true;
            s.handler.removeCallbacksAndMessages(null);
            s.worker.shutdownNow();
        }
    }
}
