package local.orderpopup;

import android.content.Context;

import org.json.JSONObject;

class OrderRefreshSlotResult implements Runnable {
    private final long revision;
    private final String owner;
    private final Context context;
    private final JSONObject response;
    private final boolean following;
    private final String parent;
    private final String failure;

    OrderRefreshSlotResult(long revision, String owner, Context context, JSONObject response, boolean following, String parent, String failure) {
        this.revision = revision;
        this.owner = owner;
        this.context = context;
        this.response = response;
        this.following = following;
        this.parent = parent;
        this.failure = failure;
    }

    /**
     * Only the latest revision clears refreshing, and only under the unchanged token is it applied.
     * The response is stored as next, live or current depending on following and parent. A failure
     * records an empty next order and the failure text.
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
                OrderPickerRepair.state.live(OrderPickerRepair.mapped(response), System.currentTimeMillis());
            } else {
                OrderPickerRepair.state.current(OrderPickerRepair.mapped(response), System.currentTimeMillis());
            }
            // Re-reads the slot that matches following, so the current order is also passed to read()
            // after a current refresh.
            JSONObject incoming = OrderPickerRepair.state.get(following, System.currentTimeMillis());
            if (incoming != null) {
                try {
                    java.lang.reflect.Field key = Class.forName("local.orderpopup.BotIncomingRepair").getDeclaredField("key");
                    key.setAccessible(true);
                    key.set(null, "");
                    BotIncomingRepair.read(context, incoming);
                } catch (Exception ignored) {}
            }
        } else {
            if (following && !parent.isEmpty())
                OrderPickerRepair.state.next(parent, new JSONObject(), System.currentTimeMillis());
            OrderPickerRepair.feedback = failure;
        }
        OrderPickerRepair.changed();
    }
}
