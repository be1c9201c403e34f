/*
 * Signs in against a relay whose tariffs answer as a Go price, lets the overlay be drawn and
 * starts RelayPollingService. It then offers an order and waits for the overlay to show both its
 * own price and a Fasten price. The polling service is destroyed in finally and the relay is
 * closed by try-with-resources, so neither outlives the test.
 */
package local.orderpopup;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import app.orders.OrderOverlay;
import stubs.relay.RelayServer;

/** A quote that the relay answers as Yandex Go prices the route (schema 3) shows its price and the Fasten estimate. */
@RunWith(RobolectricTestRunner.class)
public class GoQuoteTest {
    @Test
    public void aYandexGoQuoteGivesItsPriceAndTheFastenEstimate() throws Exception {
        // Closing the relay at the end of try-with-resources stops its server even when an
        // assertion fails.
        try (RelayServer relay = AppDriver.signedIn()) {
            AppDriver.parkMember();
            ShadowSettings.setCanDrawOverlays(true);
            // A 300-second order window keeps the offer on screen for the whole wait.
            AppDriver.app().getSharedPreferences("order_window", 0).edit().putInt("seconds", 300).commit();
            // This flag makes the relay answer quotes in schema 3.
            relay.tariffs.yandexGo = true;
            org.robolectric.android.controller.ServiceController<RelayPollingService> polling =
                    Robolectric.buildService(RelayPollingService.class).create().startCommand(0, 1);
            try {
                relay.offer("79990000001", "o20", "Школьная улица, 3", "Мира улица, 2", "econom", 450, 8);
                AppDriver.await(() -> OrderOverlay.overlayRoot != null && OfferWindowTest.ourPrice() > 0 && OfferWindowTest.price("Fasten") > 0);
                // The stand-in prices Fasten at 0.9 of the base fare.
                assertTrue(OfferWindowTest.price("Fasten") < OfferWindowTest.ourPrice());
            } finally {
                // Destroyed in finally so the service stops polling even when the wait or the
                // assertion fails.
                polling.destroy();
            }
        }
    }
}
