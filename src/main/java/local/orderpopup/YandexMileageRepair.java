package local.orderpopup;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Today's mileage comes from the ELM327 while it measures; only without it is Yandex's figure
 * used, as the ELM327 status says.
 */
public final class YandexMileageRepair {
    private YandexMileageRepair() {
    }

    /** Puts the ELM327 distance into today's entry of the statistics reply when the adapter is live. */
    public static void report(Context context, String token, JSONObject response) {
        SharedPreferences elm = context.getSharedPreferences("elm327", Context.MODE_PRIVATE);
        if (!elm.getBoolean("connected", false) || System.currentTimeMillis() - elm.getLong("updated", 0) >= 10000) return;
        try {
            String today = LocalDate.now(ZoneId.of(response.optString("timezone", "Europe/Moscow"))).toString();
            JSONArray days = response.optJSONArray("days");
            for (int i = 0; days != null && i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                if (today.equals(day.optString("date"))) day.put("mileage_km", (double) elm.getFloat("distance_km", 0f)).put("mileage_source", "elm327");
            }
        } catch (Exception ignored) {
        }
    }
}
