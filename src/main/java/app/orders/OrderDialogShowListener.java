/*
 * Wires the order form's submit handling once its dialog is shown. It takes the dialog's positive
 * button and installs a ButtonClickListener, handing it every input field, both spinners, the
 * activity, the button and the dialog.
 */
package app.orders;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import local.orderpopup.MainActivity;

public final class OrderDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText fromInput;
    public final EditText toInput;
    public final EditText tariffInput;
    public final EditText attemptInput;
    public final EditText priceInput;
    public final EditText commentInput;
    public final Spinner vehicleSpinner;
    public final Spinner statusSpinner;
    public final MainActivity activity;

    public OrderDialogShowListener(AlertDialog dialog, EditText fromInput, EditText toInput, EditText tariffInput, EditText attemptInput, EditText priceInput, EditText commentInput, Spinner vehicleSpinner, Spinner statusSpinner, MainActivity activity) {
        this.dialog = dialog;
        this.fromInput = fromInput;
        this.toInput = toInput;
        this.tariffInput = tariffInput;
        this.attemptInput = attemptInput;
        this.priceInput = priceInput;
        this.commentInput = commentInput;
        this.vehicleSpinner = vehicleSpinner;
        this.statusSpinner = statusSpinner;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        AlertDialog alert = this.dialog;
        // -1 is DialogInterface.BUTTON_POSITIVE, and getButton only returns the button after the
        // dialog is shown, hence this runs in onShow. Setting the listener on the button itself
        // replaces AlertDialog's default handler, which would dismiss the dialog on every click.
        Button positive = alert.getButton(-1);
        positive.setOnClickListener(new ButtonClickListener(fromInput, toInput, tariffInput, attemptInput, priceInput, commentInput, vehicleSpinner, statusSpinner, activity, positive, alert));
    }
}
