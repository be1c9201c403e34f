/*
 * Checks that a ride already in the transporting status can be finished from the floating window
 * in one tap. It signs in against a local relay server and builds a transporting order, which it
 * feeds to OrderPickerRepair.live before showing the overlay directly. It then taps the collapsed
 * card to open its menu and presses the finish button. The test expects a confirmation toast and
 * this order's id among the relay's completed orders.
 */
package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.orders.OrderOverlay;
import parsing.OrderParser;
import stubs.relay.RelayServer;

/** A ride in transporting is finished from the window's menu in one tap, through the relay. */
@RunWith(RobolectricTestRunner.class)
public class OneTapFinishTest {
    @Test
    public void aRideIsFinishedInOneTapThroughTheRelay() throws Exception {
        // The try-with-resources closes the relay server even when an assertion or an await fails.
        try (RelayServer relay = AppDriver.signedIn()) {
            AppDriver.parkMember();
            Context app = AppDriver.app();
            ShadowSettings.setCanDrawOverlays(true);
            JSONObject order = relay.order("79990000001", "w-3", "Мира улица, 3", "Школьная улица, 7", "econom", 380, 6).put("status", "transporting");
            OrderPickerRepair.live(app, order);
            assertTrue(OrderOverlay.tryShowOverlay(app, OrderParser.parse(order)));
            AppDriver.await(() -> OrderOverlay.overlayRoot != null && OrderOverlay.pendingOrder != null);
            // Transporting collapses the card to its icon; a tap opens the menu, which holds the finish button.
            WindowTest.touch(OrderOverlay.overlayRoot.getChildAt(0), MotionEvent.ACTION_DOWN, 10, 10);
            WindowTest.touch(OrderOverlay.overlayRoot.getChildAt(0), MotionEvent.ACTION_UP, 10, 10);
            AppDriver.await(() -> OrderOverlay.collapsed);
            AppDriver.await(() -> WindowTest.find(OrderOverlay.overlayRoot, "Завершить заказ") != null);
            WindowTest.find(OrderOverlay.overlayRoot, "Завершить заказ").performClick();
            AppDriver.await(() -> "Заказ завершён".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
            // The relay files the completion under the driver, so its first completed entry must
            // carry this order's id.
            assertEquals("w-3", relay.drivers.get("79990000001").completed.get(0).getString("order_id"));
        }
    }
}
