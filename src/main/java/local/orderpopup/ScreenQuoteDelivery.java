/*
 * Fetches a price quote for an order card off the main thread and hands the result to the main
 * thread for storage, with retries on both sides. run reads the route, tariff and facts from a
 * holder object by reflection and derives a card id and delivery epoch. It then claims the key
 * token|id|epoch in the shared running set, so only one run per key proceeds at a time. Each
 * attempt and each main-thread application rechecks allowed, so a disabled setting, changed token,
 * inactive session or superseded epoch stops the work.
 */
package local.orderpopup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ScreenQuoteDelivery {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keys of runs in progress, shaped token|id|epoch. The set is synchronized because run may
     * execute on several threads at once, and run's finally block removes each entry.
     */
    private static final Set<String> running =
            java.util.Collections.synchronizedSet(new HashSet<>());

    /**
     * Reads only fields declared on the holder's own class, so an inherited field throws
     * NoSuchFieldException.
     */
    private static Object field(Object holder, String name) throws Exception {
        java.lang.reflect.Field f = holder.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(holder);
    }

    private static String token(Context c) {
        return c.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE)
                .getString("device_token", "");
    }

    /**
     * True only if the orders toggle (on by default) is set, the token matches the stored one, the
     * session reports active and the epoch is still current for this card. Any reflection or cast
     * failure, including a null from isActive, yields false, so callers treat errors as a denial.
     */
    private static boolean allowed(
            Context c, String token, String id, long epoch) {
        try {
            return c.getSharedPreferences("orders", Context.MODE_PRIVATE)
                    .getBoolean("enabled", true)
                    && token.equals(token(c))
                    && ((Boolean) Class.forName("app.orders.OrderSession")
                            .getMethod("isActive").invoke(null))
                    && OrderPickerRepair.screenDeliveryCurrent(
                            c, token, id, epoch);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Best-effort logging through a static logger found by reflection; failures are swallowed so
     * logging never interrupts delivery.
     */
    private static void event(Context c, String type, String message) {
        try {
            Class<?> event = Class.forName("app.orders.EventLog");
            event.getMethod("record",
                    Context.class, String.class, String.class)
                    .invoke(event.getField("logger").get(null), c, type, message);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sleeps between attempts, so calling it on the main thread would stall the UI.
     */
    public static void run(Object holderCapture) {
        // Stays empty until this run claims its key, so finally releases only a key this run
        // added.
        String dedupe = "";
        Context c = null;
        String token = "";
        String id = "";
        long epoch = -1L;
        try {
            c = (Context) field(holderCapture, "context");
            token = (String) field(holderCapture, "token");
            String from = (String) field(holderCapture, "from");
            String to = (String) field(holderCapture, "to");
            String tariff = (String) field(holderCapture, "tariff");
            Object facts = FastenPendingRepair.snapshotFacts(
                    field(holderCapture, "facts"));
            id = CardScreenBridge.id(from, to, tariff, facts);
            epoch = OrderPickerRepair.screenDeliveryEpoch(c, id);
            // A fixed copy, so the quote engine and poll both see the same stop list.
            List<String> stops = java.util.Collections.unmodifiableList(
                    new ArrayList<String>(
                            CardScreenBridge.stops(id)));
            // A negative epoch ends the run before any key is claimed, so nothing needs releasing.
            if (epoch < 0 || !allowed(c, token, id, epoch)) {
                return;
            }
            // For example token abc, card 42 and epoch 3 give abc|42|3; a newer epoch gives a
            // different key and is not blocked by an older run.
            String key = token + "|" + id + "|" + epoch;
            if (!running.add(key)) {
                // Another run owns this key; leave it registered.
                return;
            }
            dedupe = key;
            // Paired with end in finally, which runs on every exit path, including the early
            // returns inside the loop.
            QuotePayloadSnapshot.begin();
            // Arms the 8 second deadline before the first request, so the card reaches a final
            // state even if the attempts run long.
            ScreenQuoteTerminal.start(holderCapture, id, epoch);
            for (int attempt = 1; attempt <= 3;
                    attempt++) {
                // Rechecked per attempt because the session, token or epoch can change during a
                // retry sleep.
                if (!allowed(c, token, id, epoch)) {
                    return;
                }
                long startedAt = SystemClock.elapsedRealtime();
                event(c, "screen_quote_request_started",
                        "Попытка " + attempt);
                try {
                    Class<?> factsType =
                            Class.forName(
                                    "app.orders.PricingFacts");
                    // Passes null as the last argument and keeps only the result's field named a.
                    Object quote = field(Class
                            .forName(
                                    "app.orders.QuoteEngine")
                            .getMethod("quote", Context.class,
                                    String.class,
                                    String.class,
                                    List.class,
                                    String.class,
                                    factsType,
                                    String.class)
                            .invoke(null,
                                    c, from, to, stops,
                                    tariff,
                                    facts, null), "a");
                    String details =
                            FastenPendingRepair.details(
                                    from, to, tariff, quote);
                    // receive only posts to the main thread, taking the current time as the start
                    // of its 15 second window; poll then runs on this thread and no further
                    // attempts follow.
                    receive(c, token, id, epoch, details,
                            SystemClock.elapsedRealtime());
                    FastenUpdateRepair.poll(c, token, id, epoch,
                            from, to, tariff,
                            facts, stops, quote);
                    return;
                } catch (Exception e) {
                    QuoteFailureRepair.failure(c,
                            "screen_quote_request_failed", e,
                            attempt, startedAt);
                    long smartDelay =
                            QuoteRetryPolicy.requestDelay(attempt);
                    // A negative delay means the policy allows no more attempts, so the card is
                    // failed at once.
                    if (smartDelay < 0) {
                        event(c, "screen_price_unavailable",
                                "Расчёт по карточке не получен после трёх попыток");
                        ScreenQuoteTerminal.fail(
                                holderCapture, id, epoch);
                        return;
                    }
                    event(c, "screen_quote_retry",
                            "Повторяем запрос расчёта после ошибки связи");
                    try {
                        Thread.sleep(smartDelay);
                    } catch (InterruptedException ignored) {
                        // Restores the interrupt flag and abandons the run; finally still releases
                        // the key.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Errors outside an attempt end the run here without calling fail.
            Log.w("PrideQuoteDelivery", "request", e);
        } finally {
            QuotePayloadSnapshot.end();
            if (!dedupe.isEmpty()) {
                running.remove(dedupe);
            }
        }
    }

    /**
     * Applies a received quote on the main thread, reposting itself every second while the retry
     * policy allows.
     */
    public static void receive(Context c, String token, String id,
            long epoch, String details, long receivedAt) {
        handler.post(new Runnable() {
            // Counts failures across reposts, since the same Runnable instance is posted again.
            int failed;

            public void run() {
                if (!allowed(c, token, id, epoch)) {
                    String why =
                            CardPartialReceipt.rejection(
                                    c, id, epoch);
                    event(c,
                            "screen_quote_delivery_rejected",
                            why.isEmpty()
                                    ? "permission_or_owner_changed"
                                    : why);
                    return;
                }
                // For example a quote received at 100000 ms is dropped once the clock reaches
                // 115000 ms, even between delivery retries.
                if (SystemClock.elapsedRealtime() - receivedAt
                        >= 15000L) {
                    event(c,
                            "screen_quote_delivery_expired",
                            "Истёк срок применения полученного ответа");
                    return;
                }
                // A successful store does not mean the price is shown; verify checks the display
                // separately.
                if (OrderPickerRepair.acceptScreenDelivery(
                        c, token, id, epoch, details)) {
                    event(c, "screen_price_received",
                            "Расчёт сохранён для карточки; показ проверяется отдельно");
                    VisibleQuoteRepair.verify(
                            c, id, epoch, details);
                    return;
                }
                failed++;
                if (QuoteRetryPolicy.retryDelivery(receivedAt,
                        SystemClock.elapsedRealtime(), failed)) {
                    event(c,
                            "screen_quote_delivery_retry",
                            "Повторяем применение полученного расчёта");
                    handler.postDelayed(this, 1_000L);
                }
            }
        });
    }
}
