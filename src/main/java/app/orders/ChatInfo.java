package app.orders;

import org.json.JSONObject;

/** The chat block that a quote reply may carry, as the server sent it. */
public final class ChatInfo {
    public final JSONObject data;

    public ChatInfo(JSONObject data) {
        this.data = data;
    }
}
