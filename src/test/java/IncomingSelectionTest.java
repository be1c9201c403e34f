/*
 * Walks OrderSelectionState through an incoming offer that arrives during an active trip.
 * resolveSelection is expected to return true while a newly shown incoming card takes the
 * selection, and false once the driver picks the current trip or the card disappears.
 */
import local.orderpopup.OrderSelectionState;

import org.json.JSONObject;

public class IncomingSelectionTest {
    @org.junit.Test public void run() throws Exception { main(new String[0]); }

    static int checks;
    /**
     * The failure message carries the index of the failed check, and the final line prints the
     * total, expected to be eight.
     */
    static void check(boolean condition) { if (!condition) throw new AssertionError("check " + checks); checks++; }
    static JSONObject card(String id) throws Exception {
        return new JSONObject().put("active", true).put("status", "incoming").put("screen_card", true)
                .put("order_id", id).put("address_from", "Тестовый проспект, 1")
                .put("address_to", "село Образцово, Учебное шоссе, 5");
    }
    public static void main(String[] args) throws Exception {
        OrderSelectionState state = new OrderSelectionState();
        state.owner("driver");
        state.current(new JSONObject().put("active", true).put("status", "transporting").put("order_id", "trip"), 1000);
        check(!state.resolveSelection(1000));
        state.screen(card("offer-1"), 1001);
        check(state.resolveSelection(1001)); check(state.get(true, 1001).optString("order_id").equals("offer-1"));
        check(!OrderSelectionState.finishable(state.get(true, 1001), true));
        // After the current trip is chosen, re-showing the same offer must not take the selection
        // back; only a different order id does.
        state.select(false); state.screen(card("offer-1"), 1002);
        check(!state.resolveSelection(1002));
        check(OrderSelectionState.finishable(state.get(false, 1002), false));
        state.screen(card("offer-2"), 1003); check(state.resolveSelection(1003));
        state.screen(null, 1004); check(!state.resolveSelection(1004));
        System.out.println(checks + "/8 PASS incoming selects next, manual current persists, new offer switches, gone returns current");
    }
}
