package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import app.orders.OrderOverlay;
import stubs.relay.RelayServer;

/** A pushed order opens the floating window with its priced card; a chat push is counted unread; a new push token reaches the relay. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void orderPushOpensTheWindowAndChatPushCounts() throws Exception {
        Context app = AppDriver.app();
        RelayServer relay = AppDriver.signedIn();
        AppDriver.parkMember();
        ShadowSettings.setCanDrawOverlays(true);
        PrideFirebaseMessagingService service = Robolectric.buildService(PrideFirebaseMessagingService.class).create().get();
        // The relay pushes an offer it dispatched.
        JSONObject order = relay.offer("79990000001", "push-1", "Садовая улица, 1", "Ленина улица, 5", "econom", 420, 8);
        service.onMessageReceived(new RemoteMessage.Builder("relay").addData("type", "order").addData("payload", order.toString()).build());
        AppDriver.await(() -> OrderOverlay.overlayRoot != null && OrderOverlay.pendingOrder != null);
        assertEquals("push-1", OrderOverlay.pendingOrder.orderId);
        assertNotNull(OrderOverlay.windowManager);
        assertTrue(String.join("\n", AppDriver.texts(OrderOverlay.overlayRoot)).contains("Входящий · Эконом"));
        // The pushed order is remembered and priced as a polled offer is.
        AppDriver.await(() -> OfferWindowTest.ourPrice() > 0);

        service.onMessageReceived(new RemoteMessage.Builder("relay").addData("type", "chat").addData("text", "Привет").build());
        assertEquals(1, app.getSharedPreferences("chat_counter", 0).getInt("unread", 0));
        // With the support switch off, a support reply is counted and not announced.
        app.getSharedPreferences("chat_notifications", 0).edit().putBoolean("support", false).commit();
        service.onMessageReceived(new RemoteMessage.Builder("relay").addData("type", "support_reply").addData("text", "Ответ").build());
        AppDriver.await(() -> app.getSharedPreferences("chat_counter", 0).getInt("unread", 0) == 2);
        Thread.sleep(200);
        assertNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(7200));

        // A new push token reaches the relay, which keeps it for this driver.
        service.onNewToken("push-token-2");
        AppDriver.await(() -> relay.drivers.get("79990000001").pushToken.equals("push-token-2"));
        relay.close();
    }
}
