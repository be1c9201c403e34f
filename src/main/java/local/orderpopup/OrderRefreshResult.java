package local.orderpopup;

import android.content.Context;

import org.json.JSONObject;

class OrderRefreshResult implements Runnable {
    private final long revision;
    private final String owner;
    private final Context context;
    private final JSONObject response;
    private final boolean following;
    private final String parent;
    private final String failure;

    OrderRefreshResult(long revision, String owner, Context context, JSONObject response, boolean following, String parent, String failure) {
        this.revision = revision;
        this.owner = owner;
        this.context = context;
        this.response = response;
        this.following = following;
        this.parent = parent;
        this.failure = failure;
    }

    /**
     * The result posted by refresh(). Only the latest revision clears refreshing, and only under the
     * unchanged token is it applied. A live response goes straight to BotIncomingRepair.read, once; a
     * current one goes through applyCurrent with its guard and enrichment, and a next one into the
     * state, and that slot is then read afresh.
     */
    public void run() {
        if (revision != OrderPickerRepair.refreshRevision) {
            return;
        }
        OrderPickerRepair.refreshing = false;
        if (!owner.equals(OrderPickerRepair.token(context))) {
            return;
        }
        if (response != null) {
            if (following && !parent.isEmpty()) {
                OrderPickerRepair.state.next(parent, response, System.currentTimeMillis());
            } else if (following) {
                BotIncomingRepair.read(context, response);
            } else {
                OrderPickerRepair.applyCurrent(context, response);
            }
            // On success the feedback is derived from an empty failure and the quote of the selected
            // slot.
            OrderPickerRepair.feedback = OrderRefreshFeedback.failure("", OrderPickerRepair.state.quote(OrderPickerRepair.state.get(OrderPickerRepair.state.following(), System.currentTimeMillis())));
            JSONObject incoming = OrderPickerRepair.state.get(following, System.currentTimeMillis());
            if (!(following && parent.isEmpty()) && incoming != null) {
                // The refresh dropped the order's quote, so the read quotes it afresh.
                BotIncomingRepair.key = "";
                BotIncomingRepair.read(context, incoming);
            }
        } else {
            if (following && !parent.isEmpty()) {
                OrderPickerRepair.state.next(parent, new JSONObject(), System.currentTimeMillis());
            }
            // On failure the same derivation starts from the network failure text.
            OrderPickerRepair.feedback = OrderRefreshFeedback.failure(failure, OrderPickerRepair.state.quote(OrderPickerRepair.state.get(OrderPickerRepair.state.following(), System.currentTimeMillis())));
        }
        OrderPickerRepair.changed();
    }
}
