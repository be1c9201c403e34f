package app.orders;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import e.h_2;
import e.k_2;
import k.T0_2;

public final class ValidatedDialogListener implements DialogInterface.OnShowListener {
    public final h_2 dialog;
    public final EditText input;
    public final k_2 validator;
    public final T0_2 callback;

    public ValidatedDialogListener(EditText input, h_2 dialog, k_2 validator, T0_2 callback) {
        this.dialog = dialog;
        this.input = input;
        this.validator = validator;
        this.callback = callback;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // The stored dialog is used, and the onShow argument is ignored. -1 is the value of
        // DialogInterface.BUTTON_POSITIVE.
        h_2 alert = this.dialog;
        View positive = alert.f(-1);
        positive.setOnClickListener(new ValidateClickListener(input, alert, validator, callback));
    }
}
