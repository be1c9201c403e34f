package helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

import app.orders.TariffQuoteParser;
import app.orders.TripSettings;

import org.json.JSONException;
import org.json.JSONObject;

/** Small helpers shared by the screens and the quote checks. */
public final class ActivityHelper {
    private ActivityHelper() {
    }

    /** The connected driver, by the phone the relay registered; null while none is connected. */
    public static String getDriverToken(Context activity) {
        SharedPreferences relay = activity.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE);
        String phone = relay.getString("phone", "");
        return relay.getString("device_token", "").isEmpty() || phone.isEmpty() ? null : phone;
    }

    static SharedPreferences tripPrefs(Context activity) {
        return activity.getSharedPreferences("trip_settings_" + getDriverToken(activity), Context.MODE_PRIVATE);
    }

    static BigDecimal decimal(SharedPreferences prefs, String key) {
        String value = prefs.getString(key, "");
        try {
            return value.isEmpty() ? null : new BigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The connected driver's own costs. */
    public static TripSettings getTripSettings(Context activity) {
        SharedPreferences prefs = tripPrefs(activity);
        return new TripSettings(decimal(prefs, "commission"), decimal(prefs, "consumption"), decimal(prefs, "fuel_price"));
    }

    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** A labelled decimal field with the current value, added to the form. */
    public static EditText addSettingField(LinearLayout form, Context context, String label, BigDecimal value) {
        TextView caption = new TextView(context);
        caption.setText(label);
        caption.setPadding(0, dp(context, 8), 0, 0);
        form.addView(caption);
        EditText field = new EditText(context);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field.setText(value == null ? "" : value.toPlainString());
        form.addView(field);
        return field;
    }

    /** The Fasten tariff code for a Yandex tariff code; null when Fasten has no such tariff. */
    public static String normalizeCode(String code) {
        switch (code == null ? "" : code) {
            case "econom": return "fastenx";
            case "business": return "fastenselect";
            case "comfortplus": return "fastenselectplus";
            case "vip": return "fastenblack";
            case "child_tariff": return "fastenkids";
            case "combo": return "fastenpool";
            default: return null;
        }
    }

    /** A finite JSON number under key; anything else is refused. */
    public static double numberOf(JSONObject object, String key) throws JSONException {
        return TariffQuoteParser.requireNumber(object, key, -Double.MAX_VALUE, Double.MAX_VALUE);
    }
}
