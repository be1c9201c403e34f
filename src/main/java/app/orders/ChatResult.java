package app.orders;

import org.json.JSONArray;

/** A loaded chat: its messages, oldest first, and the line shown above them. */
public final class ChatResult {
    public final JSONArray messages;
    public final String title;

    public ChatResult(JSONArray messages, String title) {
        this.messages = messages;
        this.title = title;
    }
}
