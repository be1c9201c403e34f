/*
 * Keeps a bounded registry of quote objects whose estimate is still pending, and uses it to
 * rewrite quote descriptions. track parses the estimate from a response body and registers or
 * clears the inner quote taken from a wrapper; pending and finish query and clear that registry.
 * details builds the display text, replacing the Fasten line with a calculating notice while the
 * quote is pending. Entries are weak references compared by identity, so equal but distinct quote
 * objects are separate entries, and collected ones are pruned on each access. snapshotFacts
 * rebuilds an object through its eight-argument constructor with copied, unmodifiable collections.
 */
package local.orderpopup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class FastenPendingRepair {
    /**
     * Touched only inside synchronized methods and holds at most 128 references, oldest first.
     */
    private static final ArrayList<WeakReference<Object>> pending = new ArrayList<>();

    private static Object innerQuote(Object comparableQuote) throws Exception {
        Field field = comparableQuote.getClass().getDeclaredField("a");
        field.setAccessible(true);
        return field.get(comparableQuote);
    }

    public static void track(String body, Object comparableQuote) {
        try {
            Object quote = innerQuote(comparableQuote);
            JSONObject estimate = new JSONObject(body).optJSONObject("fasten_estimate");
            // Pending means native_pending is exactly Boolean true, or pending is exactly Boolean
            // true while available is not true; a pending value given as a string does not count.
            boolean waiting = estimate != null && (
                Boolean.TRUE.equals(estimate.opt("native_pending"))
                || Boolean.TRUE.equals(estimate.opt("pending")) && !estimate.optBoolean("available"));
            remember(quote, waiting);
        } catch (Exception ignored) {}
    }

    private static synchronized void remember(Object quote, boolean wait) {
        if (quote == null) return;
        // Removes the quote's earlier entry and any cleared references first, so a quote is never
        // listed twice and wait=false simply unregisters it.
        for (int i = pending.size() - 1; i >= 0; i--) {
            Object old = pending.get(i).get();
            if (old == null || old == quote) pending.remove(i);
        }
        if (!wait) return;
        while (pending.size() >= 128) pending.remove(0);
        pending.add(new WeakReference<>(quote));
    }

    public static void finish(Object quote) {
        remember(quote, false);
    }

    public static synchronized boolean pending(Object quote) {
        boolean found = false;
        for (int i = pending.size() - 1; i >= 0; i--) {
            Object old = pending.get(i).get();
            if (old == null) pending.remove(i);
            else if (old == quote) found = true;
        }
        return found;
    }

    public static String pendingDescription(String description, boolean pending) {
        if (!pending) return description;
        String[] lines = description.split("\n", -1);
        StringBuilder out = new StringBuilder();
        boolean replaced = false;
        for (String raw : lines) {
            // Leading symbols such as emoji or bullets are stripped only for prefix matching; the
            // original line is what gets kept or replaced.
            String lead = raw.trim().replaceAll("^[^\\p{L}\\p{N}]+", "");
            if (lead.startsWith("Наш расчёт Fasten:") || lead.startsWith("Fasten:")) {
                replaced = true;
                // A Fasten line that already shows a ruble amount is kept as is.
                if (!lead.matches(".*[0-9][0-9 \u00a0\u202f.,]*\\s*₽.*")) {
                    raw = "Наш расчёт Fasten: рассчитываем…";
                }
            }
            if (out.length() > 0) out.append('\n');
            out.append(raw);
        }
        // If no Fasten line existed, the notice is appended after a newline, so an empty
        // description becomes a leading newline plus the notice.
        if (!replaced) out.append("\nНаш расчёт Fasten: рассчитываем…");
        return out.toString();
    }

    public static String details(String from, String to, String tariff, Object quote) throws Exception {
        String description = String.valueOf(quote.getClass().getMethod("a").invoke(quote));
        // The pending state is read at call time, so the same quote renders differently before and
        // after finish.
        boolean wait = pending(quote);
        description = pendingDescription(description, wait);
        return "📍 А: " + from + "\n"
            + "📍 Б: " + to + "\n"
            + "Тариф: " + tariff + "\n"
            + "💰 Цена Яндекса: " + quote.getClass().getMethod("b").invoke(quote) + "\n"
            + description;
    }

    private static Object value(Object source, String first) throws Exception {
        Field field = source.getClass().getField(first);
        return field.get(source);
    }

    public static Object snapshotFacts(Object source) throws Exception {
        // The set and the map are copied before wrapping, so later changes to the source's
        // collections don't reach the snapshot.
        LinkedHashSet<Object> questions = new LinkedHashSet<>((Set<?>)value(source, "e"));
        LinkedHashMap<String, Object> extras = new LinkedHashMap<>((Map<String, Object>)value(source, "f"));
        Constructor<?> constructor = source.getClass().getConstructor(String.class, Double.class,
            Double.class, Double.class, Set.class, Map.class, boolean.class, boolean.class);
        return constructor.newInstance(value(source, "a"), value(source, "b"), value(source, "c"),
            value(source, "d"), Collections.unmodifiableSet(questions),
            Collections.unmodifiableMap(extras), value(source, "g"), value(source, "h"));
    }
}
