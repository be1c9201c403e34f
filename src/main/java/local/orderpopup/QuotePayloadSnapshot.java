package local.orderpopup;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-thread capture of a request body, so that a repeated request carries the same coordinates as
 * the first one.
 */
public final class QuotePayloadSnapshot {
    private static final ThreadLocal<Session> local = new ThreadLocal<>();

    public static void begin() {
        local.set(new Session(null));
    }

    public static void resume(String raw) {
        local.set(new Session(raw));
    }

    public static String captured() {
        Session session = local.get();
        return session == null ? null : session.raw;
    }

    public static void end() {
        local.remove();
    }

    /**
     * Keys are sorted and numbers lose trailing zeros, so key order does not matter and 1.50
     * equals 1.5.
     */
    private static String canonical(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            TreeSet<String> keys = new TreeSet<>();
            for (Iterator<?> iterator = object.keys(); iterator.hasNext(); ) {
                keys.add((String) iterator.next());
            }
            StringBuilder builder = new StringBuilder("{");
            for (String key : keys) {
                builder.append(JSONObject.quote(key))
                       .append(':')
                       .append(canonical(object.get(key)))
                       .append(';');
            }
            return builder.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder builder = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                builder.append(canonical(array.get(i))).append(';');
            }
            return builder.append(']').toString();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Bodies that differ only in these three fields count as the same request.
     */
    private static JSONObject identity(JSONObject object) throws Exception {
        JSONObject copy = new JSONObject(object.toString());
        for (String name : new String[]{"request_id", "current_lat", "current_lon"}) {
            copy.remove(name);
        }
        return copy;
    }

    public static String body(String body) {
        Session session = local.get();
        // Bodies larger than 256 KiB, or bodies sent on a thread without begin or resume, pass
        // through unchanged.
        if (session == null || body == null || body.length() > 262_144) return body;
        try {
            JSONObject current = new JSONObject(body);
            // The first body of a session becomes the reference and is sent as is.
            if (session.raw == null) {
                session.raw = body;
                return body;
            }
            JSONObject previous = new JSONObject(session.raw);
            if (!canonical(identity(current)).equals(canonical(identity(previous)))) return body;
            // Coordinates missing from the reference are also removed, so the result matches it
            // field for field.
            for (String name : new String[]{"current_lat", "current_lon"}) {
                if (previous.has(name)) {
                    current.put(name, previous.get(name));
                } else {
                    current.remove(name);
                }
            }
            return current.toString();
        } catch (Exception ignored) {
            return body;
        }
    }

    private static final class Session {
        String raw;

        Session(String raw) {
            this.raw = raw;
        }
    }
}
