/*
 * Drives one OrderSelectionState instance through a chain of scenarios, each started by owner().
 * Timestamps are passed explicitly, so expiry is checked without a clock. Each step depends on the
 * state the earlier steps left behind, so reordering them changes what later checks see. The later
 * checks call the static helpers for compact display, payment labels, screen card identity and
 * tariff aliases.
 */
import local.orderpopup.CardScreenBridge;
import local.orderpopup.OrderSelectionState;
import local.orderpopup.TariffAliasRepair;

import org.json.JSONObject;

public class SelectionTest {
    @org.junit.Test public void run() throws Exception { main(new String[0]); }

    static int checks;

    static void check(final boolean condition, final String message) {
        checks++;
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Builds an active order with a fixed tariff, price and destination. Callers vary the id and
     * status and chain put calls on the returned object to override fields.
     */
    static JSONObject order(final String id, final String status) throws Exception {
        return new JSONObject()
                .put("active", true)
                .put("order_id", id)
                .put("status", status)
                .put("category", "Комфорт+")
                .put("price_text", "205 ₽")
                .put("address_to", "Точка назначения");
    }

    public static void main(final String[] args) throws Exception {
        final OrderSelectionState state = new OrderSelectionState();
        state.owner("owner-1");
        state.current(order("old", "waiting"), 1_000);
        check(state.get(false, 1_000) != null, "live current");
        // A quote is accepted only while its id and status match the live current order, as the
        // refused late quote at 2_000 shows.
        check(state.quote("old", "waiting", "Цена Яндекса: 205 ₽", 1_000),
                "same order quote");
        state.current(new JSONObject().put("active", false), 2_000);
        check(state.get(false, 2_000) == null, "completed source clears current");
        check(!state.quote("old", "waiting", "late old quote", 2_000),
                "late historical card cannot revive current");
        // The slot is empty here, so compact receives null and returns the fixed no-order text,
        // ignoring the supplied card lines.
        check(OrderSelectionState.compact(state.get(false, 2_000),
                "На месте\nА: old\nБ: old", false).equals("Нет текущего заказа"),
                "history ignored when inactive");

        state.current(order("current", "transporting"), 3_000);
        final JSONObject nextOrder = order("next", "incoming");
        final JSONObject response = new JSONObject().put("found", true).put("order", nextOrder);
        // next takes the current order's id as its parent. A response filed under any other parent
        // is dropped, so only the call naming the current order fills the slot.
        state.next("wrong-parent", response, 3_000);
        check(state.get(true, 3_000) == null, "late response for previous current ignored");
        state.next("current", response, 3_000);
        check(state.get(true, 3_000).optString("order_id").equals("next"), "distinct next stored");
        // Completion is allowed only from the current slot of a trip in progress. Either the next
        // flag or an incoming status refuses it.
        check(OrderSelectionState.finishable(state.get(false, 3_000), false),
                "current trip finish available");
        check(!OrderSelectionState.finishable(state.get(false, 3_000), true),
                "next selection never completes current");
        check(!OrderSelectionState.finishable(state.get(true, 3_000), false),
                "incoming cannot be completed");
        state.select(true);
        check(state.following(), "next selected");
        state.select(false);
        check(!state.following(), "current selected");
        check(state.quote("next", "incoming", "Расстояние: 4 км\nВремя: 10 мин", 3_000),
                "next quote stored independently");
        // Quotes are stored per order, so the four-kilometre text saved for next never shows up in
        // the current order's quote.
        check(!state.quote(state.get(false, 3_000)).contains("4 км"), "no quote mixing");
        state.refreshNext();
        check(state.quote(state.get(true, 3_000)).isEmpty(),
                "manual recheck drops old next calculation");
        state.next("current", new JSONObject().put("found", false), 4_000);
        check(state.get(true, 4_000) == null, "withdrawn offer cleared");
        state.next("current", response, 4_000);
        // Reporting the next order's id as current moves it out of the next slot rather than
        // keeping it in both.
        state.current(order("next", "driving"), 5_000);
        check(state.get(true, 5_000) == null, "next promoted once accepted");
        check(state.get(false, 5_000).optString("order_id").equals("next"),
                "accepted offer is current");

        // finished clears the current slot at once and remembers the id, so the later live update
        // at 6_000 for that id is ignored.
        state.finished("next");
        check(state.get(false, 5_000) == null, "successful completion clears immediately");
        state.live(order("next", "transporting"), 6_000);
        check(state.get(false, 6_000) == null, "delayed server response cannot restore completed id");

        // Switching owner hides everything the previous driver left in both slots.
        state.owner("owner-2");
        check(state.get(false, 6_000) == null && state.get(true, 6_000) == null,
                "driver isolation");
        // With no current order, an incoming live update lands in the next slot. resolveSelection
        // then returns true, meaning next is selected.
        state.live(order("incoming", "incoming"), 7_000);
        check(state.get(false, 7_000) == null && state.get(true, 7_000) != null,
                "incoming without current belongs to next");
        check(state.resolveSelection(7_000), "only incoming automatically selected");
        // 67_001 minus 7_000 is 60_001, past the offer's lifetime, so get and resolveSelection
        // both treat the offer as gone.
        check(state.get(true, 67_001) == null, "expired offer not shown as live");
        check(!state.resolveSelection(67_001), "expired selection cleared");
        state.live(new JSONObject().put("active", false), 8_000);
        check(state.get(true, 8_000) == null, "inactive live clears all");

        final JSONObject compactOrder = order("compact", "waiting");
        // The expected summary drops both address lines, joins phase with tariff, and maps the
        // card payment wording to a display label. It joins distance and time with a dot, keeps
        // both comparison prices and fits in six lines.
        final String details = OrderSelectionState.compact(compactOrder,
                "На месте\n📍 Откуда: улица секретная\n🏁 Куда: бульвар секретный\n" +
                "Тариф: Комфорт+\nОплата: картой\nЦена Яндекса: 205 ₽\n" +
                "Пробки: 4/10 · Самара\n📏 Расстояние: 3.9 км\n⏱ Время: 6.3 мин\n" +
                "Наш расчёт Яндекс: ≈220 ₽\nНаш расчёт Fasten: ≈190 ₽\n" +
                "Предзаказ: нет\nТип заказа: Обычный",
                false);
        check(!details.contains("секрет") && !details.contains("Откуда") &&
                !details.contains("Куда"), "addresses hidden");
        check(details.contains("На месте · Комфорт+") &&
                details.contains("Оплата: Безнал"), "compact phase tariff and separate payment");
        check(details.contains("205 ₽") && details.contains("4/10") &&
                details.contains("3.9 км · 6.3 мин"), "price traffic route preserved");
        check(details.contains("Яндекс: ≈220 ₽ · Fasten: ≈190 ₽"), "same comparison data");
        check(details.split("\n").length <= 6, "short details");
        state.owner("owner-3");
        final JSONObject changed = order("route", "waiting").put("address_to", "old B");
        // The quote saved at 9_000 belongs to destination old B. The update at 10_000 keeps the id
        // and status but changes the destination, so that quote is dropped.
        state.current(changed, 9_000);
        state.quote("route", "waiting", "Расстояние: 5 км", 9_000);
        state.current(order("route", "waiting").put("address_to", "new B"), 10_000);
        check(state.quote(state.get(false, 10_000)).isEmpty(),
                "changed destination invalidates previous route calculation");
        check(OrderSelectionState.compact(compactOrder,
                "Маршрут Яндекс Go: 4.1 км · 8 мин", false).contains("4.1 км · 8 мин"),
                "combined route summary preserved");

        state.owner("selection");
        // The offer first seen as incoming becomes current once its status turns driving, so
        // resolveSelection returns false.
        state.live(order("offer", "incoming"), 100_000);
        state.resolveSelection(100_000);
        state.live(order("offer", "driving"), 101_000);
        check(!state.resolveSelection(101_000),
                "accepted offer automatically selects current");
        state.next("offer", new JSONObject().put("found", true)
                .put("order", order("second", "incoming")), 102_000);
        // When both slots hold an order, resolveSelection keeps whichever side select chose.
        state.select(true);
        check(state.resolveSelection(102_000), "both available preserve chosen next");
        state.select(false);
        check(!state.resolveSelection(102_000), "both available preserve chosen current");
        state.next("offer", new JSONObject().put("found", false), 103_000);
        // Once next is withdrawn, resolveSelection falls back to the current order even after
        // select(true).
        state.select(true);
        check(!state.resolveSelection(103_000),
                "withdrawn next switches to existing current");

        state.owner("screen-driver");
        // Screen cards carry a prefixed id, the screen_card flag and both addresses, and are fed
        // through screen rather than live.
        final JSONObject screen = order("screen:abc", "incoming")
                .put("screen_card", true).put("address_from", "A")
                .put("address_to", "B");
        state.screen(screen, 200_000);
        check(state.resolveSelection(200_000),
                "visible screen offer selects next without Fleet offer id");
        state.live(new JSONObject().put("active", false), 201_000);
        check(state.get(true, 201_000).optBoolean("screen_card"),
                "inactive server does not erase visible incoming screen card");
        // screenQuote matches by pickup and destination, and it refuses a quote naming a different
        // destination.
        check(state.screenQuote("A", "B", "Цена Яндекса: 420 ₽", 201_000),
                "matching screen quote saved");
        check(state.quote(state.get(true, 201_000)).contains("420"),
                "screen calculation reaches selected panel");
        check(!state.screenQuote("A", "wrong B", "late wrong quote", 201_000),
                "wrong screen destination never replaces quote");
        check(!OrderSelectionState.finishable(screen, false),
                "screen-only offer never permits completion");
        state.refreshNext();
        check(state.quote(state.get(true, 201_000)).isEmpty(),
                "screen manual recalculation drops old quote");
        // The card was last passed to screen at 200_000. It is still shown at 211_000 and a quote
        // at 212_000 is accepted, but at 215_001, which is 15_001 later, it is gone.
        check(state.get(true, 211_000) != null,
                "observed offer stays available through window interval");
        check(state.screenQuote("A", "B", "late but valid price", 212_000),
                "twelve-second response accepted for same observed route");
        check(state.get(true, 215_001) == null,
                "unobserved screen offer expires after fifteen seconds");
        state.screen(screen, 211_000);
        // Passing null to screen clears the card at once rather than waiting for expiry, and a
        // late quote cannot bring it back.
        state.screen(null, 212_000);
        check(state.get(true, 212_000) == null,
                "disappeared incoming card immediately cleared");
        check(!state.screenQuote("A", "B", "late stale quote", 212_000),
                "late quote cannot resurrect hidden screen card");
        state.screen(screen, 213_000);
        state.owner("new-driver");
        check(state.get(true, 213_000) == null, "screen route isolated across driver changes");

        // Blanking the destination on the same object checks two things: screen hides the card,
        // and screen writes nothing back into the caller's object.
        screen.put("address_to", "");
        state.screen(screen, 214_000);
        check(state.get(true, 214_000) == null && screen.optString("address_to").isEmpty(),
                "missing B hides incoming and remains missing");
        // While the visible card lacks a destination, a server offer with a full route is hidden
        // too, and allowIncoming refuses it.
        state.live(order("server-offer", "incoming"), 214_100);
        check(state.get(true, 214_100) == null,
                "screen without B suppresses complete cached server offer");
        check(!state.allowIncoming(order("server-offer", "incoming"), 214_100),
                "late incoming callback cannot reopen suppressed offer");
        // The suppression applies only to incoming offers. A waiting current order without a
        // destination stays visible and allowed.
        state.current(order("waiting-no-B", "waiting").put("address_to", ""), 214_200);
        check(state.get(false, 214_200) != null && state.allowIncoming(state.get(false, 214_200), 214_200),
                "on arrival without B remains visible");
        screen.put("address_to", "New B");
        state.screen(screen, 214_300);
        check(state.get(true, 214_300) != null, "incoming reappears when B is actually visible");

        // An order waiting at pickup with no destination and a cashless method. The checks below
        // reuse it through copies made with toString.
        final JSONObject arrival = order("arrival", "waiting")
                .put("address_to", "")
                .put("address_from", "Pickup")
                .put("payment_method", "cashless");
        // sameArrival compares two snapshots. A change in status, destination or id each makes
        // them differ.
        check(OrderSelectionState.sameArrival(arrival, new JSONObject(arrival.toString())),
                "same accepted arrival accepts point quote");
        check(!OrderSelectionState.sameArrival(
                new JSONObject(arrival.toString()).put("status", "transporting"), arrival),
                "late point quote rejected after trip starts");
        check(!OrderSelectionState.sameArrival(
                new JSONObject(arrival.toString()).put("address_to", "New B"), arrival),
                "point quote rejected when B appears");
        check(!OrderSelectionState.sameArrival(
                new JSONObject(arrival.toString()).put("order_id", "other"), arrival),
                "point quote cannot cross orders");
        check(OrderSelectionState.compact(arrival, "", false).contains("Оплата: Безнал"),
                "accepted payment shown without B");
        // payment prefers the order's payment_method field over payment wording in the card text,
        // and it maps each of the three methods to its own label.
        check(OrderSelectionState.payment(arrival, "Оплата: наличными").equals("Безнал"),
                "fresh Fleet payment wins over old card");
        check(OrderSelectionState.payment(new JSONObject(arrival.toString())
                .put("payment_method", "corporate"), "").equals("Корпоративный"),
                "corporate payment preserved");
        check(OrderSelectionState.payment(new JSONObject(arrival.toString())
                .put("payment_method", "cash"), "").equals("Наличные"),
                "cash payment preserved");
        check(OrderSelectionState.showComparison(arrival, ""),
                "arrival without B has same two comparison blocks");
        // Only in the waiting phase does compact add an actual price line from price_text, kept
        // apart from the minimum prices in the comparison lines. Incoming and driving orders get
        // no such line.
        check(OrderSelectionState.compact(arrival,
                "Наш расчёт Яндекс: от 140 ₽\nНаш расчёт Fasten: от ≈130 ₽", false)
                .contains("Цена: 205 ₽") && OrderSelectionState.compact(arrival,
                "Наш расчёт Яндекс: от 140 ₽\nНаш расчёт Fasten: от ≈130 ₽", false)
                .contains("от 140 ₽"), "actual fare separate from pickup minimum");
        check(!OrderSelectionState.compact(
                new JSONObject(arrival.toString()).put("status", "incoming"),
                "Наш расчёт Яндекс: от 140 ₽\nНаш расчёт Fasten: от ≈130 ₽", true)
                .contains("Цена:"), "incoming has no actual Price line");
        check(!OrderSelectionState.compact(
                new JSONObject(arrival.toString()).put("status", "driving"),
                "Наш расчёт Яндекс: от 140 ₽\nНаш расчёт Fasten: от ≈130 ₽", false)
                .contains("Цена:"), "accepted has no actual Price line until arrival");

        state.owner("arrival-stage");
        // With the current order in the waiting phase, a quote tagged with the earlier driving
        // status is refused.
        state.current(arrival, 215_000);
        check(!state.quote("arrival", "driving", "late pre-arrival quote", 215_001),
                "earlier phase cannot replace arrival calculation");

        // id is deterministic in its four arguments, and changing only the service argument
        // changes the result.
        final String first = CardScreenBridge.id("A", "B", "Вместе", "1.3");
        check(first.equals(CardScreenBridge.id("A", "B", "Вместе", "1.3")),
                "stable screen identity");
        check(!first.equals(CardScreenBridge.id("A", "B", "Везёт", "1.3")),
                "changed service invalidates screen identity and quote");
        // canonical maps both the plural label and the prefixed singular shared-ride label to one
        // name, and leaves the other service name unchanged.
        check(TariffAliasRepair.canonical("Попутчики").equals("Вместе"),
                "plural shared ride label supported");
        check(TariffAliasRepair.canonical("Тариф: Попутчик").equals("Вместе"),
                "singular shared ride label preserved");
        check(TariffAliasRepair.canonical("Везёт").equals("Везёт"),
                "Vezet is not converted to another service");

        System.out.println("PASS: " + checks + " lifecycle, selection and compact display checks");
    }
}
