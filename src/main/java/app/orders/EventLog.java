/*
 * Stores events as a single JSON array string in private preferences, appended by record and read
 * back by events. Both lock the single logger instance, so within the process a read never sees a
 * write half done.
 */
package app.orders;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's own work log, newest last, kept on the device for the settings screen. */
public final class EventLog {
    public static final EventLog logger = new EventLog();
    static final int LIMIT = 200;

    /** One logged event. */
    public static final class Event {
        public final long at;
        public final String key;
        public final String message;

        Event(long at, String key, String message) {
            this.at = at;
            this.key = key;
            this.message = message;
        }
    }

    private EventLog() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("event_log", Context.MODE_PRIVATE);
    }

    /** Adds an event; the oldest ones go once there are more than LIMIT. */
    public synchronized void record(Context context, String key, String message) {
        try {
            JSONArray old = new JSONArray(prefs(context).getString("events", "[]"));
            JSONArray kept = new JSONArray();
            // Copies only the newest LIMIT - 1 old entries to leave room for the new one: with 200
            // stored, copying starts at index 1, keeps 199, and the total stays 200.
            for (int i = Math.max(0, old.length() - LIMIT + 1); i < old.length(); i++) kept.put(old.get(i));
            kept.put(new JSONObject().put("at", System.currentTimeMillis()).put("key", key).put("message", message));
            prefs(context).edit().putString("events", kept.toString()).apply();
        } catch (JSONException ignored) {
            // A stored value that is not valid JSON is dropped, so the log starts over empty.
            prefs(context).edit().remove("events").apply();
        }
    }

    public static List<Event> events(Context context) {
        ArrayList<Event> events = new ArrayList<>();
        // Same monitor as the synchronized record, which locks logger.
        synchronized (logger) {
            try {
                JSONArray stored = new JSONArray(prefs(context).getString("events", "[]"));
                for (int i = 0; i < stored.length(); i++) {
                    // A non-object entry stops parsing, but events read before it are still
                    // returned; missing fields become 0 or empty strings.
                    JSONObject event = stored.getJSONObject(i);
                    events.add(new Event(event.optLong("at"), event.optString("key"), event.optString("message")));
                }
            } catch (JSONException ignored) {
            }
        }
        return events;
    }
}
