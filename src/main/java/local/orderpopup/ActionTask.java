package local.orderpopup;

import android.app.Activity;

import java.io.IOException;

import org.json.JSONObject;

/* Re-checks the current order and sends the action in the background, then reports on the main thread. */
class ActionTask implements Runnable {
    final Activity activity;
    final String action;
    final CurrentOrderPanelRepair.State state;
    final String token;
    final String id;

    ActionTask(Activity activity, String token, String id, String action, CurrentOrderPanelRepair.State state) {
        this.activity = activity;
        this.token = token;
        this.id = id;
        this.action = action;
        this.state = state;
    }

    @Override
    public void run() {
        String feedback;
        try {
            IOException error;
            // The steps run in a fixed order: a fresh GET check, then the owner check, then the
            // POST. A mismatch at any step throws, and nothing is sent.
            if (!CurrentOrderPanelRepair.allowed(CurrentOrderPanelRepair.request(this.activity, this.token, "/api/orders/current", null), this.id, this.action)) {
                error = new IOException("Статус заказа изменился. Обновите карточку");
                throw error;
            }
            else if (this.token.equals(CurrentOrderPanelRepair.owner(this.activity))) {
                JSONObject payload = new JSONObject().put("order_id", this.id).put("action", this.action);
                JSONObject response = CurrentOrderPanelRepair.request(this.activity, this.token, "/api/orders/action", payload);
                if (!response.optBoolean("ok")) {
                    throw new IOException(response.optString("message", "Действие не подтверждено"));
                }
                feedback = "Действие принято. Обновляем статус…";
            } else {
                error = new IOException("Водитель изменился. Запрос не отправлен");
                throw error;
            }
        } catch (Exception e) {
            String message = e.getMessage();
            // Exceptions without a message still produce readable feedback.
            if (message == null || message.isEmpty()) {
                message = "Не удалось подтвердить действие. Проверьте статус в Яндекс Про";
            }
            feedback = message;
        }
        final String result = feedback;
        CurrentOrderPanelRepair.mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // acting is cleared before the finishing check, so the State is never left
                // blocked.
                ActionTask.this.state.acting = false;
                if (!ActionTask.this.activity.isFinishing()) {
                    String owner = ActionTask.this.token;
                    // The card is reset and bind reloads it only for the same driver. Otherwise
                    // the current screen is left untouched.
                    if (owner.equals(CurrentOrderPanelRepair.owner(ActionTask.this.activity))) {
                        ActionTask.this.state.at = 0L;
                        ActionTask.this.state.card = null;
                        CurrentOrderPanelRepair.hide(ActionTask.this.activity);
                        CurrentOrderPanelRepair.status(ActionTask.this.activity, result);
                        CurrentOrderPanelRepair.bind(ActionTask.this.activity);
                    }
                }
            }
        });
    }
}
