package app.orders;

import android.content.Context;

import java.time.Instant;
import java.time.LocalDate;

import app.util.AppUtils;
import model.ProfitResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The profit estimates of the incoming orders seen on this phone (prefs order_trips "items": the
 * trip records of AppUtils.buildTripJson and updateTripJson), summed up by period.
 */
public final class StatsRepository {
    /** The repository's calls, as the statistics screen reaches them. */
    public static final class Companion {
        private Companion() {
        }

        /** The period's estimates; null while no trip of that period is recorded. */
        public PeriodStats getStats(Context context, String period) {
            LocalDate today = LocalDate.now(ClockProvider.ZONE);
            LocalDate from = "week".equals(period) ? today.minusDays(6) : "month".equals(period) ? today.minusDays(29) : today;
            int profitable = 0, unprofitable = 0, unknown = 0;
            try {
                JSONArray items = new JSONArray(context.getSharedPreferences("order_trips", Context.MODE_PRIVATE).getString("items", "[]"));
                for (int i = 0; i < items.length(); i++) {
                    JSONObject trip = items.getJSONObject(i);
                    if (Instant.ofEpochMilli(trip.optLong("at")).atZone(ClockProvider.ZONE).toLocalDate().isBefore(from)) continue;
                    ProfitResult result = AppUtils.calculateProfit(trip);
                    if ("profitable".equals(result.status)) profitable++;
                    else if ("unprofitable".equals(result.status)) unprofitable++;
                    else unknown++;
                }
            } catch (Exception ignored) {
            }
            int total = profitable + unprofitable + unknown;
            return total == 0 ? null : new PeriodStats(profitable, unprofitable, unknown, total);
        }
    }

    public static final Companion Companion = new Companion();

    private StatsRepository() {
    }
}
