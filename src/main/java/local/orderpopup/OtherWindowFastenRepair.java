/*
 * Wraps a reflective quote request so that, when the first response reports a pending status, a
 * follow-up job keyed by the button object is stored for later. invoke copies the arguments and
 * builds a Job from the button's fields. It brackets the request with payload begin/captured/end
 * calls and registers the job in a weak map only when the status is pending. start removes that
 * job and, if one of four worker slots is free, hands it to FastenUpdateRepair.drain on a new
 * thread after restoring the captured wire through "resume". Job supplies the session callbacks
 * that drain uses: current checks that the same order is still selected, fetch repeats the call,
 * and deliver formats the text and posts it to the button's handler.
 */
package local.orderpopup;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OtherWindowFastenRepair {
    /**
     * Pending jobs keyed by button object; weak keys let a discarded button drop its job, and
     * every access synchronizes on the map because WeakHashMap is not thread-safe.
     */
    private static final Map<Object, Job> waiting = new WeakHashMap<>();
    /**
     * At most four follow-up workers run at once; start skips rather than queues when all are
     * taken.
     */
    private static final Semaphore slots = new Semaphore(4);

    /**
     * Passing a Class reads a static field of that class, any other object reads an instance field
     * of its runtime class; only fields declared directly on that class are found, not inherited
     * ones.
     */
    private static Object field(Object object, String name) throws Exception {
        boolean klass = object instanceof Class<?>;
        Class<?> owner = klass ? (Class<?>) object : object.getClass();
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(klass ? null : object);
    }

    /**
     * Stored device token, or "" when unset; Job compares it against the token it captured.
     */
    private static String owner(Context context) {
        return context.getSharedPreferences("relay_settings_v12", 0)
                .getString("device_token", "");
    }

    /**
     * Calls a static method of QuotePayloadSnapshot by name, with no argument when wire is null or
     * with wire as its single String argument; a null result becomes "".
     */
    private static String payload(String method, String wire) throws Exception {
        Class<?> snapshot = Class.forName("local.orderpopup.QuotePayloadSnapshot");
        Object value = wire == null
                ? snapshot.getMethod(method).invoke(null)
                : snapshot.getMethod(method, String.class).invoke(null, wire);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Shallow copy in which index 3 becomes an unmodifiable copy of the list and index 5 the
     * result of snapshotFacts, so later changes to the caller's list do not reach the arguments
     * the job replays; source needs at least six entries with a List at index 3.
     */
    public static Object[] captureArguments(Object[] source) throws Exception {
        Object[] copy = source.clone();
        copy[3] = Collections.unmodifiableList(new ArrayList<>((List<?>) source[3]));
        copy[5] = FastenPendingRepair.snapshotFacts(source[5]);
        return copy;
    }

    // Key-sorted representation of a JSON value, so equal content compares equal.
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String canonical(Object value) {
        // Java null and JSONObject.NULL both give "null", so a missing key and an explicit null
        // compare equal.
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // Sorted keys make insertion order irrelevant: {"b":1,"a":2} and {"a":2,"b":1} both
            // give {"a":2;"b":1;}.
            TreeSet<String> keys = new TreeSet<>();
            for (Iterator iterator = object.keys(); iterator.hasNext(); ) {
                keys.add((String) iterator.next());
            }
            StringBuilder out = new StringBuilder("{");
            for (String key : keys) {
                out.append(JSONObject.quote(key)).append(':')
                        .append(canonical(object.opt(key))).append(';');
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i += 1) {
                out.append(canonical(array.opt(i))).append(';');
            }
            return out.append(']').toString();
        }
        if (value instanceof Number) {
            // 150, 150.0 and 1.5E2 all normalize to "150" through stripTrailingZeros and
            // toPlainString.
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        // Remaining values are quoted, so the string "1" gives "\"1\"" and differs from the number
        // 1, which gives "1".
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Both snapshots must be active; order id and both addresses must match exactly, categories
     * must map to the same tariff, and pricing facts, amenities and stops must match in canonical
     * form, with absent keys reading as "" or "null".
     */
    public static boolean sameOrder(JSONObject expected, JSONObject actual) {
        if (expected == null || actual == null
                || !expected.optBoolean("active") || !actual.optBoolean("active")) return false;
        for (String key : new String[]{"order_id", "address_from", "address_to"}) {
            if (!expected.optString(key).equals(actual.optString(key))) return false;
        }
        // Different statuses are accepted only when OrderSelectionState counts both as current
        // phase.
        if (!expected.optString("status").equals(actual.optString("status"))
                && !(OrderSelectionState.currentPhase(expected.optString("status"))
                && OrderSelectionState.currentPhase(actual.optString("status")))) return false;
        if (!BotIncomingRepair.tariff(expected.optString("category"))
                .equals(BotIncomingRepair.tariff(actual.optString("category")))) return false;
        for (String key : new String[]{"pricing_facts", "amenities", "stops"}) {
            if (!canonical(expected.opt(key)).equals(canonical(actual.opt(key)))) return false;
        }
        return true;
    }

    /**
     * Runs OrderPickerRepair's private static prepare first, then reads its private static state
     * and asks it for the selected order for the incoming flag at the current wall-clock time.
     */
    private static JSONObject selected(Context context, boolean incoming) throws Exception {
        Method prepare = OrderPickerRepair.class.getDeclaredMethod("prepare", Context.class);
        prepare.setAccessible(true);
        prepare.invoke(null, context);
        return ((OrderSelectionState) field(OrderPickerRepair.class, "state"))
                .get(incoming, System.currentTimeMillis());
    }

    /**
     * Status comes from the response's public method "a"; its string form and the pending result
     * feed pendingDescription.
     */
    public static String description(Object response) throws Exception {
        Object status = response.getClass().getMethod("a").invoke(response);
        return FastenPendingRepair.pendingDescription(String.valueOf(status), FastenPendingRepair.pending(response));
    }

    public static Object invoke(Method method, Object receiver, Object[] source, Object button) throws Exception {
        // The request and the job share this same copied array.
        Object[] args = captureArguments(source);
        Job job = null;
        // A failed Job capture is only logged: the request still runs, just without a follow-up.
        try {
            job = new Job(method, receiver, args, button);
        } catch (Exception error) {
            Log.w("PrideOtherFasten", "optional follow-up capture", error);
        }
        // end runs in finally, so the bracket closes even when the request throws; the exception
        // then propagates and no job is stored.
        payload("begin", null);
        Object response;
        String wire;
        try {
            response = QuoteRequestRepair.invoke(method, receiver, args);
            wire = payload("captured", null);
        } finally {
            payload("end", null);
        }
        try {
            // Failures reading the status are logged and the response is still returned.
            Object status = field(response, "a");
            if (job != null && FastenPendingRepair.pending(status)) {
                job.first = status;
                job.wire = wire;
                synchronized (waiting) {
                    // At 32 entries the whole map is cleared before adding, dropping all older
                    // waiting jobs instead of growing without bound.
                    if (waiting.size() >= 32) waiting.clear();
                    waiting.put(button, job);
                }
            }
        } catch (Exception error) {
            Log.w("PrideOtherFasten", "optional follow-up metadata", error);
        }
        return response;
    }

    /**
     * The job is removed whether or not a worker starts, so with all four slots busy it is
     * discarded.
     */
    public static void start(Object button) {
        Job job;
        synchronized (waiting) {
            job = waiting.remove(button);
        }
        if (job == null || !slots.tryAcquire()) return;
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // end in the finally pairs with this resume even when drain throws, and
                        // the slot is always released.
                        payload("resume", job.wire);
                        FastenUpdateRepair.drain(job, job.first);
                    } catch (Exception error) {
                        Log.w("PrideOtherFasten", "optional worker", error);
                    } finally {
                        try { payload("end", null); } catch (Exception ignored) {}
                        slots.release();
                    }
                }
            }, "pride-current-fasten-update").start();
        } catch (RuntimeException error) {
            slots.release();
            Log.w("PrideOtherFasten", "optional worker start", error);
        }
    }

    /**
     * Fields are fixed at capture; first and wire are filled in by invoke after the initial
     * response.
     */
    static final class Job implements FastenUpdateRepair.Session {
        final Method method;
        final Object receiver;
        final Object[] args;
        final Context context;
        final JSONObject order;
        final String token;
        final String signature;
        final String displayBase;
        final String actual;
        final long generation;
        final long gateEpoch;
        final Handler handler;
        Object first;
        String wire;

        Job(Method method, Object receiver, Object[] args, Object button) throws Exception {
            this.method = method;
            this.receiver = receiver;
            this.args = args;
            context = (Context) args[0];
            // JSON round-trip copy, so later changes to the button's order object do not affect
            // this job.
            order = new JSONObject(((JSONObject) field(button, "order")).toString());
            token = (String) field(button, "ownerToken");
            signature = (String) field(button, "signature");
            displayBase = (String) field(button, "display");
            actual = (String) field(button, "actualPrice");
            generation = ((Long) field(button, "expected")).longValue();
            // Session epoch at capture time; current rejects the job once it differs.
            gateEpoch = ((Long) field(Class.forName("app.orders.OrderSession"), "epoch")).longValue();
            handler = (Handler) field(button, "handler");
            // Captured order must match the arguments (index 1 from, 2 to, 6 order id), otherwise
            // construction fails and invoke continues without a follow-up.
            if (!order.optString("address_from").equals(args[1])
                    || !order.optString("address_to").equals(args[2])
                    || !order.optString("order_id").equals(args[6])) {
                throw new IllegalArgumentException("captured route mismatch");
            }
        }

        /**
         * True only when orders are enabled, the device token is unchanged, the session is active
         * with the same epoch, and the selected order (incoming if the captured status was
         * "incoming") still matches; any exception means not current.
         */
        public boolean current() {
            try {
                if (!context.getSharedPreferences("orders", 0).getBoolean("enabled", true)
                        || !token.equals(OtherWindowFastenRepair.owner(context))) return false;
                Class<?> gate = Class.forName("app.orders.OrderSession");
                if (!Boolean.TRUE.equals(gate.getMethod("isActive").invoke(null))
                        || gateEpoch != ((Long) field(gate, "epoch")).longValue()) return false;
                return OtherWindowFastenRepair.sameOrder(OtherWindowFastenRepair.selected(
                        context, "incoming".equals(order.optString("status"))), order);
            } catch (Exception error) {
                return false;
            }
        }

        /**
         * Monotonic clock, unaffected by wall-clock changes.
         */
        public long now() {
            return SystemClock.elapsedRealtime();
        }

        public void delay(long milliseconds) throws InterruptedException {
            Thread.sleep(milliseconds);
        }

        public Object fetch() throws Exception {
            // Repeats the original call with the same receiver and arguments and returns its field
            // "a" status.
            return field(method.invoke(receiver, args), "a");
        }

        public void deliver(Object concurrent) throws Exception {
            // Text is built on the worker thread: display base, the price line ("не указана" when
            // the price is empty), then the status description.
            final String details = new StringBuilder(String.valueOf(displayBase))
                    .append("\nЦена Яндекса: ").append(actual.isEmpty() ? "не указана" : actual)
                    .append("\n").append(description(concurrent)).toString();
            handler.post(new Runnable() {
                public void run() {
                    // Checked again on the handler's thread because the selection may have changed
                    // after the fetch; stale results are dropped, and the event is logged only
                    // when acceptBotDelivery accepts.
                    if (!current()) return;
                    if (OrderPickerRepair.acceptBotDelivery(context, order, details)) {
                        QuoteFailureRepair.event(context,
                                "order_fasten_update_received",
                                "Сравнение Fasten обновлено для подтверждённого заказа");
                    }
                }
            });
        }
    }
}
