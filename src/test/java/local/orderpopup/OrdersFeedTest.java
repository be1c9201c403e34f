/*
 * Runs the polling service against the relay and watches the order state that OrderPickerRepair
 * keeps in a private static field. The slot helpers read that state by reflection. The next slot
 * holds an incoming offer and the current slot holds the order in progress. id turns each slot
 * into "order/status" so it can be compared as a string. The tests cover an offer moving from next
 * to current while a new offer arrives, the normalization of a polled order, the refusal of stale
 * and foreign replies, the minimum quote at a pickup with no destination, and the log entry for a
 * refused poll.
 */
package local.orderpopup;

import static org.junit.Assert.assertEquals;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** Orders the stand-in's dispatcher gives reach the order state through the polling service. */
@RunWith(RobolectricTestRunner.class)
public class OrdersFeedTest extends SignedInTest {
    @Before
    public void parkMember() {
        AppDriver.parkMember();
    }

    static JSONObject slot(boolean next) throws Exception {
        // Reflection opens the private field, and get(null) works because the field is static; the
        // current time is passed on to the state's get.
        java.lang.reflect.Field field = OrderPickerRepair.class.getDeclaredField("state");
        field.setAccessible(true);
        return ((OrderSelectionState) field.get(null)).get(next, System.currentTimeMillis());
    }

    static String id(JSONObject order) {
        // A null slot becomes "", so a missing order simply compares unequal to any expected id
        // instead of throwing.
        return order == null ? "" : order.optString("order_id") + "/" + order.optString("status");
    }

    @Test
    public void offerBecomesCurrentAndANextOrderStaysApart() throws Exception {
        Robolectric.buildService(RelayPollingService.class).create().startCommand(0, 1);
        relay.offer("79990000001", "o9", "Садовая улица, 1", "Ленина улица, 5", "econom", 450, 8);
        AppDriver.await(() -> id(slotQuietly(true)).equals("o9/incoming"));
        relay.accept("79990000001");
        AppDriver.await(() -> id(slotQuietly(false)).equals("o9/driving"));
        relay.drivers.get("79990000001").current.put("status", "transporting");
        relay.offer("79990000001", "o10", "Ленина улица, 5", "Мира улица, 2", "econom", 300, 4);
        // The new offer must sit in the next slot while o9 keeps the current one, so an offer made
        // during a ride does not replace the ride.
        AppDriver.await(() -> id(slotQuietly(true)).equals("o10/incoming") && id(slotQuietly(false)).equals("o9/transporting"));
        assertEquals("o9/transporting", id(slot(false)));
    }

    @Test
    public void aPolledOrderIsNormalizedAndGetsItsFactsAndAForeignOrStaleOrderIsRefused() throws Exception {
        Robolectric.buildService(RelayPollingService.class).create().startCommand(0, 1);
        relay.order("79990000001", "o11", "Садовая улица, 1", "Ленина улица, 5", "combo", 450, 8);
        // Waits until the slot's price_source is "order". Then it checks that the order's 450 is
        // kept as the price and that its "combo" category comes back under another name.
        AppDriver.await(() -> slotQuietly(false) != null && "order".equals(slotQuietly(false).optString("price_source")));
        assertEquals(450, slot(false).getDouble("price"), 0);
        assertEquals("Вместе", slot(false).getString("category"));
        // A reply fetched for the driver signed in before is dropped.
        OrderPickerRepair.current(AppDriver.app(), "token-before", 200, new JSONObject().put("active", true).put("order_id", "stale-1")
                .put("status", "driving").put("address_from", "Мира улица, 2").put("address_to", "Школьная улица, 7"));
        // The reply fetched under the earlier token is ignored, so the current slot still holds
        // o11 in the driving status.
        assertEquals("o11/driving", id(slot(false)));

        OrderPickerRepair.screen(AppDriver.app(), new JSONObject().put("active", true).put("order_id", "foreign-1").put("screen_card", true)
                .put("status", "incoming").put("address_from", "Мира улица, 2").put("address_to", "Школьная улица, 7"));
        // A screen card for an order the relay did not give is recorded as blocked and never
        // enters the next slot.
        AppDriver.await(() -> "foreign-1".equals(DispatchParkGuard.prefs(AppDriver.app()).getString("blocked_order", "")));
        assertEquals("", id(slot(true)));
    }

    @Test
    public void aDriverWaitingAtAPickupWithNoDestinationIsQuotedTheTariffMinimum() throws Exception {
        Robolectric.buildService(RelayPollingService.class).create().startCommand(0, 1);
        relay.order("79990000001", "o12", "Садовая улица, 1", "", "econom", 0, 0).put("status", "waiting");
        java.lang.reflect.Field field = OrderPickerRepair.class.getDeclaredField("state");
        field.setAccessible(true);
        OrderSelectionState state = (OrderSelectionState) field.get(null);
        AppDriver.await(() -> String.valueOf(state.quote(slotQuietly(false))).contains("Наш расчёт Яндекс: от 99 ₽"));
    }

    /**
     * Await conditions call this, so a reflection failure counts as "not ready yet" (null) instead
     * of ending the wait with an exception.
     */
    static JSONObject slotQuietly(boolean next) {
        try {
            return slot(next);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void aRefusedPollLeavesItsStatusInTheEventLog() throws Exception {
        // A device token that the relay no longer knows: every poll is refused with 401.
        AppDriver.app().getSharedPreferences("relay_settings_v12", 0).edit().putString("device_token", "revoked-token").commit();
        Robolectric.buildService(RelayPollingService.class).create().startCommand(0, 1);
        AppDriver.await(() -> app.orders.EventLog.events(AppDriver.app()).stream().anyMatch(event -> event.message.equals("Опрос заказа: HTTP 401")));
    }
}
