/*
 * Drives one order through the driving, waiting and transporting stages while feeding delayed
 * quote texts to quoteCard. Each quote is accepted or refused against the current order id, route,
 * tariff, stage and owner. state.current updates the tracked order and quoteCard returns whether
 * the quote was stored. quote and comparison read back the stored text and its two estimate
 * prices.
 */
import local.orderpopup.OrderSelectionState;

import org.json.JSONObject;

public final class QuoteLifecycleTest {
    @org.junit.Test public void run() throws Exception { main(new String[0]); }

    /**
     * Counted before each assertion, so the final line reports every check that ran.
     */
    static int checks;

    static void check(boolean condition, String message) {
        checks++;
        if (!condition) throw new AssertionError(message);
    }

    static JSONObject order(String status, String to) throws Exception {
        return new JSONObject().put("active", true).put("order_id", "order")
                .put("status", status).put("category", "Эконом")
                .put("address_from", "A").put("address_to", to);
    }

    public static void main(String[] args) throws Exception {
        OrderSelectionState state = new OrderSelectionState();
        state.owner("owner");
        state.current(order("driving", "B"), 1000);
        check(state.quoteCard("order", "driving", "A", "B", "Эконом", "Тариф: Эконом\nНаш расчёт Яндекс: ≈320 ₽\nНаш расчёт Fasten: ≈300 ₽", 1000), "initial matching quote");

        state.current(order("waiting", "B"), 1001);
        // A quote stamped with the earlier driving stage is still accepted after the order moved
        // to waiting, as long as id, route and tariff match.
        check(state.quoteCard("order", "driving", "A", "B", "Эконом", "Тариф: Эконом\nНаш расчёт Яндекс: ≈320 ₽\nНаш расчёт Fasten: ≈300 ₽", 1002), "late accepted quote reaches same route on arrival");
        // This text carries placeholders instead of the two estimates plus a new actual-fare line;
        // the next checks expect the earlier estimates to be kept alongside that fare.
        check(state.quoteCard("order", "waiting", "A", "B", "Эконом", "Тариф: Эконом\nЦена Яндекса: 285 ₽\nНаш расчёт Яндекс: Уточняется\nНаш расчёт Fasten: Уточняется", 1003), "pending arrival accepted");
        String quote = state.quote(state.get(false, 1003));
        String[] comparison = OrderSelectionState.comparison(quote);
        check(comparison[0].equals("≈320 ₽") && comparison[1].equals("≈300 ₽"), "pending preserves both comparison prices");
        check(quote.contains("Цена Яндекса: 285 ₽"), "fresh actual fare preserved");
        check(!state.quoteCard("other", "waiting", "A", "B", "Эконом", "Тариф: Эконом\nНаш расчёт Яндекс: ≈320 ₽\nНаш расчёт Fasten: ≈300 ₽", 1004), "different order rejected");
        check(!state.quoteCard("order", "waiting", "A", "wrong B", "Эконом", "Тариф: Эконом\nНаш расчёт Яндекс: ≈320 ₽\nНаш расчёт Fasten: ≈300 ₽", 1004), "different route rejected");
        check(!state.quoteCard("order", "waiting", "A", "B", "Комфорт", "Тариф: Эконом\nНаш расчёт Яндекс: ≈320 ₽\nНаш расчёт Fasten: ≈300 ₽", 1004), "different tariff rejected");

        // Changing the destination discards the stored quote, and a late quote for the old
        // destination B is then refused.
        state.current(order("waiting", "new B"), 1005);
        check(state.quote(state.get(false, 1005)).isEmpty(), "route update drops previous quote");
        check(!state.quoteCard("order", "waiting", "A", "B", "Эконом", "Тариф: Эконом\nНаш расчёт Яндекс: ≈320 ₽\nНаш расчёт Fasten: ≈300 ₽", 1006), "late old route cannot repopulate price");

        state.current(order("waiting", "new B").put("category", "Комфорт"), 1007);
        check(state.quote(state.get(false, 1007)).isEmpty(), "tariff update clears own quote");
        check(!state.quoteCard("order", "driving", "A", "new B", "Эконом", "Тариф: Эконом\nНаш расчёт Яндекс: ≈320 ₽\nНаш расчёт Fasten: ≈300 ₽", 1008), "old tariff delayed callback rejected");

        state.owner("new owner");
        check(!state.quoteCard("order", "waiting", "A", "new B", "Комфорт", "Тариф: Эконом\nНаш расчёт Яндекс: ≈320 ₽\nНаш расчёт Fasten: ≈300 ₽", 1009), "owner switch clears quotes");

        state.current(order("waiting", ""), 1010);
        // With an empty destination, a driving-stage quote is refused while the order is waiting.
        check(!state.quoteCard("order", "driving", "A", "", "Эконом", "Тариф: Эконом\nНаш расчёт Яндекс: ≈320 ₽\nНаш расчёт Fasten: ≈300 ₽", 1011), "pre-arrival no-B quote remains strict");
        state.current(order("transporting", "B"), 1012);
        // A waiting-stage quote is refused once the trip is transporting, unlike the driving quote
        // accepted during waiting above.
        check(!state.quoteCard("order", "waiting", "A", "B", "Эконом", "Тариф: Эконом\nНаш расчёт Яндекс: ≈320 ₽\nНаш расчёт Fasten: ≈300 ₽", 1013), "late arrival cannot overwrite trip state");
        state.current(order("driving", "B"), 1014);
        // After current falls back to driving, a waiting-stage quote is refused as well.
        check(!state.quoteCard("order", "waiting", "A", "B", "Эконом", "Тариф: Эконом\nНаш расчёт Яндекс: ≈320 ₽\nНаш расчёт Fasten: ≈300 ₽", 1015), "regressed stage rejected");
        // After finished, even a quote that matches id, route, tariff and stage is refused.
        state.finished("order");
        check(!state.quoteCard("order", "driving", "A", "B", "Эконом", "Тариф: Эконом\nНаш расчёт Яндекс: ≈320 ₽\nНаш расчёт Fasten: ≈300 ₽", 1016), "completed quote rejected");
        System.out.println("PASS: " + checks + " delayed quote, route and pending refresh checks");
    }
}
