/*
 * Covers three helpers used when a new offer appears during a ride. NextOfferGuard.distinctOffer
 * needs a second active order with another id, and IncomingOfferRepair.normalize must surface an
 * accept action only when accept-button text is present. OtherWindowFastenRepair.sameOrder matches
 * orders across a status change but not across a destination change.
 */
import java.util.Arrays;

import local.orderpopup.IncomingOfferRepair;
import local.orderpopup.NextOfferGuard;
import local.orderpopup.OtherWindowFastenRepair;

import org.json.JSONObject;

public class NextOfferTest {
    @org.junit.Test public void run() throws Exception { main(new String[0]); }

    static void check(boolean condition) { if (!condition) throw new AssertionError(); }
    public static void main(String[] args) throws Exception {
        JSONObject current = new JSONObject().put("active", true).put("order_id", "current").put("status", "transporting");
        check(NextOfferGuard.distinctOffer(current, new JSONObject().put("active", true).put("order_id", "next").put("status", "incoming")));
        check(!NextOfferGuard.distinctOffer(current, current));
        check(!NextOfferGuard.distinctOffer(current, null));
        check(IncomingOfferRepair.normalize(Arrays.asList("Завершить поездку", "Принять следующий заказ")).contains("Принять"));
        // A heading that announces the next order without an accept button must not be read as an
        // offer.
        check(!IncomingOfferRepair.normalize(Arrays.asList("Завершить поездку", "Следующий заказ")).contains("Принять"));
        JSONObject order = new JSONObject().put("active", true).put("order_id", "same").put("status", "driving")
                .put("address_from", "A").put("address_to", "B").put("category", "econom");
        // Reparsing the serialized order gives an independent copy, so later edits to copy leave
        // order unchanged.
        JSONObject copy = new JSONObject(order.toString()).put("status", "waiting");
        check(OtherWindowFastenRepair.sameOrder(copy, order));
        copy.put("address_to", "other");
        check(!OtherWindowFastenRepair.sameOrder(copy, order));
        System.out.println("PASS next offer during current ride, no heading-only false offer, accepted-to-arrived Fasten continuation and wrong-route rejection");
    }
}
