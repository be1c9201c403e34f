package local.orderpopup;

import static org.junit.Assert.assertEquals;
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

/** A pushed order opens the floating window with its card; a chat push is counted unread. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void orderPushOpensTheWindowAndChatPushCounts() throws Exception {
        Context app = AppDriver.app();
        app.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).edit().putString("device_token", "token-1").commit();
        app.getSharedPreferences("fleet_park_v1", Context.MODE_PRIVATE).edit().putString("phone", "79990000001")
                .putString("selected_code", "pride").putString("verified_token", "token-1").commit();
        ShadowSettings.setCanDrawOverlays(true);
        PrideFirebaseMessagingService service = Robolectric.buildService(PrideFirebaseMessagingService.class).create().get();
        JSONObject order = new JSONObject().put("active", true).put("order_id", "push-1").put("status", "incoming").put("category", "econom")
                .put("address_from", "Садовая улица, 1").put("address_to", "Ленина улица, 5").put("price", 420);
        service.onMessageReceived(new RemoteMessage.Builder("relay").addData("type", "order").addData("payload", order.toString()).build());
        AppDriver.await(() -> OrderOverlay.overlayRoot != null && OrderOverlay.pendingOrder != null);
        assertEquals("push-1", OrderOverlay.pendingOrder.orderId);
        assertNotNull(OrderOverlay.windowManager);
        assertTrue(String.join("\n", AppDriver.texts(OrderOverlay.overlayRoot)).contains("Входящий · Эконом"));

        service.onMessageReceived(new RemoteMessage.Builder("relay").addData("type", "chat").addData("text", "Привет").build());
        assertEquals(1, app.getSharedPreferences("chat_counter", 0).getInt("unread", 0));
    }
}
