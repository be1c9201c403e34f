/*
 * Wires the Save and Clear buttons of the driver's costs dialog once it is shown, because an
 * AlertDialog's buttons can only be fetched after show. Save parses all three fields through
 * value, stores them as plain decimal strings in preferences named per driver token, closes the
 * dialog, then runs the callback. Clear empties the fields and the stored preferences but leaves
 * the dialog open.
 */
package app.orders;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.math.BigDecimal;

import local.orderpopup.StatisticsActivity;

/**
 * The driver's costs dialog: Save keeps the three values once each is in range (commission 0-100 %,
 * fuel use above 0 and up to 100 l, fuel price above 0 and up to 100 000 ₽), Clear empties them.
 */
public final class SettingsDialogShowListener implements DialogInterface.OnShowListener {
    final Runnable callback;
    final EditText commission, consumption, fuelPrice;
    final AlertDialog dialog;
    final StatisticsActivity activity;
    final String driverToken;

    public SettingsDialogShowListener(Runnable callback, EditText commission, EditText consumption, EditText fuelPrice,
                                      AlertDialog dialog, StatisticsActivity activity, String driverToken) {
        this.callback = callback;
        this.commission = commission;
        this.consumption = consumption;
        this.fuelPrice = fuelPrice;
        this.dialog = dialog;
        this.activity = activity;
        this.driverToken = driverToken;
    }

    /**
     * Returns the parsed number when it lies in range; otherwise marks the field with an error and
     * returns null. A comma is read as a decimal point, so "7,5" gives 7.5, and empty or
     * non-numeric text fails the parse and takes the error path.
     */
    static BigDecimal value(EditText field, BigDecimal min, boolean minIncluded, BigDecimal max) {
        try {
            BigDecimal value = new BigDecimal(field.getText().toString().trim().replace(',', '.'));
            int low = value.compareTo(min);
            // minIncluded decides whether zero itself passes: a commission of 0 is accepted, but
            // fuel use or price of 0 is not.
            if ((minIncluded ? low >= 0 : low > 0) && value.compareTo(max) <= 0) return value;
        } catch (NumberFormatException ignored) {
        }
        field.setError("Значение вне допустимых пределов");
        return null;
    }

    @Override
    public void onShow(DialogInterface shown) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // All three fields are checked before the null test, so every bad field shows its
            // error in one click.
            BigDecimal rate = value(commission, BigDecimal.ZERO, true, BigDecimal.valueOf(100));
            BigDecimal litres = value(consumption, BigDecimal.ZERO, false, BigDecimal.valueOf(100));
            BigDecimal price = value(fuelPrice, BigDecimal.ZERO, false, BigDecimal.valueOf(100000));
            if (rate == null || litres == null || price == null) return;
            // toPlainString keeps the stored text free of exponent form, for example "100" rather
            // than "1E+2".
            activity.getSharedPreferences("trip_settings_" + driverToken, Context.MODE_PRIVATE).edit()
                    .putString("commission", rate.toPlainString()).putString("consumption", litres.toPlainString())
                    .putString("fuel_price", price.toPlainString()).apply();
            dialog.dismiss();
            // The callback runs only after a successful save and dismissal.
            callback.run();
        });
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
            commission.setText("");
            consumption.setText("");
            fuelPrice.setText("");
            activity.getSharedPreferences("trip_settings_" + driverToken, Context.MODE_PRIVATE).edit().clear().apply();
        });
    }
}
