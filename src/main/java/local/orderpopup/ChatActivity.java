package local.orderpopup;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.orders.BaseChatActivity;
import app.orders.ChatResult;

/**
 * The driver's chat with the park's support (the Поддержка tab): /api/drivers/support, in the
 * scope that ChatUiRepair gives (its assistant mode has its own, with signed questions).
 */
public final class ChatActivity extends BaseChatActivity {
    @Override
    protected void onCreate(android.os.Bundle state) {
        super.onCreate(state);
        RepairReportActivity.attachChat(this);
    }

    @Override
    public boolean isCommunityChat() {
        return false;
    }

    @Override
    public ChatResult getRepository() {
        try {
            return new ChatResult(new JSONArray(fetch(this, "/api/drivers/support?scope=" + ChatUiRepair.scope(this, "support"), null, authHeaders(), 2)),
                    "Поддержка парка");
        } catch (IOException | JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    @Override
    public void handleSyncResponse(String text) throws IOException, JSONException {
        sendRequest("/api/drivers/support", new JSONObject().put("text", ChatUiRepair.outgoing(this, text))
                .put("scope", ChatUiRepair.scope(this, "support")), authHeaders());
    }
}
