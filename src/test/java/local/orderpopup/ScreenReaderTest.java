/*
 * Feeds accessibility node trees into the service and checks what it derives from them. Those
 * results are the order slot read through OrdersFeedTest.slotQuietly, the floating order window,
 * the event log, the park code ParkSync saves and the OrderSession state. Every screen goes
 * through show, which replaces the service's windows and fires one content-changed event, so each
 * call is the next screen the driver sees. The checks read static fields of OrderOverlay, ParkSync
 * and OrderSession, so each assertion depends on the screens shown before it.
 */
package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import app.orders.OrderOverlay;
import stubs.relay.RelayServer;

/**
 * The accessibility service reads the driver app's screens. The other app is a stand-in: each screen is a node
 * tree of the texts a run gives, one row each from top to bottom, and the service reads it as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenReaderTest {
    /** A screen of the driver app: each row a text at its own height, top to bottom. */
    static void show(YandexProAccessibilityService service, String... rows) {
        // A full-screen root of 1080 × 2340 holds the rows as its direct children.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(YandexProAccessibilityService.DRIVER_APP);
        root.setVisibleToUser(true);
        root.setBoundsInScreen(new Rect(0, 0, 1080, 2340));
        for (int i = 0; i < rows.length; i++) {
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setPackageName(YandexProAccessibilityService.DRIVER_APP);
            node.setText(rows[i]);
            node.setVisibleToUser(true);
            // Rows are 80 px tall with 10 px gaps, stacked from y = 1200: row 0 spans 1200–1280
            // and row 2 spans 1380–1460, so list order is also screen order.
            node.setBoundsInScreen(new Rect(40, 1200 + i * 90, 1040, 1280 + i * 90));
            shadowOf(root).addChild(node);
        }
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setRoot(root);
        // Each call replaces the window list, so the previous screen is gone.
        shadowOf(service).setWindows(Arrays.asList(window));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName(YandexProAccessibilityService.DRIVER_APP);
        // The event is delivered by calling the service directly rather than through the system.
        service.onAccessibilityEvent(event);
    }

    static String fasten() {
        java.util.List<String> texts = AppDriver.texts(OrderOverlay.overlayRoot);
        // Returns the text right after the Fasten label in the order window, or an empty string
        // when no label is shown; the label must be followed by a value text.
        return texts.indexOf("Fasten") < 0 ? "" : texts.get(texts.indexOf("Fasten") + 1);
    }

    @Test
    public void anIncomingCardBecomesTheScreenOrderOpensThePricedWindowWhoseFastenEstimateSettlesAndAPartialCardIsJudgedByItsPickup() throws Exception {
        try (RelayServer relay = AppDriver.signedIn()) {
            AppDriver.parkMember();
            ShadowSettings.setCanDrawOverlays(true);
            relay.offer("79990000001", "o30", "Садовая улица, 1", "Ленина улица, 5", "business", 520, 8);
            // Holding the Fasten estimate back for 2.5 s makes the window's first value the
            // placeholder checked below.
            relay.tariffs.fastenDelayMs = 2500;
            AppDriver.app().getSharedPreferences("order_window", 0).edit().putInt("seconds", 300).commit();
            YandexProAccessibilityService service = Robolectric.setupService(YandexProAccessibilityService.class);
            // The card's ×1,5 must become coefficient 1.5, and the +150 after Платная подача must
            // become pickup 150; the window header prints the coefficient with a dot.
            show(service, "Комфорт", "×1,5", "Платная подача", "+150", "4 мин · 1,2 км", "Садовая улица, 1", "Ленина улица, 5", "Пропустить", "Принять");
            AppDriver.await(() -> OrderOverlay.overlayRoot != null && OfferWindowTest.ourPrice() > 0);
            JSONObject card = OrdersFeedTest.slotQuietly(true);
            assertEquals("Садовая улица, 1 → Ленина улица, 5 Комфорт", card.getString("address_from") + " → " + card.getString("address_to") + " " + card.getString("category"));
            assertEquals(1.5, card.getJSONObject("pricing_facts").getDouble("coefficient"), 0);
            assertEquals(150, card.getJSONObject("pricing_facts").getDouble("pickup"), 0);
            assertTrue(AppDriver.texts(OrderOverlay.overlayRoot).contains("Входящий · Комфорт · ×1.5"));
            // The stand-in still estimates the Fasten price: the window says so, and the card is asked again until it settles.
            assertEquals("рассчитываем…", fasten());
            AppDriver.await(() -> fasten().matches("≈\\d+ ₽"));
            // The price was found on the shown card.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
            java.util.List<String> keys = new java.util.ArrayList<>();
            for (app.orders.EventLog.Event event : app.orders.EventLog.events(AppDriver.app())) keys.add(event.key);
            assertTrue(keys.toString(), keys.contains("screen_price_shown") && !keys.contains("screen_price_not_shown"));

            // The same card cut down to its pickup is still that card; a card of another tariff without a destination ends it.
            show(service, "Комфорт", "×1,5", "Садовая улица, 1", "Пропустить", "Принять");
            // With the same tariff and pickup address, the slot keeps the first card's order id.
            assertEquals(card.getString("order_id"), OrdersFeedTest.slotQuietly(true).getString("order_id"));
            show(service, "Эконом", "Мира улица, 2", "Пропустить", "Принять");
            // A different tariff and address with no destination empty the slot.
            assertNull(OrdersFeedTest.slotQuietly(true));
        }
    }

    @Test
    public void tripScreensMoveTheStageAFinishedTripIsNoOrderAndTheProfileTellsThePark() throws Exception {
        try (RelayServer relay = AppDriver.signedIn()) {
            AppDriver.parkMember();
            YandexProAccessibilityService service = Robolectric.setupService(YandexProAccessibilityService.class);
            // The slot's id is taken before any trip screen and compared after the finished-trip
            // screen.
            String before = OrdersFeedTest.id(OrdersFeedTest.slotQuietly(true));
            show(service, "Заказ завершён", "Мира улица, 2", "Школьная улица, 7", "Ваш доход", "450 ₽", "Принять");
            assertEquals(before, OrdersFeedTest.id(OrdersFeedTest.slotQuietly(true)));

            // The profile's park name Прайд is stored as observed code pride.
            show(service, "Профиль", "Тип сотрудничества", "Парк", "Прайд");
            assertEquals("pride", ParkSync.parkPrefs(AppDriver.app()).getString("observed_code", ""));

            relay.order("79990000001", "o31", "Садовая улица, 1", "Ленина улица, 5", "econom", 400, 8);
            show(service, "Садовая улица, 1", "Ленина улица, 5", "Я на месте");
            // A screen with Я на месте moves the slot to o31/driving.
            AppDriver.await(() -> OrdersFeedTest.id(OrdersFeedTest.slotQuietly(false)).equals("o31/driving"));
            relay.drivers.get("79990000001").current.put("status", "waiting");
            // The id moves to o31/waiting only after the relay's current status for the driver has
            // been set to waiting.
            show(service, "Садовая улица, 1", "Ленина улица, 5", "Начать поездку");
            AppDriver.await(() -> OrdersFeedTest.id(OrdersFeedTest.slotQuietly(false)).equals("o31/waiting"));

            // A park the relay doesn't have fails its sync; a park no code names, seen a few seconds later, stops the retries.
            show(service, "Профиль", "Тип сотрудничества", "Парк", "Платина");
            // Платина is a park the relay lacks, so ParkSync records a non-empty last_error.
            AppDriver.await(() -> !ParkSync.parkPrefs(AppDriver.app()).getString("last_error", "").isEmpty());
            show(service, "Профиль", "Тип сотрудничества", "Парк", "Звезда");
            // Wall time and main-looper time both pass here, and the state is read only once
            // ParkSync.busy is false.
            Thread.sleep(3000);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
            AppDriver.await(() -> !ParkSync.busy);
            assertEquals(app.orders.OrderSession.State.OTHER_PARK, app.orders.OrderSession.state);
            show(service, "Профиль", "Тип сотрудничества", "Парк", "Прайд");
            // Seeing Прайд again returns the session to READY without any wait.
            assertEquals(app.orders.OrderSession.State.READY, app.orders.OrderSession.state);
        }
    }

    @Test
    public void aSurgeAfterAnInlinePickupIsKeptAndAPickupWithANonBreakingSpaceImpliesEconom() {
        app.orders.PricingFacts fees = cards.CardParser.parse(Arrays.asList("Комфорт", "Платная подача 150 ₽", "+80", "Пропустить", "Принять"));
        // The expected 150 and 80 come from the fee written inline with Платная подача and from
        // the separate +80 row.
        assertEquals(150, fees.c, 0);
        assertEquals(80, fees.d, 0);
        // Ближняя and подача are joined here by U+00A0 rather than a space; the card has no tariff
        // row, yet Эконом is expected.
        assertEquals("Эконом", cards.CardParser.parse(Arrays.asList("Ближняя\u00a0подача", "Садовая улица, 1", "Пропустить", "Принять")).a);
    }
}
