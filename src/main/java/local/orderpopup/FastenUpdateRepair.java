/*
 * Re-fetches a quote whose estimate is still pending until it settles, the session stops being
 * current, or 30 seconds pass. drain waits through up to six fixed delays and re-checks currency
 * and elapsed time after each blocking step. It delivers every fetched quote and stops as soon as
 * one is no longer pending. Otherwise it clears the last quote's pending mark and delivers it once
 * more, so its description no longer shows the calculating notice. poll supplies a Session backed
 * by preferences, reflective calls into the order session and quote engine, and
 * ScreenQuoteDelivery.
 */
package local.orderpopup;

import android.content.Context;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FastenUpdateRepair {
    // Pauses between re-fetches of a quote that is still pending.
    private static final long[] DELAYS = {
        1_000, 2_000, 3_000, 4_000, 5_000, 5_000
    };

    /**
     * Separates the clock, sleeping, fetching and delivery from drain's loop, so the loop runs
     * against any implementation.
     */
    public interface Session {
        boolean current();
        long now();
        void delay(long milliseconds) throws Exception;
        Object fetch() throws Exception;
        void deliver(Object quote) throws Exception;
    }

    public static void drain(Session session, Object first) {
        // A quote that is not registered as pending is left alone, and nothing is fetched or
        // delivered.
        if (!FastenPendingRepair.pending(first)) return;
        long started = session.now();
        Object last = first;
        for (long delay : DELAYS) {
            if (!session.current()) return;
            // The delays total 20 s, so the 30 s cap is reached mainly when fetches are slow; time
            // is checked again after sleeping and after fetching because each step can block.
            if (session.now() - started >= 30_000) break;
            try {
                session.delay(delay);
                if (!session.current()) return;
                if (session.now() - started >= 30_000) break;
                Object candidate = session.fetch();
                if (!session.current()) return;
                if (session.now() - started >= 30_000) break;
                last = candidate;
                session.deliver(candidate);
                if (!FastenPendingRepair.pending(candidate)) return;
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored and polling ends without the final delivery.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception ignored) {
                // A failed attempt is skipped; the next delay is tried.
            }
        }
        if (session.current()) {
            try {
                FastenPendingRepair.finish(last);
                session.deliver(last);
            } catch (Exception ignored) {}
        }
    }

    private static Object field(Object source, String name) throws Exception {
        Field field = source.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(source);
    }

    public static void poll(android.content.Context context, String owner, String requestId,
            long generation, String from, String to, String mode, Object facts,
            List<String> questions, Object initial) {
        // The question list is copied once, so later changes by the caller don't affect fetches; a
        // null list throws here.
        List<String> safeQuestions = Collections.unmodifiableList(new ArrayList<>(questions));
        drain(new Session() {
            @Override public boolean current() {
                try {
                    // Current only while orders are enabled, the owner still matches the stored
                    // device token, the order session is active and the screen delivery still
                    // belongs to this request and generation; any failure counts as not current.
                    return context.getSharedPreferences("orders", Context.MODE_PRIVATE)
                            .getBoolean("enabled", true)
                        && owner.equals(context.getSharedPreferences("relay_settings_v12",
                            Context.MODE_PRIVATE).getString("device_token", ""))
                        && (Boolean)Class.forName("app.orders.OrderSession")
                            .getMethod("isActive").invoke(null)
                        && OrderPickerRepair.screenDeliveryCurrent(context, owner, requestId,
                            generation);
                } catch (Exception ignored) {
                    return false;
                }
            }
            // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
            // the 30 s budget cannot be skewed by clock adjustments.
            @Override public long now() { return SystemClock.elapsedRealtime(); }
            @Override public void delay(long milliseconds) throws InterruptedException {
                Thread.sleep(milliseconds);
            }
            @Override public Object fetch() throws Exception {
                Class<?> cache = Class.forName("app.orders.QuoteEngine");
                Object quote = cache.getMethod("quote", android.content.Context.class,
                    String.class, String.class, List.class, String.class,
                    Class.forName("app.orders.PricingFacts"), String.class)
                    .invoke(null, context, from, to, safeQuestions, mode, facts, null);
                return field(quote, "a");
            }
            @Override public void deliver(Object quote) throws Exception {
                ScreenQuoteDelivery.receive(context, owner, requestId, generation,
                    FastenPendingRepair.details(from, to, mode, quote), now());
            }
        }, initial);
    }
}
