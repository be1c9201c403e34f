/*
 * Runs the tariff test's forecast. On click it reads the addresses, coefficient, pickup, options
 * and car classes from the form. A worker thread then geocodes each address, gets one driving
 * route through all points and prices that route for each chosen class. The text is built on the
 * worker and posted back to the UI thread, which re-enables the button. Service addresses come
 * from the "published_tariffs" preferences, with public defaults.
 */
package orders;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.orders.FareBreakdown;
import app.orders.Point;
import app.orders.PricingFacts;
import app.orders.Quote;
import app.orders.RouteSelection;
import app.orders.TariffParser;

/**
 * The tariff test's "Получить прогноз": finds each address (geocoder), measures the route without
 * traffic (router), and prices it by the published tariff page of the city for the chosen car
 * class, or for every class. The geocoder, router and tariff pages come from the settings
 * "published_tariffs" (geocoder, router, origin).
 */
public final class ButtonClickListener implements View.OnClickListener {
    /**
     * kef1 is read as the coefficient and prepay as the pickup price.
     */
    final EditText from, to, extraStops, kef1, prepay;
    final Spinner carClass;
    final TextView result;
    final Map<String, CheckBox> options;
    final CheckBox allTariffs;
    final Button button;
    final Activity activity;

    public ButtonClickListener(EditText from, EditText to, EditText extraStops, Spinner carClass, EditText kef1, EditText prepay,
                               TextView result, Map<String, CheckBox> options, CheckBox allTariffs, Button button, Activity activity) {
        this.from = from;
        this.to = to;
        this.extraStops = extraStops;
        this.carClass = carClass;
        this.kef1 = kef1;
        this.prepay = prepay;
        this.result = result;
        this.options = options;
        this.allTariffs = allTariffs;
        this.button = button;
        this.activity = activity;
    }

    /**
     * Returns null for an empty field, so the caller can tell an unset value from zero. A comma
     * works as the decimal sign ("1,5" becomes 1.5). Other text throws NumberFormatException,
     * which onClick turns into a message.
     */
    static Double number(EditText field) {
        String value = field.getText().toString().trim().replace(',', '.');
        return value.isEmpty() ? null : Double.valueOf(value);
    }

    /**
     * Reads the whole body as UTF-8 and always disconnects, also when the status is not 200 or
     * reading fails.
     */
    static String read(HttpURLConnection connection) throws IOException {
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "SampleFleet-Tariffs/0.1");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    // The check runs before writing, so the buffer never exceeds 2,000,000 bytes,
                    // and a larger reply fails with an IOException.
                    if (body.size() + n > 2_000_000) throw new IOException("Ответ слишком большой");
                    body.write(chunk, 0, n);
                }
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void onClick(View view) {
        final List<String> addresses = new ArrayList<>();
        addresses.add(from.getText().toString().trim());
        // Blank lines of the extra stops are skipped, and the stops keep their order between A and
        // B.
        for (String stop : extraStops.getText().toString().split("\n")) if (!stop.trim().isEmpty()) addresses.add(stop.trim());
        addresses.add(to.getText().toString().trim());
        // The first and last entries are A and B, so if either is empty the method stops here
        // before any network work.
        if (addresses.get(0).isEmpty() || addresses.get(addresses.size() - 1).isEmpty()) {
            result.setText("Укажите адреса А и Б");
            return;
        }
        final Double coefficient, pickup;
        try {
            coefficient = number(kef1);
            pickup = number(prepay);
        } catch (NumberFormatException bad) {
            result.setText("Коэффициент и подача — числа, например 1,5 и 150");
            return;
        }
        // A LinkedHashSet keeps the checked options in the map's iteration order, without
        // duplicates.
        final Set<String> chosen = new LinkedHashSet<>();
        for (Map.Entry<String, CheckBox> option : options.entrySet()) if (option.getValue().isChecked()) chosen.add(option.getKey());
        final List<String> tariffs = new ArrayList<>();
        // With the all-tariffs box checked, every spinner item is priced; otherwise only the
        // selected one is.
        if (allTariffs.isChecked()) for (int i = 0; i < carClass.getCount(); i++) tariffs.add(String.valueOf(carClass.getItemAtPosition(i)));
        else tariffs.add(String.valueOf(carClass.getSelectedItem()));
        final SharedPreferences settings = activity.getSharedPreferences("published_tariffs", Activity.MODE_PRIVATE);
        RouteSelection.pages = settings.getString("origin", "https://taxi.yandex.ru/");
        // The button stays disabled until the worker posts its result, so only one request per
        // click runs at a time.
        button.setEnabled(false);
        result.setText("Считаем…");
        new Thread(() -> {
            StringBuilder text = new StringBuilder();
            try {
                ArrayList<Point> points = new ArrayList<>();
                for (String address : addresses) {
                    JSONArray found = new JSONArray(read((HttpURLConnection) new URL(settings.getString("geocoder", "https://nominatim.openstreetmap.org")
                            + "/search?format=json&limit=1&q=" + URLEncoder.encode(address, "UTF-8")).openConnection()));
                    // Each address uses only the first match, and an empty result aborts the whole
                    // forecast with this message.
                    if (found.length() == 0) throw new IllegalStateException("Адрес не найден: " + address);
                    points.add(new Point(found.getJSONObject(0).getDouble("lat"), found.getJSONObject(0).getDouble("lon")));
                }
                StringBuilder path = new StringBuilder();
                for (Point point : points)
                    path.append(path.length() == 0 ? "" : ";").append(String.format(Locale.US, "%.6f,%.6f", point.lon, point.lat));
                JSONObject route = new JSONObject(read((HttpURLConnection) new URL(settings.getString("router", "https://router.project-osrm.org")
                        + "/route/v1/driving/" + path + "?overview=false").openConnection()));
                if (!"Ok".equals(route.optString("code"))) throw new IllegalStateException("Маршрут не построен");
                // The router gives distance in metres and duration in seconds, so 12345 m and 1800
                // s show as 12,3 km and 30 min in the ru locale.
                double km = route.getJSONArray("routes").getJSONObject(0).getDouble("distance") / 1000;
                double seconds = route.getJSONArray("routes").getJSONObject(0).getDouble("duration"), minutes = seconds / 60;
                text.append(String.format(Locale.forLanguageTag("ru"), "Маршрут OSRM: %.1f км · %.0f мин", km, minutes));
                for (String tariff : tariffs) {
                    // A failing tariff only adds its error under its own name, and the loop goes
                    // on with the next one.
                    try {
                        // The duration goes in seconds, as the router gives it.
                        Quote quote = TariffParser.INSTANCE.fetchTariff(activity, points, tariff,
                                new PricingFacts(tariff, coefficient, pickup, null, chosen, Collections.emptyMap(), coefficient == null, pickup == null),
                                new kotlin.Pair<>(km, seconds));
                        // The facts passed along flag whether the coefficient or the pickup was
                        // left empty. The breakdown's unknown list names the options that got no
                        // price, shown as "Без цены".
                        FareBreakdown fare = quote.g;
                        text.append("\n\n").append(tariff).append(": ").append(String.format(Locale.forLanguageTag("ru"), "%.0f ₽", quote.a))
                                .append(" · ").append(quote.d)
                                .append(((List<?>) fare.unknown).isEmpty() ? "" : "\nБез цены: " + String.join(", ", (List<String>) fare.unknown))
                                .append("\nТариф: ").append(quote.e);
                    } catch (Exception failed) {
                        text.append("\n\n").append(tariff).append(": ").append(failed.getMessage());
                    }
                }
            } catch (Exception failed) {
                // Any failure outside the per-tariff loop discards the route line and any partial
                // results, leaving only the error or a generic message.
                text.setLength(0);
                text.append(failed.getMessage() == null ? "Не удалось получить прогноз" : failed.getMessage());
            }
            // The button and result are touched only on the UI thread, in both the success and the
            // failure path.
            activity.runOnUiThread(() -> {
                button.setEnabled(true);
                result.setText(text.toString());
            });
        }).start();
    }
}
