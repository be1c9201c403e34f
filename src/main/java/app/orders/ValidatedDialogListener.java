/*
 * Replaces the positive button's click handler once the dialog is shown. The handler is a
 * ValidateClickListener that gets the input field, dialog, activity and checkbox, so the dialog no
 * longer closes by itself on that press.
 */
package app.orders;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

public final class ValidatedDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final AppCompatActivity validator;
    public final AppCompatCheckBox callback;

    public ValidatedDialogListener(EditText input, AlertDialog dialog, AppCompatActivity validator, AppCompatCheckBox callback) {
        this.dialog = dialog;
        this.input = input;
        this.validator = validator;
        this.callback = callback;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        AlertDialog alert = this.dialog;
        // -1 is BUTTON_POSITIVE, and the button exists only after the dialog is shown.
        View positive = alert.getButton(-1);
        positive.setOnClickListener(new ValidateClickListener(input, alert, validator, callback));
    }
}
