package local.orderpopup;

import android.app.Activity;
import android.widget.TextView;

import org.json.JSONObject;

/* Applies a refreshed order card on the main thread, or shows that it could not be fetched. */
class RefreshTask implements Runnable {
    final Activity activity;
    final CurrentOrderPanelRepair.State state;
    final String token;
    final JSONObject result;

    RefreshTask(CurrentOrderPanelRepair.State state, Activity activity, String token, JSONObject result) {
        this.state = state;
        this.activity = activity;
        this.token = token;
        this.result = result;
    }

    @Override
    public void run() {
        // busy is cleared first, even when the result is discarded, so the next refresh can start.
        this.state.busy = false;
        // The result is ignored once the activity is finishing or the token has changed since the
        // fetch. This keeps one driver's card from being shown to another.
        if (!this.activity.isFinishing() && this.token.equals(CurrentOrderPanelRepair.owner(this.activity))) {
            Activity target;
            String message;
            if (this.result != null) {
                this.state.card = this.result;
                CurrentOrderPanelRepair.display(this.activity, this.result);
                target = this.activity;
                message = "";
            } else {
                // A failed fetch clears the card and hides the actions, so no action can run
                // against stale data.
                this.state.card = null;
                CurrentOrderPanelRepair.hide(this.activity);
                TextView textView = (TextView) CurrentOrderPanelRepair.view(this.activity, "currentOrder");
                if (textView != null) {
                    textView.setText("Статус текущего заказа не подтверждён\nНе удалось получить свежие данные");
                }
                target = this.activity;
                message = "Нет связи с источником заказов. Повторите проверку";
            }
            CurrentOrderPanelRepair.status(target, message);
        }
    }
}
