package local.orderpopup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ParkSync {
    /**
     * A single thread keeps network requests in order.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    static final Handler main = new Handler(Looper.getMainLooper());
    private static long last;
    /**
     * Empty until a profile screen with a park has been observed in this process.
     */
    static String seen = "";
    static boolean busy;
    static SharedPreferences parkPrefs(Context c) { return c.getSharedPreferences("fleet_park_v1", 0); }
    static SharedPreferences auth(Context c) { return c.getSharedPreferences("relay_settings_v12", 0); }
    static String token(Context c) { return auth(c).getString("device_token", ""); }
    /**
     * Lowercase hex, always 64 characters.
     */
    static String hash(String value) { try { byte[] b = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8")); StringBuilder s = new StringBuilder(); for (byte item : b) s.append(String.format(Locale.ROOT, "%02x", item & 255)); return s.toString(); } catch (Exception e) { throw new IllegalStateException(e); } }
    static String code(String name) {
        String v = YandexParkNames.normalize(name);
        if (Arrays.asList("прайд", "прайд парк", "парк прайд").contains(v)) return "pride";
        if (Arrays.asList("platina", "платина", "platina park", "park platina", "платина парк", "парк платина").contains(v)) return "platina";
        return "";
    }
    /**
     * Splits every entry on line breaks, then normalizes, skipping nulls and empty lines.
     */
    static List<String> lines(List<String> src) { List<String> out = new ArrayList<>(); if (src == null) return out; for (String part : src) if (part != null) for (String item : part.split("[\\r\\n]+")) { String n = YandexParkNames.normalize(item); if (!n.isEmpty()) out.add(n); } return out; }
    // -1: not a profile screen, 0: park not determined, 1: known park, 2: some other park
    static int profileKind(List<String> src) { List<String> a = lines(src); for (String item : a) if (item.startsWith("выберите вариант сотрудничества") || item.startsWith("выберите парк")) return -1; boolean driver = a.contains("тип сотрудничества") && (a.contains("профиль") || a.contains("мои сервисы")); boolean taxi = a.contains("водитель такси") && a.contains("мои сервисы") && (a.contains("мой транспорт") || a.contains("тарифы и опции")); if (!driver && !taxi) return -1; Set<String> parks = new HashSet<>(); for (int i=0;i+1<a.size();i++) if (a.get(i).equals("парк")) parks.add(a.get(i + 1)); if (parks.size() != 1) return 0; String park = parks.iterator().next(); return Arrays.asList("загрузка", "загрузка…", "выбрать", "не выбран", "—", "-").contains(park) ? 0 : code(park).isEmpty() ? 2 : 1; }
    static String profileCode(List<String> src) { if (profileKind(src) != 1) return ""; List<String> a = lines(src); for (int i=0;i+1<a.size();i++) if (a.get(i).equals("парк")) return code(a.get(i + 1)); return ""; }
    /**
     * Returns false when the screen is not a profile or the park is undetermined. A known park
     * that differs from the selected one, or a token not yet verified, leaves the gate at "g" and
     * starts a sync.
     */
    public static boolean observe(Context context, List<String> src) { int kind = profileKind(src); Context c = context.getApplicationContext(); if (kind == 2) { seen = "other"; parkPrefs(c).edit().putString("observed_code", "other").apply(); gate(c, "OTHER_PARK"); return true; } String observed = profileCode(src); if (observed.isEmpty()) return false; seen = observed; parkPrefs(c).edit().putString("observed_code", observed).apply(); if (busy || !observed.equals(parkPrefs(c).getString("selected_code", "")) || !token(c).equals(parkPrefs(c).getString("verified_token", ""))) { gate(c, "PARK_CHECKING"); sync(c); } else gate(c, "READY"); return true; }
    /**
     * An empty observed code counts as a match.
     */
    static boolean matches(Context c) { String observed = parkPrefs(c).getString("observed_code", ""); return observed.isEmpty() || observed.equals(parkPrefs(c).getString("selected_code", "")); }
    /**
     * Requires the in-memory observed park to equal the selected park, and the current token to
     * equal the token that selection was verified with.
     */
    public static boolean ready(Context c) { return c != null && !seen.isEmpty() && seen.equals(parkPrefs(c).getString("selected_code", "")) && !token(c).isEmpty() && token(c).equals(parkPrefs(c).getString("verified_token", "")); }
    /**
     * A payload with park_id present but empty clears verified_token. A payload with park_id
     * absent changes nothing. Only the listed park whose id matches is stored, and its code falls
     * back to one derived from park_name.
     */
    static void remember(Context c, JSONObject payload) { String id = payload.optString("park_id"); if (id.isEmpty()) { if (payload.has("park_id")) { parkPrefs(c).edit().putString("verified_token", "").apply(); gate(c, "PARK_CHECKING"); } return; } JSONArray parks = payload.optJSONArray("parks"); if (parks == null) return; for (int i=0;i<parks.length();i++) { JSONObject park = parks.optJSONObject(i); if (park != null && id.equals(park.optString("park_id"))) { String parkCode = park.optString("park_code", code(park.optString("park_name"))); parkPrefs(c).edit().putString("selected_code", parkCode).putString("park_id", id).putString("park_name", park.optString("park_name")).putString("phone", payload.optString("phone")).putString("verified_token", token(c)).apply(); seedExpenses(c, parkCode); return; } } }
    /**
     * Each owner key is per phone hash and park, and is written once and never overwritten. For
     * "pride" the owner is the hash of the current token, which is also kept once as
     * legacy_reminder_owner. commit is used so the values are readable right after, in
     * expenseOwner and scopedPrefs.
     */
    static void seedExpenses(Context c, String park) { SharedPreferences p = parkPrefs(c); String exact = "expense_owner_" + hash(p.getString("phone", "")) + "_" + park; if (park.equals("pride") && !p.contains("legacy_reminder_owner")) p.edit().putString("legacy_reminder_owner", hash(token(c))).commit(); if (!p.contains(exact)) p.edit().putString(exact, hash(park.equals("pride") ? token(c) : p.getString("phone", "") + ":" + park)).commit(); }
    /**
     * Copies the unscoped base file into the owner's file only once. The copy happens only for
     * "pride" when the owner is the legacy owner. The marker is set even when nothing is copied,
     * so the check does not repeat.
     */
    static SharedPreferences scopedPrefs(Context c, String base) { String owner = expenseOwner(c); SharedPreferences scoped = c.getSharedPreferences(base + "_" + owner, 0); if (!scoped.contains("__park_migrated")) { SharedPreferences.Editor editor = scoped.edit(); if (parkPrefs(c).getString("selected_code", "pride").equals("pride") && owner.equals(parkPrefs(c).getString("legacy_reminder_owner", ""))) for (Map.Entry<String, ?> item : c.getSharedPreferences(base, 0).getAll().entrySet()) { Object value = item.getValue(); String key = item.getKey(); if (value instanceof String) editor.putString(key, (String) value); else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value); else if (value instanceof Integer) editor.putInt(key, (Integer) value); else if (value instanceof Long) editor.putLong(key, (Long) value); else if (value instanceof Float) editor.putFloat(key, (Float) value); } editor.putBoolean("__park_migrated", true).commit(); } return scoped; }
    static String expenseOwner(Context c) { String park = parkPrefs(c).getString("selected_code", "pride"); seedExpenses(c, park); return parkPrefs(c).getString("expense_owner_" + hash(parkPrefs(c).getString("phone", "")) + "_" + park, hash(token(c))); }
    static void openPro(Activity activity) { Intent intent = activity.getPackageManager().getLaunchIntentForPackage("ru.yandex.taximeter"); if (intent != null) { activity.startActivity(intent); return; } Toast.makeText(activity, "Откройте профиль в Яндекс Про", Toast.LENGTH_LONG).show(); }
    // The server base URL is resolved reflectively from the app's endpoint config.
    static JSONObject request(Context c, String path, String token, JSONObject body) throws Exception { Class<?> api = Class.forName("app.relay.RelayKt"); String base = String.valueOf(api.getMethod("applySmsRelayUrl", Context.class).invoke(null, c)); HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection(); try { http.setRequestProperty("Authorization", "Bearer " + token); http.setConnectTimeout(7000); http.setReadTimeout(12000); if (body != null) { http.setRequestMethod("POST"); http.setDoOutput(true); http.setRequestProperty("Content-Type", "application/json"); try (OutputStream out = http.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); } } if (http.getResponseCode() != 200) throw new IOException("HTTP " + http.getResponseCode()); try (ByteArrayOutputStream out = new ByteArrayOutputStream(); InputStream in = http.getInputStream()) { byte[] buffer = new byte[2048]; int read; while ((read = in.read(buffer)) != -1) { if (out.size() + read > 65536) throw new IOException("Response too large"); out.write(buffer, 0, read); } return new JSONObject(out.toString("UTF-8")); } } finally { http.disconnect(); } }
    /**
     * Only one sync runs at a time, at most once per 3000 ms, and only with an observed known park
     * (not "other") and a device token. The token and target are captured now. A result that arrives after the stored
     * token has changed is dropped. busy is still cleared first so later syncs are not blocked.
     * The select request is sent only when the allowed park with the target code differs from the
     * park_id the server already reports. On success, seedExpenses runs before the new token is
     * stored, so the previous park's owner key is built from the old token. The 3100 ms retry is
     * just past the 3000 ms throttle, so it is not skipped. After a failure, it retries in 10 s,
     * but only if the observed park still differs from the selected one.
     */
    static synchronized void sync(Context c) { if (busy || seen.isEmpty() || seen.equals("other") || token(c).isEmpty() || System.currentTimeMillis() - last < 3000) return; busy = true; last = System.currentTimeMillis(); String token = token(c), target = seen; worker.execute(new Runnable() { @Override public void run() { JSONObject parksPayload = null; JSONObject result = null; String failure = ""; try { parksPayload = request(c, "/api/parks", token, null); JSONArray parks = parksPayload.getJSONArray("parks"); JSONObject selected = null; for (int i=0;i<parks.length();i++) { JSONObject park = parks.getJSONObject(i); if (target.equals(park.optString("park_code")) && park.optBoolean("allowed")) selected = park; } if (selected == null) throw new IOException("Нет доступа к выбранному парку"); if (!selected.optString("park_id").equals(parksPayload.optString("park_id"))) result = request(c, "/api/parks/select", token, new JSONObject().put("park_id", selected.getString("park_id"))); else result = parksPayload; } catch (Exception error) { failure = error.getMessage(); } final JSONObject finalResult = result, finalParks = parksPayload; final String finalFailure = failure; main.post(new Runnable() { @Override public void run() { synchronized (ParkSync.class) { busy = false; } if (!token.equals(token(c))) return; if (finalResult != null) { if (finalParks != null) remember(c, finalParks); String next = finalResult.optString("device_token", token); seedExpenses(c, parkPrefs(c).getString("selected_code", "pride")); auth(c).edit().putString("device_token", next).commit(); remember(c, finalResult); if (!next.equals(token)) resetOrders(c, next); boolean verified = seen.equals(parkPrefs(c).getString("selected_code", "")); gate(c, verified ? "READY" : "PARK_CHECKING"); if (verified) Toast.makeText(c, "Парк: " + parkPrefs(c).getString("park_name", ""), Toast.LENGTH_SHORT).show(); else main.postDelayed(() -> sync(c), 3100); return; } gate(c, "PARK_CHECKING"); parkPrefs(c).edit().putString("last_error", finalFailure).apply(); main.postDelayed(() -> { if (!seen.isEmpty() && !matches(c)) sync(c); }, 10000); } }); } }); }
    /**
     * The two steps fail independently, and errors are ignored so one cannot skip the other.
     */
    static void resetOrders(Context c, String next) { try { Field field = Class.forName("local.orderpopup.OrderPickerRepair").getDeclaredField("state"); field.setAccessible(true); Object state = field.get(null); state.getClass().getMethod("owner", String.class).invoke(state, next); } catch (Exception ignored) {} try { Intent intent = new Intent(); intent.setClassName(c.getPackageName(), "local.orderpopup.RelayPollingService"); c.stopService(intent); c.startForegroundService(intent); } catch (Exception ignored) {} }
    // Moves the app's order gate into the named state via reflection, unless it is already there.
    static void gate(Context c, String stateName) { DispatchParkGuard.profileGate(c, stateName); try { Class<?> gate = Class.forName("app.orders.OrderSession"), state = Class.forName("app.orders.OrderSession$State"); Object next = state.getField(stateName).get(null); if (gate.getField("state").get(null) != next) gate.getMethod("update", Context.class, state).invoke(gate.getField("INSTANCE").get(null), c, next); } catch (Exception ignored) {} }
}
