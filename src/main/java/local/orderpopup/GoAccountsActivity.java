/*
 * Builds a screen for trying two logged-in taxi accounts side by side: one session requests a
 * route price, the other a point's coefficient, each by calling the service's web endpoints
 * directly. A static bind call adds an entry button to another activity. Sessions come from
 * GoSessionVault under the keys "price" and "coefficient". Threads from a two-thread pool read
 * them, run the HTTP probes and post results back with runOnUiThread. The busy flag, a counter of
 * open probes and per-kind retry times stored in preferences keep trials from overlapping or
 * repeating too soon.
 */
package local.orderpopup;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GoAccountsActivity extends Activity {
    /**
     * Four coordinate inputs in the order latitude A, longitude A, latitude B, longitude B;
     * startTrial relies on even indices being latitudes and odd ones longitudes.
     */
    private EditText[] coordinates = new EditText[4];
    private Spinner tariff;
    /**
     * Package-private so StatusMessage can set status from a posted Runnable.
     */
    TextView status, priceResult;
    private TextView coefficientResult;
    private Button test;
    /**
     * Set on the UI thread before a trial starts and cleared only by finishTrial, so repeated taps
     * are ignored until both probes have reported.
     */
    private volatile boolean busy;
    /**
     * Two threads let the price and coefficient probes run at once; session checks and clearing
     * share this pool, so a probe may queue behind them.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /** The Yandex Go host, unless the "origin" setting (prefs go_accounts) points elsewhere, as runs do at a stand-in. */
    static final String HOST = "https://ya-authproxy.taxi.yandex.ru";
    /**
     * Static and volatile because the static call method builds every URL from it on worker
     * threads, while onCreate reloads it on the UI thread.
     */
    static volatile String origin = HOST;

    /**
     * Adds an entry button at the top of another activity's layout; it does nothing if no
     * ScrollView holding a LinearLayout is found, so it must run after that activity has set its
     * content view.
     */
    public static void bind(final Activity activity) {
        LinearLayout layout = findContainer(activity.findViewById(android.R.id.content));
        if (layout == null) return;
        Button open = new Button(activity);
        open.setText("Яндекс Go: два аккаунта (проба)");
        layout.addView(open, 0);
        open.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                activity.startActivity(new Intent(activity, GoAccountsActivity.class));
            }
        });
    }

    /**
     * Depth-first, parents before children; the first ScrollView whose first child is a
     * LinearLayout wins, and a ScrollView holding anything else is still searched as an ordinary
     * ViewGroup.
     */
    private static LinearLayout findContainer(android.view.View v) {
        if (v instanceof ScrollView && ((ScrollView) v).getChildCount() > 0 && ((ScrollView) v).getChildAt(0) instanceof LinearLayout)
            return (LinearLayout) ((ScrollView) v).getChildAt(0);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                LinearLayout result = findContainer(group.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Read on each creation, so a changed origin setting takes effect the next time the screen
        // opens; the built-in host is the default.
        origin = getSharedPreferences("go_accounts", MODE_PRIVATE).getString("origin", HOST);
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(20, 32, 20, 20);
        page.setBackgroundColor(0xFF151B27);
        scroll.addView(page);
        setContentView(scroll);
        text(page, "Яндекс Go — проба двух аккаунтов\nПервый — цена маршрута, второй — коэффициент точки. Действующие расчёты приложения не переключаются.");
        action(page, "Назад", new Runnable() { public void run() { finish(); } });
        action(page, "1. Войти для расчёта цены", new Runnable() { public void run() { login(GoPriceLoginActivity.class); } });
        action(page, "2. Войти для коэффициента", new Runnable() { public void run() { login(GoCoefficientLoginActivity.class); } });
        action(page, "Вернуть стандартный коэффициент", new Runnable() { public void run() {
            // Clearing is done on the worker pool, and only the status update is posted back to
            // the UI thread.
            io.execute(new Runnable() { public void run() { GoSessionVault.clear(GoAccountsActivity.this, "coefficient");
                runOnUiThread(new Runnable() { public void run() { status.setText("Второе подключение отключено. Иконка использует стандартный расчёт."); } }); } });
        } });
        // Assigned after the buttons above, which works because their handlers read status only
        // when clicked.
        status = text(page, "Проверяю подключения…");
        String[] labels = {"Широта точки А", "Долгота точки А", "Широта точки Б", "Долгота точки Б"};
        for (int i = 0; i < 4; i++) { text(page, labels[i]); coordinates[i] = new EditText(this); coordinates[i].setTextColor(0xFFEEEEEE); coordinates[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED); page.addView(coordinates[i]); }
        tariff = new Spinner(this);
        // The order of these four labels must match the classes array in startTrial, which is
        // indexed by the selected position.
        tariff.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Эконом", "Комфорт", "Комфорт+", "Детский"}));
        page.addView(tariff);
        test = action(page, "Проверить один раз", new Runnable() { public void run() { startTrial(); } });
        priceResult = text(page, "Цена: ещё не проверена");
        coefficientResult = text(page, "Коэффициент: ещё не проверен");
    }

    private void login(Class<?> account) {
        // Below API level 28 no login screen is opened at all; only a status message is shown.
        if (Build.VERSION.SDK_INT < 28) status.setText("Раздельный вход поддерживается с Android 9.");
        else startActivity(new Intent(this, account));
    }

    private TextView text(LinearLayout page, String value) {
        TextView view = new TextView(this);
        view.setTextColor(0xFFEEEEEE); view.setTextSize(16); view.setPadding(0, 12, 0, 12); view.setText(value);
        page.addView(view); return view;
    }

    private Button action(LinearLayout page, String title, final Runnable action) {
        Button button = new Button(this); button.setText(title); page.addView(button);
        button.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { action.run(); } });
        return button;
    }

    /**
     * Re-checks both sessions each time the screen returns, such as after a login activity
     * finishes; reads run on the pool and the message reaches the UI thread through StatusMessage.
     */
    @Override protected void onResume() {
        super.onResume();
        io.execute(new Runnable() { public void run() {
            String message;
            try {
                JSONObject priceSession = GoSessionVault.read(GoAccountsActivity.this, "price");
                JSONObject coefficientSession = GoSessionVault.read(GoAccountsActivity.this, "coefficient");
                // Equal user_id values mean both slots hold the same account, which a trial
                // rejects.
                message = priceSession.getString("user_id").equals(coefficientSession.getString("user_id"))
                        ? "Подключён один и тот же аккаунт. Для пробы войдите во второй."
                        : "Подключены два разных аккаунта. Укажите координаты и нажмите проверку.";
            } catch (Exception unused) {
                // Reached when either session is missing or lacks user_id; only the coefficient
                // session is then checked, so a lone price session still yields the not-connected
                // message.
                try {
                    GoSessionVault.read(GoAccountsActivity.this, "coefficient");
                    message = "Второй аккаунт подключён: коэффициент в иконке запрашивается с телефона. Для ручной пробы цены войдите в первый.";
                } catch (Exception ignored) {
                    message = "Второй аккаунт не подключён: в иконке стандартный расчёт. Для пробы войдите через кнопку 2.";
                }
            }
            runOnUiThread(new StatusMessage(GoAccountsActivity.this, message));
        } });
    }

    /**
     * Runs on the UI thread from the button; validation failures return before busy is set, so the
     * button stays enabled.
     */
    private void startTrial() {
        if (busy) return;
        final double[] values = new double[4];
        for (int i = 0; i < 4; i++) {
            try {
                // Commas become dots, so "55,75" parses as 55.75.
                values[i] = Double.parseDouble(coordinates[i].getText().toString().replace(',', '.'));
                // parseDouble accepts text such as "NaN" or "Infinity", so those are rejected
                // along with out-of-range values: magnitude up to 90 at even indices, up to 180 at
                // odd ones. Throwing shares the single error path below.
                if (Double.isNaN(values[i]) || Double.isInfinite(values[i]) || Math.abs(values[i]) > (i % 2 == 0 ? 90 : 180)) throw new Exception();
            } catch (Exception ignored) { status.setText("Укажите корректные координаты А и Б."); return; }
        }
        busy = true; test.setEnabled(false);
        final String[] classes = {"econom", "business", "comfortplus", "child_tariff"};
        // Maps spinner position to the request class, e.g. position 1 gives "business".
        final String selected = classes[tariff.getSelectedItemPosition()];
        io.execute(new Runnable() { public void run() {
            try {
                final JSONObject priceSession = GoSessionVault.read(GoAccountsActivity.this, "price");
                final JSONObject coefficientSession = GoSessionVault.read(GoAccountsActivity.this, "coefficient");
                // A missing session, a missing user_id or the same account in both slots all end
                // in the catch below without any request.
                if (priceSession.getString("user_id").equals(coefficientSession.getString("user_id"))) throw new Exception();
                runOnUiThread(new Runnable() { public void run() { priceResult.setText("Цена: запрос…"); coefficientResult.setText("Коэффициент: запрос…"); } });
                // Counts the two outstanding probes; whichever finishes second brings it to zero
                // and re-enables the button, so completion order does not matter.
                final AtomicInteger active = new AtomicInteger(2);
                // The coefficient probe goes to the second pool thread while the price probe runs
                // on this one.
                io.execute(new Runnable() { public void run() {
                        final String result = probe(coefficientSession, values, selected, false);
                        runOnUiThread(new Runnable() { public void run() { coefficientResult.setText(result); } });
                        if (active.decrementAndGet() == 0) finishTrial();
                } });
                final String result = probe(priceSession, values, selected, true);
                runOnUiThread(new Runnable() { public void run() { priceResult.setText(result); } });
                if (active.decrementAndGet() == 0) finishTrial();
            } catch (Exception ignored) {
                runOnUiThread(new Runnable() { public void run() { status.setText("Нужны два разных подключённых аккаунта."); } });
                finishTrial();
            }
        } });
    }

    /**
     * Posted to the UI thread because busy and the button are otherwise changed there.
     */
    void finishTrial() { runOnUiThread(new Runnable() { public void run() { busy = false; test.setEnabled(true); } }); }

    /**
     * Returns a display line instead of throwing, turning every failure into text; throttle times
     * per kind persist in preferences across restarts.
     */
    String probe(JSONObject session, double[] v, String selected, boolean price) {
        long started = SystemClock.elapsedRealtime();
        String title = price ? "Цена" : "Коэффициент";
        String key = price ? "price" : "coefficient";
        SharedPreferences limits = getSharedPreferences("go-trial-limits", MODE_PRIVATE);
        // The stored value is a wall-clock time in milliseconds; 0, when never set, lets the first
        // probe through.
        if (System.currentTimeMillis() < limits.getLong(key, 0)) return title + ": временное ограничение, повторите позже.";
        // Hold back further requests of this kind for 15 s.
        long retryAt = System.currentTimeMillis() + 15000;
        // Written before the request, so even a request that fails quickly blocks a second tap for
        // the window; commit is synchronous and runs on a worker thread here.
        limits.edit().putLong(key, retryAt).commit();
        try {
            // Points are sent longitude first, so A at 55.75, 37.62 becomes [37.62, 55.75]; the
            // coefficient probe sends only point A, the price probe adds B.
            JSONArray route = new JSONArray().put(new JSONArray().put(v[1]).put(v[0]));
            if (price) route.put(new JSONArray().put(v[3]).put(v[2]));
            JSONObject payload = new JSONObject()
                    .put("route", route).put("id", session.getString("user_id"))
                    .put("selected_class", selected).put("selected_class_only", true)
                    .put("format_currency", true).put("payment", new JSONObject().put("type", "cash"))
                    .put("summary_version", 2).put("supports_paid_options", true)
                    .put("supports_explicit_antisurge", true).put("extended_description", true)
                    .put("tariff_requirements", new JSONArray().put(new JSONObject().put("class", selected)));
            // A GET for a CSRF token comes first; its "sk" field becomes the X-Csrf-Token header
            // of the route request.
            JSONObject token = call(session, "/csrf_token", null, "");
            JSONObject response = call(session, "/3.0/routestats", payload, token.getString("sk"));
            JSONArray levels = response.optJSONArray("service_levels");
            if (levels != null) {
                for (int i = 0; i < levels.length(); i++) {
                    JSONObject item = levels.getJSONObject(i);
                    // Takes the first level of the selected class that is neither unavailable nor
                    // hidden and yields a value; later matches are ignored.
                    if (!selected.equals(item.optString("class")) || item.optBoolean("tariff_unavailable") || item.optBoolean("is_hidden")) continue;
                    String value = "";
                    if (price) {
                        value = item.optString("price_text", "");
                        // Falls back to the raw price with a ₽ sign appended when no formatted
                        // text is present.
                        if (value.length() == 0 && item.has("price")) value = item.optString("price") + " ₽";
                    } else {
                        JSONObject surge = item.optJSONObject("paid_options");
                        // Missing paid_options or value gives NaN; only finite values from 1 to
                        // 100 are shown, e.g. 1.4 becomes "×1.4".
                        double coefficient = surge == null ? Double.NaN : surge.optDouble("value", Double.NaN);
                        if (!Double.isNaN(coefficient) && !Double.isInfinite(coefficient) && coefficient >= 1 && coefficient <= 100) value = "×" + coefficient;
                    }
                    if (value.length() > 0) {
                        // Covers the whole probe including both requests; 1234 ms prints as
                        // "1.23", with Locale.US keeping a dot as separator.
                        double elapsed = (SystemClock.elapsedRealtime() - started) / 1000.0;
                        return title + ": " + value + " · " + String.format(Locale.US, "%.2f", elapsed) + " с";
                    }
                }
            }
            return title + ": Яндекс не вернул значение для выбранного тарифа.";
        } catch (Limited limited) {
            // Replaces the 15 s block with the longer delay computed in call.
            limits.edit().putLong(key, System.currentTimeMillis() + limited.delay).commit();
            return title + ": Яндекс ограничил запрос (" + limited.code + "). Повторы остановлены.";
        } catch (Exception ignored) {
            // Other failures leave only the 15 s block set above.
            return title + ": запрос не выполнен. Проверьте вход и интернет.";
        }
    }

    /**
     * Carries the HTTP status and the block length in milliseconds from call to probe.
     */
    private static final class Limited extends Exception {
        final int code; final long delay;
        Limited(int code, long delay) { this.code = code; this.delay = delay; }
    }

    /**
     * Sends a GET when body is null and a JSON POST otherwise, with headers from the session; a
     * missing user_agent, cookie or user_id throws before any request, and the finally block
     * disconnects in every case.
     */
    private static JSONObject call(JSONObject session, String path, JSONObject body, String csrf) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        // Redirects are not followed, so any 3xx response fails the 200 check below.
        connection.setConnectTimeout(8000); connection.setReadTimeout(12000); connection.setInstanceFollowRedirects(false);
        try {
            String agent = session.getString("user_agent");
            connection.setRequestProperty("User-Agent", agent); connection.setRequestProperty("X-Taxi", agent + " turboapp_taxi");
            connection.setRequestProperty("Cookie", session.getString("cookie")); connection.setRequestProperty("X-YaTaxi-UserId", session.getString("user_id"));
            connection.setRequestProperty("Origin", "https://taxi.yandex.ru"); connection.setRequestProperty("Referer", "https://taxi.yandex.ru/");
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest"); connection.setRequestProperty("Accept-Language", "ru");
            if (session.has("personal_phone_id")) connection.setRequestProperty("X-Personal-Phone-Id", session.getString("personal_phone_id"));
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-Csrf-Token", csrf);
                OutputStream output = connection.getOutputStream();
                try { output.write(body.toString().getBytes("UTF-8")); } finally { output.close(); }
            }
            int code = connection.getResponseCode();
            // Auth failures and rate limits block retries for at least 3 minutes, at most a day.
            if (code == 401 || code == 403 || code == 429) {
                long delay = 180000;
                // Retry-After is read as seconds: 600 gives 600000 ms, while 120, an absent header
                // or a date form leaves the 180000 ms floor.
                try { delay = Math.max(delay, Long.parseLong(connection.getHeaderField("Retry-After")) * 1000); } catch (Exception ignored) {}
                throw new Limited(code, Math.min(delay, 24 * 60 * 60 * 1000));
            }
            // Any other non-200 status, redirects included, is an ordinary failure.
            if (code != 200) throw new IOException();
            InputStream input = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try { byte[] buffer = new byte[4096]; int read; while ((read = input.read(buffer)) != -1) {
                // Bodies over 2,000,000 bytes are abandoned with an IOException instead of being
                // buffered further.
                if (bytes.size() + read > 2000000) throw new IOException(); bytes.write(buffer, 0, read); } } finally { input.close(); }
            // The response must be a JSON object; anything else throws.
            return new JSONObject(bytes.toString("UTF-8"));
        } finally { connection.disconnect(); }
    }

    /**
     * Shutdown refuses new tasks but lets already running probes finish.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
