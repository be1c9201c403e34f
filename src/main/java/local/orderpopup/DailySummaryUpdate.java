/*
 * Applies one finished load of today's figures to a HomeDaily.State on the thread that owns its
 * views. It first clears the busy flag and drops the result if the screen has closed or is
 * finishing, or if the stored device token differs from the one the request used. A null result
 * only changes the status line. Otherwise it writes the net amount as income, then gross,
 * completed count and mileage into the details. It adds the ELM327 distance when that source
 * reports fresh data, and stamps the local time in the server's timezone.
 */
package local.orderpopup;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Locale;

import org.json.JSONObject;

class DailySummaryUpdate implements Runnable {
	private final HomeDaily.State state;
	private final JSONObject result;
	private final String timezone;
	private final String token;

	DailySummaryUpdate(HomeDaily.State state, String token, JSONObject result, String timezone) {
		this.state = state;
		this.token = token;
		this.result = result;
		this.timezone = timezone;
	}

	@Override
	public void run() {
		// Cleared before any early return, so a discarded or empty result still lets the next load
		// start.
		this.state.busy = false;
		if (this.state.closed || this.state.activity.isFinishing())
			return;
		String current = this.state.activity.getSharedPreferences("relay_settings_v12", 0)
				.getString("device_token", "");
		// A token changed since the request means another login, so this result is dropped rather
		// than shown under it.
		if (!this.token.equals(current))
			return;
		if (this.result == null) {
			this.state.stamp.setText("За сегодня пока нет подтверждённых данных");
			return;
		}
		this.state.income.setText(
				this.result.has("net") ? HomeDaily.money(this.result.optDouble("net")) : "— ₽");
		String mileage = this.result.has("mileage_km") ? String.format(new Locale("ru"),
				"%.1f км", this.result.optDouble("mileage_km")) : "—";
		this.state.details.setText("После комиссии · Сумма заказов: "
				+ (this.result.has("gross") ? HomeDaily.money(this.result.optDouble("gross")) : "—")
				+ "\nВыполнено: "
				+ (this.result.has("complete") ? this.result.optString("complete") : "—")
				+ " · Пробег Яндекса: " + mileage + "\nВ час — · На линии — · Пропущено —");
		SharedPreferences es = this.state.activity.getSharedPreferences("elm327", Context.MODE_PRIVATE);
		// Counted as live only when connected and written within 10 s, e.g. updated 3000 ms ago is
		// shown and 12000 ms ago is not; a missing timestamp of 0 always fails.
		boolean alive = es.getBoolean("connected", false)
				&& System.currentTimeMillis() - es.getLong("updated", 0) < 10000;
		if (alive)
			this.state.details.append("\nПробег ELM327 с подключения: " + String.format(
					new Locale("ru"), "%.2f км", es.getFloat("distance_km", 0f)));
		// LocalTime.toString starts with HH:mm, so the first five characters give e.g. 14:07 from
		// 14:07:32.123.
		this.state.stamp.setText("Обновлено " + LocalTime.now(ZoneId.of(timezone)).toString()
				.substring(0, 5) + " · " + timezone);
	}
}
