/*
 * Checks the reminder margin typed by the driver. A whole number from 0 to 60 inclusive is saved
 * together with the checkbox state, reminders are rescheduled, and the dialog closes. Any other
 * input leaves the dialog open with an error on the field.
 */
package app.orders;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

/** Save button of the preorder reminder dialog: the margin must be 0 to 60 minutes. */
public final class ValidateClickListener implements View.OnClickListener {
    private final EditText input;
    private final AlertDialog dialog;
    private final AppCompatActivity activity;
    private final AppCompatCheckBox enabled;

    public ValidateClickListener(EditText input, AlertDialog dialog, AppCompatActivity activity, AppCompatCheckBox enabled) {
        this.input = input;
        this.dialog = dialog;
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public void onClick(View view) {
        int minutes;
        try {
            minutes = Integer.parseInt(input.getText().toString().trim());
        } catch (NumberFormatException e) {
            // Empty or non-numeric text becomes -1, which falls into the rejected range below.
            minutes = -1;
        }
        // Returning here skips saving, scheduling and dismissal, so the driver can correct the
        // value.
        if (minutes < 0 || minutes > 60) {
            input.setError("Укажите от 0 до 60");
            return;
        }
        ChatNotifications.reminders(activity).edit().putBoolean("enabled", enabled.isChecked()).putInt("minutes", minutes).apply();
        local.orderpopup.PreorderReminders.schedule(activity);
        dialog.dismiss();
    }
}
