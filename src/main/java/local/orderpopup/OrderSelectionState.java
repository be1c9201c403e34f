/*
 * Keeps one synchronized record of a driver's current order, the incoming next order and the order
 * card seen on screen, plus quote texts cached per order id. Order updates flow through current(),
 * live() and next(), card sightings through screen() and screenPartial(), and readers take copies
 * through get(). Times are always passed in by the caller, so every freshness rule is measured
 * against the caller's clock and treats a time earlier than the stored one as stale. Deliveries
 * tagged with screenEpoch() are checked against the card that was on screen when they were
 * requested. The static helpers normalize tariff and payment names and build the compact
 * multi-line order summary. owner() must be set first, because while the owner is empty valid()
 * rejects every order and screen() drops every card.
 */
package local.orderpopup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owns the exclusive active/live/quote selection contract without any Android or call-state dependency. */
public final class OrderSelectionState {
    /**
     * A screen card counts as fresh for display and address-matched quotes for 15 s after it was
     * last seen.
     */
    private static final long SCREEN_MAX_AGE_MS = 15_000L;
    /**
     * A delivery tagged with the card's epoch is accepted for 120 s after the card was last seen.
     * That is eight times the display window, so a card that has aged off screen can still be
     * confirmed.
     */
    private static final long SCREEN_RECEIPT_MAX_AGE_MS = 120_000L;

    /**
     * An empty owner means no driver context: valid() fails, screen() drops cards and deliveries
     * are rejected with "owner_missing".
     */
    private String owner = "";
    /**
     * The last accepted screen card. screen() only keeps incoming cards with a destination, a
     * screen_card flag and an order id.
     */
    private JSONObject screen;
    /**
     * Time of the last full screen() sighting. screenPartial() reads it but never moves it
     * forward.
     */
    private long screenAt;
    /**
     * Increases each time the card changes identity, route or facts, is dropped, or the owner
     * changes. A delivery carrying an older value is refused.
     */
    private long screenEpoch;
    /**
     * Set by screenPartial() once the card is more than 15 s old. It hides the card from get(true)
     * and from screenQuote().
     */
    private boolean screenUnconfirmed;
    private JSONObject current;
    private long currentAt;
    /**
     * The incoming order that follows the current one, taken either from live() or from a next()
     * lookup.
     */
    private JSONObject next;
    private long nextAt;
    /**
     * Id of the current order that next was attached to. A non-empty value makes replacing or
     * clearing current also drop next.
     */
    private String parent = "";
    /**
     * Only the most recently finished id is held, and a later finished() call overwrites it.
     */
    private String completed = "";
    /**
     * -1 means no mark. Otherwise this is the time of the last screen card that lacked a
     * destination.
     */
    private long missingDestinationAt = -1L;
    /**
     * Quote text keyed by order id. Every writer merges through retainComparison().
     */
    private final Map<String, String> quotes = new HashMap<>();
    /**
     * Either "current" or "next"; read back by following().
     */
    private String selected = "current";

    /**
     * Calling this with the same owner does nothing. A new owner resets all state, and the epoch
     * bump makes deliveries from the previous card fail.
     */
    public synchronized void owner(String value) {
        if (!owner.equals(value)) {
            owner = value;
            screenEpoch++;
            screen = null;
            next = current = null;
            completed = parent = "";
            screenAt = nextAt = currentAt = 0L;
            missingDestinationAt = -1L;
            screenUnconfirmed = false;
            quotes.clear();
            selected = "current";
        }
    }

    /** True when the order carries a non-empty destination address. */
    private static boolean destination(JSONObject value) {
        // A literal "null" address text counts as missing, just like an empty one.
        String address = value == null ? "" : value.optString("address_to").trim();
        return !address.isEmpty() && !"null".equals(address);
    }

    /**
     * Example: with the mark at 5000, this holds for now 5000 through 15000. It is false at 15001
     * and also before 5000, when the clock has moved back.
     */
    private boolean missingDestination(long now) {
        return missingDestinationAt >= 0L && now >= missingDestinationAt
                && now - missingDestinationAt <= 10_000L;
    }

    /**
     * Non-incoming orders always pass; an incoming one needs a destination and no recent screen
     * that lacked one.
     */
    public synchronized boolean allowIncoming(JSONObject candidate, long now) {
        return candidate != null && (!"incoming".equals(candidate.optString("status"))
                || destination(candidate) && !missingDestination(now));
    }

    /**
     * Deep copy made by a serialization round trip, so stored orders and callers never share a
     * mutable object. Null input, or a failure to parse, yields null.
     */
    private static JSONObject copy(JSONObject value) {
        try {
            return value == null ? null : new JSONObject(value.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean currentPhase(String status) {
        return Arrays.asList("driving", "waiting", "transporting").contains(status);
    }

    /**
     * The completed check stops a finished order from coming back through a late update.
     */
    private boolean valid(JSONObject value) {
        return value != null && !owner.isEmpty() && value.optBoolean("active")
                && !value.optString("order_id").isEmpty()
                && !completed.equals(value.optString("order_id"));
    }

    /** Whether pickup, destination or tariff differ between two versions of an order. */
    private static boolean routeChanged(JSONObject old, JSONObject fresh) {
        return old != null && fresh != null
                && (!old.optString("address_from").equals(fresh.optString("address_from"))
                || !old.optString("address_to").equals(fresh.optString("address_to"))
                || !tariffName(old.optString("category")).equals(tariffName(fresh.optString("category"))));
    }

    /** Stores the active current order, or clears it and any next order tied to it. */
    public synchronized void current(JSONObject value, long now) {
        // Only an active, valid order in the driving, waiting or transporting phase is stored.
        // Anything else clears current.
        if (valid(value) && currentPhase(value.optString("status"))) {
            String id = value.optString("order_id");
            // Switching to a different order drops the old order's quote. A next order tied to the
            // old current is discarded together with its parent's quote.
            if (current != null && !id.equals(current.optString("order_id"))) {
                quotes.remove(current.optString("order_id"));
                if (!parent.isEmpty()) {
                    next = null;
                    quotes.remove(parent);
                }
            }
            // A changed pickup, destination or tariff of the same order makes its cached quote stale.
            if (current != null && id.equals(current.optString("order_id")) && routeChanged(current, value)) quotes.remove(id);
            // currentAt starts the 60 s window that get(false) uses.
            current = copy(value);
            currentAt = now;
            // The next order has now become current, so the next slot is emptied.
            if (next != null && id.equals(next.optString("order_id"))) {
                next = null;
                nextAt = 0L;
                parent = "";
            }
        } else {
            // The time is still recorded, so get(false) measures from when the clear happened.
            if (current != null) quotes.remove(current.optString("order_id"));
            current = null;
            currentAt = now;
            // A next order attached to a current one goes away with it, while a next order taken
            // with no current (empty parent) is kept.
            if (!parent.isEmpty()) {
                if (next != null) quotes.remove(next.optString("order_id"));
                next = null;
                nextAt = 0L;
                parent = "";
            }
        }
    }

    public synchronized void live(JSONObject value, long now) {
        if (valid(value) && "incoming".equals(value.optString("status"))) {
            // The next quote is kept only when the same order arrives with the same route and
            // tariff.
            if (next != null && (!next.optString("order_id").equals(value.optString("order_id"))
                    || routeChanged(next, value))) {
                quotes.remove(next.optString("order_id"));
            }
            next = copy(value);
            nextAt = now;
            // parent stays empty when there is no current order, so this next survives a later
            // clear of current.
            parent = current == null ? "" : current.optString("order_id");
        } else if (valid(value) && currentPhase(value.optString("status"))) {
            JSONObject fresh = copy(value);
            if (current != null && current.optString("order_id").equals(value.optString("order_id"))) {
                // When the update omits the can_* flags, the values last known for the same order
                // are copied over.
                for (String action : new String[]{"can_waiting", "can_transporting", "can_complete", "can_cancel"}) {
                    try {
                        if (!fresh.has(action) && current.has(action)) fresh.put(action, current.opt(action));
                    } catch (Exception ignored) {}
                }
            }
            // Goes through current() so its rules on quote invalidation and next-clearing apply.
            current(fresh, now);
        } else {
            // Reaching this branch means value is not both valid and in a current phase, so
            // current() always clears here. The next order is then dropped as well, whatever its
            // parent.
            current(value, now);
            if (next != null) quotes.remove(next.optString("order_id"));
            next = null;
            nextAt = now;
            parent = "";
        }
    }

    public synchronized void next(String active, JSONObject found, long now) {
        // A lookup result is ignored unless it belongs to the order that is current right now.
        if (current == null || !active.equals(current.optString("order_id"))) return;
        // Only a result whose "found" flag is true supplies an order.
        JSONObject stored = found.optBoolean("found") ? found.optJSONObject("order") : null;
        if (stored != null && !stored.optString("order_id").isEmpty()
                && !active.equals(stored.optString("order_id"))
                && "incoming".equals(stored.optString("status"))
                && !completed.equals(stored.optString("order_id"))) {
            // The cached quote survives only for the same order id with an unchanged route.
            if (next != null && (!next.optString("order_id").equals(stored.optString("order_id"))
                    || routeChanged(next, stored))) {
                quotes.remove(next.optString("order_id"));
            }
            next = copy(stored);
            try { next.put("active", true); } catch (Exception ignored) {}
            nextAt = now;
            parent = active;
        } else {
            if (next != null) quotes.remove(next.optString("order_id"));
            next = null;
            nextAt = now;
            // parent is set even when nothing was found, which ties any later next order to this
            // current one.
            parent = active;
        }
    }

    public synchronized void screen(JSONObject value, long now) {
        // For the same order and route, keep facts the refresh omitted or left null.
        if (screen != null && value != null
                && screen.optString("order_id").equals(value.optString("order_id"))
                && !routeChanged(screen, value)) {
            // The merge works on a copy, so the caller's object is never modified.
            value = copy(value);
            try {
                for (String field : new String[]{"pricing_facts", "stops", "facts_signature"}) {
                    if ((!value.has(field) || value.isNull(field)) && screen.has(field))
                        value.put(field, screen.opt(field));
                }
            } catch (Exception ignored) {}
        }
        // The mark is recorded before validity is checked, so even a card that gets rejected for
        // lacking a destination blocks incoming orders for 10 s. Any other card, or null, clears
        // the mark.
        missingDestinationAt = value != null && "incoming".equals(value.optString("status"))
                && !destination(value) ? now : -1L;
        // Dropping a card is what bumps the epoch, so its pending deliveries are refused from then
        // on.
        if (value == null || owner.isEmpty() || !"incoming".equals(value.optString("status"))
                || !destination(value) || !value.optBoolean("screen_card")
                || value.optString("order_id").isEmpty()) {
            if (screen != null) {
                screenEpoch++;
                quotes.remove(screen.optString("order_id"));
            }
            screen = null;
            screenAt = 0L;
            screenUnconfirmed = false;
            return;
        }
        // A different order, route or facts, or an unconfirmed card seen again outside the receipt
        // window, starts a new card epoch.
        if (screen == null || !screen.optString("order_id").equals(value.optString("order_id"))
                || routeChanged(screen, value) || screenFactsChanged(screen, value)
                || screenUnconfirmed && (now < screenAt
                || now - screenAt > SCREEN_RECEIPT_MAX_AGE_MS)) {
            // Every new card also switches the selection to the next slot.
            screenEpoch++;
            selected = "next";
            if (screen != null) quotes.remove(screen.optString("order_id"));
        }
        // A re-sighting of the same card keeps the epoch but refreshes screenAt and confirms the
        // card again.
        screen = copy(value);
        screenAt = now;
        screenUnconfirmed = false;
    }

    /**
     * Builds a canonical text form with sorted keys, so key order does not matter. Example:
     * {"b":1,"a":8640.0} renders as {"a":8640;"b":1;}. Strings and all other non-number values are
     * rendered as quoted text.
     */
    private static String jsonValue(Object value) {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            ArrayList<String> fields = new ArrayList<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) fields.add(keys.next());
            Collections.sort(fields);
            StringBuilder out = new StringBuilder("{");
            for (String field : fields) {
                out.append(JSONObject.quote(field)).append(':')
                        .append(jsonValue(json.opt(field))).append(';');
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                out.append(jsonValue(array.opt(index))).append(';');
            }
            return out.append(']').toString();
        }
        // Equal numbers compare equal regardless of trailing zeros (8640 vs 8640.0).
        return value instanceof Number ? new BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
                : JSONObject.quote(String.valueOf(value));
    }

    /**
     * A missing field and an explicit null both render as "null", so removing a field compares
     * equal to nulling it.
     */
    private static boolean screenFactsChanged(JSONObject old, JSONObject fresh) {
        for (String field : new String[]{"pricing_facts", "stops", "facts_signature"}) {
            if (!jsonValue(old.opt(field)).equals(jsonValue(fresh.opt(field)))) return true;
        }
        return false;
    }

    /** Whether a partial update disagrees with the complete card it refers to. */
    private static boolean partialContradicts(JSONObject old, JSONObject delta) {
        // An empty delta contradicts nothing.
        if (delta == null) return false;
        for (String field : new String[]{"address_from", "address_to", "category"}) {
            String value = delta.optString(field).trim();
            // Addresses only need to match as a prefix once runs of whitespace are collapsed.
            // Example: old "Lenina st, 5" accepts the delta "Lenina", but not "Mira". Categories
            // are compared as normalized tariff names.
            if (!value.isEmpty() && (field.equals("category")
                    ? !tariffName(value).equals(tariffName(old.optString(field)))
                    : !old.optString(field).replaceAll("\\s+", " ")
                    .startsWith(value.replaceAll("\\s+", " ")))) return true;
        }
        JSONObject deltaFacts = delta.optJSONObject("pricing_facts");
        JSONObject oldFacts = old.optJSONObject("pricing_facts");
        // Only non-null delta facts are checked. A fact that is missing from the old card renders
        // as "null" and so counts as a contradiction.
        if (deltaFacts != null) for (Iterator<String> keys = deltaFacts.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!deltaFacts.isNull(key) && !jsonValue(deltaFacts.opt(key))
                    .equals(jsonValue(oldFacts == null ? null : oldFacts.opt(key)))) return true;
        }
        // Sending a field, even with a null value, requires it to match the card exactly.
        for (String field : new String[]{"stops", "facts_signature"}) {
            if (delta.has(field) && !jsonValue(delta.opt(field)).equals(jsonValue(old.opt(field)))) return true;
        }
        return false;
    }

    /** Confirms the screen card from a partial update, or drops it when stale or contradicted. */
    public synchronized void screenPartial(JSONObject value, long now) {
        // With no card on screen there is nothing to confirm.
        if (screen == null) return;
        boolean contradicts = partialContradicts(screen, value);
        if (now < screenAt || now - screenAt > SCREEN_RECEIPT_MAX_AGE_MS || contradicts) {
            // The next order is dropped only when the same partial update also contradicts it.
            if (contradicts && next != null && partialContradicts(next, value)) {
                quotes.remove(next.optString("order_id"));
                next = null;
                nextAt = 0;
                parent = "";
            }
            // Dropping the card bumps the epoch, removes its quote and resets the destination mark
            // to -1.
            screen(null, now);
            return;
        }
        // After 15 s the card becomes unconfirmed. That hides it from get(true) and from address
        // quotes, and the destination mark blocks incoming orders for 10 s.
        screenUnconfirmed = now - screenAt > SCREEN_MAX_AGE_MS;
        // Example: with screenAt 1000 and now 20000 the age is 19000, which is over 15000. The
        // card becomes unconfirmed and incoming orders are blocked until 30000. A later partial
        // within 15 s of screenAt clears both again.
        missingDestinationAt = screenUnconfirmed ? now : -1L;
    }

    public synchronized long screenEpoch() {
        return screenEpoch;
    }

    /**
     * Unlike screenDeliveryRejection(), this check applies no time limit.
     */
    public synchronized boolean screenDeliveryCurrent(String id, long epoch) {
        return !owner.isEmpty() && epoch == screenEpoch && screen != null
                && id.equals(screen.optString("order_id")) && destination(screen) && !completed.equals(id);
    }

    /** Reason a screen delivery is stale, or empty when it is still current. */
    public synchronized String screenDeliveryRejection(String id, long epoch, long now) {
        // Checks run in a fixed order and the first failing one names the reason. For example, a
        // completed id reports "completed" even when the epoch has also changed.
        if (owner.isEmpty()) return "owner_missing";
        if (completed.equals(id)) return "completed";
        if (epoch != screenEpoch) return "card_epoch_changed";
        if (screen == null) return "card_departed";
        if (!id.equals(screen.optString("order_id"))) return "route_identity_changed";
        if (!destination(screen)) return "destination_missing";
        if (now < screenAt) return "clock_moved_back";
        return now - screenAt > SCREEN_RECEIPT_MAX_AGE_MS ? "receipt_too_old" : "";
    }

    public synchronized boolean screenQuoteConfirmed(
            String id, long epoch, String quote, long now) {
        // The quote is stored under the delivered id, which the checks above require to be the
        // card's own id.
        if (!screenDeliveryRejection(id, epoch, now).isEmpty()) return false;
        quotes.put(id, retainComparison(quote, quotes.get(id)));
        return true;
    }

    /**
     * A quote matched by address text is stored under the card's order id.
     */
    public synchronized boolean screenQuote(
            String from, String to, String quote, long now) {
        // Stricter than the confirmed path: 15 s, a confirmed card and exact address text.
        if (screenUnconfirmed || screen == null || now < screenAt
                || now - screenAt > SCREEN_MAX_AGE_MS
                || !from.equals(screen.optString("address_from"))
                || !to.equals(screen.optString("address_to"))) return false;
        String id = screen.optString("order_id");
        quotes.put(id, retainComparison(quote, quotes.get(id)));
        return true;
    }

    /**
     * For the next slot the screen card outranks the stored next order, using a 15 s window
     * instead of 60 s.
     */
    public synchronized JSONObject get(boolean wantNext, long now) {
        // No next order while the screen card is unconfirmed or recently lacked a destination.
        if (wantNext && (screenUnconfirmed || missingDestination(now))) return null;
        if (wantNext && screen != null) {
            return now >= screenAt && now - screenAt <= SCREEN_MAX_AGE_MS ? copy(screen) : null;
        }
        // Example: with currentAt 0, a call at now 60000 returns the order and a call at 60001
        // returns null.
        JSONObject value = wantNext ? next : current;
        long at = wantNext ? nextAt : currentAt;
        // A next order without a destination is never returned.
        if (now < at || now - at > 60_000L
                || wantNext && !destination(value)) return null;
        return copy(value);
    }

    public synchronized void select(boolean wantNext) {
        selected = wantNext ? "next" : "current";
    }

    public synchronized boolean following() {
        return selected.equals("next");
    }

    /** Switches the selection to whichever order is still fresh. */
    public synchronized boolean resolveSelection(long now) {
        boolean hasCurrent = get(false, now) != null;
        boolean hasNext = get(true, now) != null;
        if (!hasCurrent && hasNext) selected = "next";
        else if (hasCurrent && !hasNext || !hasCurrent && !hasNext) selected = "current";
        return following();
    }

    public synchronized boolean quote(String id, String status, String quote, long now) {
        JSONObject value = get(false, now);
        JSONObject liveNext = get(true, now);
        // The quote is accepted when it matches the fresh current order with its exact
        // current-phase status. Failing that, it must match the fresh next order and carry the
        // status "incoming".
        if (value == null || !id.equals(value.optString("order_id")) || !currentPhase(status)
                || !status.equals(value.optString("status")))
            if (liveNext == null || !id.equals(liveNext.optString("order_id")) || !"incoming".equals(status))
                return false;
        quotes.put(id, retainComparison(quote, quotes.get(id)));
        return true;
    }

    /**
     * Example: "Comfort_Plus · Пробки: 5" is cut to "comfort_plus" and returns "комфорт+". Unknown
     * names come back lowercased, with ё replaced by е. Null gives "".
     */
    private static String tariffName(String raw) {
        String value = raw == null ? "" : raw.split(" · Пробки:", 2)[0].trim()
                .toLowerCase(Locale.ROOT).replace('ё', 'е');
        if (value.equals("child_tariff") || value.equals("kids")) return "детский";
        if (value.equals("econom") || value.equals("economy")) return "эконом";
        if (value.equals("comfort")) return "комфорт";
        if (value.equals("comfort_plus") || value.equals("comfortplus")) return "комфорт+";
        if (value.equals("pool") || value.equals("combo") || value.equals("попутчик")
                || value.equals("попутчики")) return "вместе";
        return value;
    }

    /** Keeps earlier computed prices where the new quote has none. */
    private static String retainComparison(String quote, String oldQuote) {
        if (oldQuote == null) return quote;
        String[] oldComparison = comparison(oldQuote), freshComparison = comparison(quote);
        String[] labels = {"Яндекс", "Fasten"};
        boolean[] preserve = new boolean[2];
        for (int i = 0; i < 2; i++) {
            preserve[i] = !freshComparison[i].contains("₽") && oldComparison[i].contains("₽");
        }
        StringBuilder out = new StringBuilder();
        for (String line : quote.split("\n")) {
            // Leading bullets or symbols are stripped before the labels are matched.
            String trimmed = line.trim().replaceAll("^[^\\p{L}\\p{N}]+", "");
            boolean duplicate = false;
            for (int i = 0; i < 2; i++) {
                if (preserve[i] && (trimmed.startsWith("Наш расчёт " + labels[i] + ":")
                        || trimmed.startsWith(labels[i] + ":"))) duplicate = true;
            }
            if (!duplicate) out.append(out.length() == 0 ? "" : "\n").append(line);
        }
        for (int i = 0; i < 2; i++) {
            if (preserve[i]) {
                // Preserved prices are always written at the end, after the lines kept from the
                // new quote.
                out.append("\nНаш расчёт ").append(labels[i]).append(": ").append(oldComparison[i]);
            }
        }
        return out.toString();
    }

    /** Stores a quote only for the exact visible order, route and tariff. */
    public synchronized boolean quoteCard(String id, String status, String from, String to,
                                          String tariff, String quote, long now) {
        // Status "incoming" checks the next slot (the screen card first); any other status checks
        // the current order.
        JSONObject value = get("incoming".equals(status), now);
        if (value == null || !id.equals(value.optString("order_id"))
                || !from.equals(value.optString("address_from"))
                || !to.equals(value.optString("address_to"))
                || !tariffName(tariff).equals(tariffName(value.optString("category")))) return false;
        String actual = value.optString("status");
        boolean accepted = status.equals(actual);
        // A driving card also matches an order already waiting, as long as it has a destination.
        accepted |= status.equals("driving") && actual.equals("waiting") && destination(value);
        if (!accepted) return false;
        quotes.put(id, retainComparison(quote, quotes.get(id)));
        return true;
    }

    /**
     * Returns "" when there is no order or no cached quote.
     */
    public synchronized String quote(JSONObject value) {
        return value == null || !quotes.containsKey(value.optString("order_id"))
                ? "" : quotes.get(value.optString("order_id"));
    }

    /** Drops cached quotes for the next and screen orders. */
    public synchronized void refreshNext() {
        if (next != null) quotes.remove(next.optString("order_id"));
        if (screen != null) quotes.remove(screen.optString("order_id"));
    }

    /**
     * Remembering the id makes valid(), next() and screen deliveries reject it later. The screen
     * card and parent are left as they are.
     */
    public synchronized void finished(String id) {
        completed = id;
        quotes.remove(id);
        if (current != null && id.equals(current.optString("order_id"))) current = null;
        if (next != null && id.equals(next.optString("order_id"))) next = null;
    }

    /** Only an active transporting order can be finished. */
    public static boolean finishable(JSONObject value, boolean extractionAlreadyRunning) {
        return !extractionAlreadyRunning && value != null && value.optBoolean("active")
                && !value.optString("order_id").isEmpty()
                && "transporting".equals(value.optString("status"));
    }

    /**
     * Returns the rest of the first matching line, trimmed, after leading symbols are stripped.
     * Example: "• Тариф: Комфорт" with prefix "Тариф:" yields "Комфорт". Returns "" when no line
     * matches.
     */
    private static String line(String browse, String prefix) {
        for (String raw : browse.split("\n")) {
            String value = raw.trim().replaceAll("^[^\\p{L}\\p{N}]+", "");
            if (value.startsWith(prefix)) return value.substring(prefix.length()).trim();
        }
        return "";
    }

    private static String paymentName(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('ё', 'е');
        // Seven characters is the length of "оплата:".
        if (value.startsWith("оплата:")) value = value.substring(7).trim();
        // The corporate test runs first, so "cargocorp" gets the delivery variant and not one of
        // the later labels.
        if (Arrays.asList("corporate", "corp", "cargocorp", "business_account").contains(value)
                || value.startsWith("корпорат"))
            return value.equals("cargocorp") ? "Корпоративный — доставка" : "Корпоративный";
        if (value.equals("coop_account") || value.equals("общий счёт")
                || value.equals("общий счет")) return "Общий счёт";
        if (value.equals("personal_wallet") || value.equals("личный счёт")
                || value.equals("личный счет")) return "Личный счёт";
        if (value.equals("sbp") || value.equals("сбп")) return "СБП";
        if (value.equals("googlepay") || value.equals("google pay")) return "Google Pay";
        if (value.equals("yandex_card") || value.equals("яндекс карта")) return "Яндекс Карта";
        // Unknown values return "", which lets the caller fall back to another source.
        if (Arrays.asList("cashless", "card", "bank_card", "картой", "банковской картой")
                .contains(value) || value.startsWith("безнал")) return "Безнал";
        if (value.equals("cash") || value.equals("cash_only") || value.startsWith("налич"))
            return "Наличные";
        return "";
    }

    /**
     * The order's payment_method is tried first, then the "Оплата:" line. Only a null order gives
     * "". Anything else unresolved gives "Уточняется".
     */
    public static String payment(JSONObject value, String browse) {
        if (value == null) return "";
        String name = paymentName(value.optString("payment_method"));
        if (name.isEmpty()) name = paymentName(line(browse, "Оплата:"));
        return name.isEmpty() ? "Уточняется" : name;
    }

    /** Reads the computed Yandex and Fasten prices from the text. */
    public static String[] comparison(String browse) {
        String yandex = line(browse, "Наш расчёт Яндекс:");
        String fasten = line(browse, "Наш расчёт Fasten:");
        return new String[]{
                yandex.isEmpty() ? line(browse, "Яндекс:") : yandex,
                fasten.isEmpty() ? line(browse, "Fasten:") : fasten};
    }

    /** Every surface uses this rule so a hidden price can never become semantic filler. */
    public static boolean showComparison(JSONObject value, String browse) {
        String[] prices = comparison(browse);
        return destination(value)
                || (value != null && "waiting".equals(value.optString("status")))
                || prices[0].contains("₽") || prices[1].contains("₽");
    }

    /**
     * Holds only when a is an active waiting order without a destination and b has the same id and
     * pickup.
     */
    public static boolean sameArrival(JSONObject a, JSONObject b) {
        return a != null && b != null && a.optBoolean("active")
                && "waiting".equals(a.optString("status"))
                && a.optString("address_to").trim().isEmpty()
                && a.optString("order_id").equals(b.optString("order_id"))
                && a.optString("address_from").equals(b.optString("address_from"));
    }

    /** The order's own price text, else the price lines from the text. */
    public static String actualPrice(JSONObject value, String browse) {
        // A literal "null" price text counts as empty, and the "Цена Яндекса:" line wins over
        // "Цена заказа:".
        String actual = value.optString("price_text");
        if (actual.equals("null")) actual = "";
        if (actual.isEmpty()) actual = line(browse, "Цена Яндекса:");
        if (actual.isEmpty()) actual = line(browse, "Цена заказа:");
        return actual.isEmpty() ? "уточняется" : actual;
    }

    /**
     * partial selects the empty-slot message for the next order instead of the current one.
     * Example output: "Принят · Комфорт · ×1.2", then "Оплата: Наличные" on its own line.
     */
    public static String compact(JSONObject value, String browse, boolean partial) {
        if (value == null) return partial ? "Нет следующего заказа" : "Нет текущего заказа";
        String status = value.optString("status");
        String state = "incoming".equals(status) ? "Входящий"
                : "driving".equals(status) ? "Принят"
                : "waiting".equals(status) ? "На месте"
                : "transporting".equals(status) ? "В пути" : "";
        String tariff = line(browse, "Тариф:");
        if (tariff.isEmpty()) tariff = value.optString("category");
        // The traffic suffix is cut off before the tariff goes through ChildTariffRepair.fleet.
        tariff = ChildTariffRepair.fleet(tariff.contains(" · Пробки:")
                ? tariff.split(" · Пробки:", 2)[0] : tariff);
        // Only these three raw codes get display names here; any other text passes through
        // unchanged.
        tariff = tariff.equals("comfort_plus") || tariff.equals("comfortplus") ? "Комфорт+"
                : tariff.equals("comfort") ? "Комфорт"
                : tariff.equals("econom") ? "Эконом" : tariff;
        String payment = payment(value, browse);
        StringBuilder facts = new StringBuilder(state);
        if (!tariff.isEmpty()) facts.append(" · ").append(tariff);
        JSONObject pricingFacts = value.optJSONObject("pricing_facts");
        if (pricingFacts != null && pricingFacts.has("coefficient")) {
            facts.append(" · ×").append(pricingFacts.opt("coefficient"));
        }
        // payment() never returns "" for a non-null order, so the payment line is always present.
        if (!payment.isEmpty()) facts.append("\nОплата: ").append(payment);
        if ("waiting".equals(status)) {
            facts.append("\nЦена: ").append(actualPrice(value, browse));
        }
        String traffic = line(browse, "Пробки:");
        String distance = line(browse, "Расстояние:");
        String time = line(browse, "Время:");
        if (!traffic.isEmpty()) facts.append("\nПробки: ").append(traffic);
        // Distance and time share one line, joined with " · " when both exist. The route line is
        // used only when both are missing.
        if (!distance.isEmpty() || !time.isEmpty()) {
            facts.append("\n").append(distance);
            if (!distance.isEmpty() && !time.isEmpty()) facts.append(" · ");
            facts.append(time);
        } else {
            String route = line(browse, "Маршрут Яндекс Go:");
            if (!route.isEmpty()) facts.append("\n").append(route);
        }
        String[] comparison = comparison(browse);
        String yandex = comparison[0];
        String fasten = comparison[1];
        // A missing price is shown as "недоступен" so the pair always shows both labels.
        if (showComparison(value, browse)) facts.append("\nЯндекс: ")
                .append(yandex.isEmpty() ? "недоступен" : yandex).append(" · Fasten: ")
                .append(fasten.isEmpty() ? "недоступен" : fasten);
        return facts.toString();
    }
}
