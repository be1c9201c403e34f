/*
 * Shows per-tariff demand coefficients for the driver's current city as a list of buttons and as
 * markers on a map in an embedded web page. A main-thread Handler runs the `tick` task, which
 * calls load(); load() takes a recent location fix and fetches the server's JSON on a background
 * thread, then posts the result back for render(). The `busy` flag allows one request at a time,
 * and the `generation` counter discards replies that arrive after a tariff change or a pause. The
 * map only receives points once both the page has finished loading and data exists, whichever
 * happens last.
 */
package local.orderpopup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CitySurgeActivity extends Activity {
    /**
     * Parallel to `codes`: spinner position i shows labels[i] and sends codes[i], so both arrays
     * must keep the same length and order.
     */
    private final String[] labels = {"Эконом", "Комфорт", "Комфорт+", "Бизнес", "Попутчик", "Детский", "Минивэн"};
    final String[] codes = {"econom", "business", "comfortplus", "vip", "combo", "child_tariff", "minivan"};
    private Spinner tariffs;
    private TextView title;
    TextView advice;
    private TextView status;
    LinearLayout rows;
    ScrollView scroll;
    WebView map;
    /**
     * Set by onPageFinished. Until then, calls into the page's script functions are skipped.
     */
    boolean mapReady;
    /**
     * Last successful response. It is kept so the page can receive it if it finishes loading after
     * the data arrives.
     */
    private JSONObject mapData;
    final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locations;
    boolean visible;
    /**
     * True while a request thread is running. It is cleared only on the main thread in the reply
     * callback, so the tick and location triggers cannot start a second request.
     */
    boolean busy;
    /**
     * Bumped on every tariff change and on pause. A request captures it, and a reply whose
     * captured value no longer matches is dropped.
     */
    long generation;
    final Runnable tick = new Runnable() { @Override public void run() { load(); } };
    private final LocationListener listener = new LocationListener() {
        // A location change only triggers a refresh while the screen is shown and no request is in
        // flight.
        public void onLocationChanged(Location location) { if (visible && !busy) load(); }
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
    };
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus && "local.sampleapp.driver.repairtest".equals(getPackageName())) getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE); }
    /**
     * Reads a bundled map asset fully into memory and decodes it as UTF-8, so it can be inlined
     * into the generated HTML page.
     */
    private String asset(String name) throws IOException {
        InputStream in = getAssets().open("surge-map/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }
    /**
     * Pushes the whole response JSON as a literal argument to the page's renderPoints function. It
     * is called from both onPageFinished and render, so whichever of the two finishes last
     * delivers the points.
     */
    private void updateMap() { if (mapReady && mapData != null) map.evaluateJavascript("renderPoints(" + mapData.toString() + ");", null); }

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        setTitle("Коэффициенты в городе");
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xff0b1016);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(28, 32, 28, 28);
        root.setBackgroundColor(0xff0b1016);
        scroll.addView(root);
        setContentView(scroll);
        getWindow().setStatusBarColor(0xff0b1016);
        getWindow().setNavigationBarColor(0xff0b1016);

        title = text("Коэффициенты в городе", 22);
        root.addView(title);
        tariffs = new Spinner(this);
        root.addView(tariffs);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tariffs.setAdapter(adapter);
        // Tariff source order: the intent extra, then the last saved choice, then "econom".
        String startingTariff = getIntent().getStringExtra("tariff");
        if (startingTariff == null) startingTariff = getSharedPreferences("city_surge", MODE_PRIVATE).getString("tariff", "econom");
        // Normalize the tariff code through the app's tariff lookup, when it is available.
        try {
            Object tariff = app.orders.RouteSelection.class.getMethod("forTariff", String.class).invoke(null, startingTariff);
            if (tariff != null) startingTariff = (String) tariff.getClass().getField("code").get(tariff);
        } catch (Exception ignored) {}
        // If no code matches, the spinner keeps position 0. The selection also fires
        // onItemSelected, which saves the tariff and schedules the first load.
        for (int selected = 0; selected < codes.length; selected++) if (codes[selected].equals(startingTariff)) tariffs.setSelection(selected);

        status = text("Загружаем карту спроса…", 16);
        advice = text("", 17);
        root.addView(status);
        root.addView(advice);
        // Map gestures stay inside the WebView instead of scrolling the page.
        map = new WebView(this);
        map.setBackgroundColor(0xff24354c);
        map.getSettings().setJavaScriptEnabled(true);
        map.getSettings().setAllowFileAccess(false);
        map.getSettings().setAllowContentAccess(false);
        map.getSettings().setUserAgentString(map.getSettings().getUserAgentString() + " SampleApp/3.07");
        // Map height is the screen height minus 185 dp, but at least 300 px. For example, 2400 px
        // at density 3 gives 2400 − 555 = 1845 px.
        root.addView(map, new LinearLayout.LayoutParams(-1, Math.max(300, getResources().getDisplayMetrics().heightPixels - (int) (185 * getResources().getDisplayMetrics().density))));
        // Stops the ScrollView from stealing the gesture until it ends. Returning false lets the
        // WebView still handle the touch for panning and zooming.
        map.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) { scroll.requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL); return false; }});
        // Returning true blocks all navigation inside the WebView. Only the map attribution link
        // is handed to an external viewer.
        map.setWebViewClient(new WebViewClient() { @Override public void onPageFinished(WebView view, String url) { mapReady = true; updateMap(); } @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { try { if (url.equals("https://www.openstreetmap.org/copyright")) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {} return true; }});
        // Styles and scripts are inlined, so the page needs no file access. If an asset is
        // missing, only the status text changes.
        try { map.loadDataWithBaseURL("https://surge-map.example/monitor-map/", "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'><style>" + asset("leaflet.css") + "</style><style>html,body,#map{height:100%;margin:0}.coef{border-radius:22px;color:white;font:bold 15px sans-serif;text-align:center;line-height:30px;border:2px solid white;box-shadow:0 1px 4px #333}.leaflet-container{background:#24354c}</style></head><body><div id='map'></div><script>" + asset("leaflet.js") + "</script><script>" + asset("map.js") + "</script></body></html>", "text/html", "UTF-8", null); } catch (IOException drop) { status.setText("Не удалось открыть карту"); }
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        root.addView(rows);
        tariffs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item is recoloured so it stays readable on the dark background.
                if (view instanceof TextView) ((TextView) view).setTextColor(0xffe5eaf0);
                generation++;
                getSharedPreferences("city_surge", MODE_PRIVATE).edit().putString("tariff", codes[position]).apply();
                rows.removeAllViews();
                advice.setText("");
                handler.removeCallbacks(tick);
                // Any pending tick is replaced, so quick successive selections produce a single
                // load 200 ms after the last one.
                handler.postDelayed(tick, 200);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    @Override public void onResume() {
        super.onResume();
        if ("local.sampleapp.driver.repairtest".equals(getPackageName())) getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        visible = true;
        // Refreshes immediately on every return to the screen.
        handler.post(tick);
        try {
            locations = (LocationManager) getSystemService(LOCATION_SERVICE);
            // GPS updates are preferred when fine permission is granted; otherwise network updates
            // are used. Both fire at most every 60 s or 100 m, and with no permission nothing is
            // registered.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 100f, listener);
            else if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 100f, listener);
        } catch (Exception ignored) {}
    }

    @Override public void onPause() {
        visible = false;
        // Invalidates any request still in flight, so its reply is not rendered after the screen
        // is left.
        generation++;
        handler.removeCallbacks(tick);
        if (locations != null) try { locations.removeUpdates(listener); } catch (Exception ignored) {}
        super.onPause();
    }

    private void load() {
        if ("local.sampleapp.driver.repairtest".equals(getPackageName())) getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        if (!visible || busy) return;
        Location fix = null;
        // Last known location, looked up reflectively.
        try { fix = (Location) RadarLocationRepair.class.getMethod("current", Context.class).invoke(null, this); } catch (Exception ignored) {}
        // A fix older than 900000 ms (15 minutes), or no fix at all, stops the request and retries
        // in 15 s.
        if (fix == null || System.currentTimeMillis() - fix.getTime() > 900000L) { status.setText("Нужна свежая геопозиция. Включите геолокацию и нажмите «Обновить»."); handler.removeCallbacks(tick); handler.postDelayed(tick, 15000L); return; }
        final String owner = getSharedPreferences("relay_settings_v12", MODE_PRIVATE).getString("device_token", "");
        // The token, tariff and coordinates are read here on the main thread. The worker thread
        // only uses these captured copies.
        final String code = codes[tariffs.getSelectedItemPosition()];
        final long version = generation;
        final double lat = fix.getLatitude(), lon = fix.getLongitude();
        busy = true; status.setText("Обновляем данные…");
        new Thread(new Runnable() { @Override public void run() {
            JSONObject result = null;
            HttpURLConnection connection = null;
            try {
                String server = (String) Class.forName("app.relay.RelayKt").getMethod("applySmsRelayUrl", Context.class).invoke(null, CitySurgeActivity.this);
                // Coordinates go through Double.toString, for example lat=55.75&lon=37.62.
                connection = (HttpURLConnection) new URL(server + "/api/surge/city?lat=" + lat + "&lon=" + lon + "&tariff=" + code).openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Authorization", "Bearer " + owner);
                // Any status other than 200, or any exception, leaves `result` null, which render
                // shows as a connection problem.
                if (connection.getResponseCode() == 200) {
                    InputStream stream = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[2048];
                    int count;
                    // Responses larger than 128 KiB are rejected.
                    while ((count = stream.read(buffer)) != -1) { if (body.size() + count > 131072) throw new IOException(); body.write(buffer, 0, count); }
                    stream.close();
                    result = new JSONObject(new String(body.toByteArray(), "UTF-8"));
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            final JSONObject data = result;
            handler.post(new Runnable() { @Override public void run() {
                busy = false;
                // Drop stale results: the screen was left, the tariff changed or the token changed.
                if (!visible || version != generation || !owner.equals(getSharedPreferences("relay_settings_v12", MODE_PRIVATE).getString("device_token", ""))) { if (visible) handler.post(tick); return; }
                // The next refresh is in 8 s while the server reports it is still updating, and in
                // 60 s otherwise, including after a failed request.
                render(data); handler.removeCallbacks(tick); handler.postDelayed(tick, data != null && data.optBoolean("updating") ? 8000 : 60000);
            }});
        }}).start();
    }

    final void render(JSONObject data) {
        rows.removeAllViews();
        advice.setText("");
        // On failure, the previous map points stay in `mapData` and on the page, and only the list
        // is cleared.
        if (data == null) { status.setText("Нет связи с сервером. Повторим проверку."); return; }
        mapData = data;
        updateMap();
        title.setText("Спрос · " + data.optString("city", "текущий город"));
        String reason = data.optString("reason");
        // Status precedence: the updating state, then the limited-source notice, then, when
        // "available" is false, the reason-specific message, which overrides both.
        status.setText(data.optBoolean("updating") ? "Загружаем карту спроса…" : "Данные обновлены");
        if ("source_limited".equals(reason)) status.setText("Яндекс ограничил запросы. Показаны доступные данные; повторим позже.");
        if (!data.optBoolean("available")) {
            status.setText("location_required".equals(reason) ? "Нужна геопозиция" : "city_unknown".equals(reason) ? "Не удалось определить город" : "source_limited".equals(reason) ? "Яндекс временно ограничил запросы. Повторим позже." : "session_unavailable".equals(reason) ? "Нужна авторизация кабинета парка" : data.optBoolean("updating") ? "Загружаем карту спроса…" : "Нет свежих данных карты спроса");
        }
        JSONArray points = data.optJSONArray("points");
        if (points != null) for (int index = 0; index < points.length(); index++) {
            final JSONObject point = points.optJSONObject(index);
            if (point == null) continue;
            Object value = point.opt("coefficient");
            // Numbers are formatted with the Russian locale, so 1.5 becomes "×1,50". A missing or
            // non-numeric value shows a no-fresh-data label.
            String coefficient = value instanceof Number ? "×" + String.format(Locale.forLanguageTag("ru"), "%.2f", ((Number) value).doubleValue()) : "нет свежих данных";
            String at = point.optString("at", "");
            String time = "";
            // The timestamp is read as UTC and shown in device-local HH:mm. parse(String) ignores
            // trailing text such as a zone suffix, and a parse failure just omits the time.
            try { SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT); parser.setTimeZone(TimeZone.getTimeZone("UTC")); Date date = parser.parse(at); time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date); } catch (Exception ignored) {}
            Button action = button(point.optString("name") + " · " + coefficient + (time.isEmpty() ? "" : " · " + time));
            rows.addView(action);
            action.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // JSONObject.quote turns the name into a valid script string literal before it
                    // is passed to focusPoint.
                    if (mapReady) map.evaluateJavascript("focusPoint(" + JSONObject.quote(point.optString("name")) + ");", null);
                    scroll.smoothScrollTo(0, map.getTop());
                }
            });
        }
        JSONObject better = data.optJSONObject("best");
        if (better != null) {
            // A missing coefficient defaults to 1, which falls into the no-increase message.
            double value = better.optDouble("coefficient", 1d);
            // This local variable shadows the `advice` field, which is why the field is written
            // through `this.advice` below.
            String advice = "";
            if (value > 1d)
                advice = "Среди проверенных точек выше коэффициент: " + better.optString("name") + " · ×" + String.format(Locale.forLanguageTag("ru"), "%.2f", value);
            else
                advice = "В проверенных точках повышения сейчас нет.";
            String ai = data.optString("ai_text", "");
            // Optional assistant text is placed on its own line before the computed advice.
            this.advice.setText((ai.isEmpty() ? "" : "Помощник: " + ai + "\n") + advice);
        }
    }

    private TextView text(String value, int size) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(0xffe5eaf0); view.setPadding(0, 12, 0, 12); return view; }
    private Button button(String value) {
        // The layout is looked up by resource name in the running package and inflated without
        // attaching it, so the caller adds it to `rows`.
        View custom = getLayoutInflater().inflate(getResources().getIdentifier("repair_platform_button", "layout", getPackageName()), rows, false);
        Button target = (Button) custom; target.setText(value); target.setTextColor(0xffe5eaf0); target.setBackgroundTintList(ColorStateList.valueOf(0xff24354c)); target.setVisibility(View.VISIBLE); return target;
    }
}
