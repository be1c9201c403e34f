package local.orderpopup;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import app.orders.OrderOverlay;

/**
 * An offer polled from the relay opens the window, and the price the relay computes for its route appears on it;
 * an offer made during a ride shows there too, and the window switches between it and the current order; a waiting
 * order shows the dispatcher's price and both of ours.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferWindowTest extends SignedInTest {
    static int ourPrice() {
        return price("Яндекс");
    }

    /** The window's "Наш расчёт" price from that source, -1 while there is none. */
    static int price(String source) {
        List<String> texts = AppDriver.texts(OrderOverlay.overlayRoot);
        int at = texts.indexOf(source);
        return at < 0 || !texts.get(at + 1).startsWith("≈") ? -1 : Integer.parseInt(texts.get(at + 1).replaceAll("\\D", ""));
    }

    /** The driver of the park allows the window, kept for 300 s; no window is left from an earlier test in this JVM. */
    @Before
    public void windowAllowed() {
        AppDriver.parkMember();
        ShadowSettings.setCanDrawOverlays(true);
        AppDriver.app().getSharedPreferences("order_window", 0).edit().putInt("seconds", 300).commit();
        OrderOverlay.overlayRoot = null;
        OrderOverlay.pendingOrder = null;
        OrderOverlay.activeOrder = null;
        OrderOverlay.primaryCard.clear();
        OrderOverlay.secondaryCard.clear();
        OrderOverlay.lastRenderKey = "";
    }

    @Test
    public void aPolledOfferOpensTheWindowWithTheRelaysPrice() throws Exception {
        relay.tariffs.surge.put("ленина улица", java.util.Map.of("econom", 60.0, "business", 80.0, "vip", 120.0));
        relay.drivers.get("79990000001").tariffs = java.util.List.of("Эконом", "Комфорт");
        // As in a fresh process: the tariffs may be asked for at once, whatever ran before in this JVM.
        java.lang.reflect.Field next = DriverTariffsRepair.class.getDeclaredField("next");
        next.setAccessible(true);
        next.setLong(null, 0);
        AppDriver.located(55.77, 37.62);
        Robolectric.buildService(RelayPollingService.class).create().startCommand(0, 1);
        relay.offer("79990000001", "o9", "Садовая улица, 1", "Ленина улица, 5", "econom", 450, 8);
        AppDriver.await(() -> OrderOverlay.overlayRoot != null && ourPrice() > 0);
        assertTrue(AppDriver.texts(OrderOverlay.overlayRoot).contains("Входящий · Эконом"));
        int first = ourPrice();
        // The surcharges that demand adds at the destination, for the tariffs the driver's profile has on.
        AppDriver.await(() -> String.join("\n", AppDriver.texts(OrderOverlay.overlayRoot)).contains("Кэф в точке Б\nКомфорт · +80 ₽\nЭконом · +60 ₽"));

        relay.tariffs.rates.get("business")[3] = 40;
        relay.offer("79990000001", "o10", "Садовая улица, 1", "Ленина улица, 5", "business", 600, 8);
        AppDriver.await(() -> AppDriver.texts(OrderOverlay.overlayRoot).contains("Входящий · Комфорт") && ourPrice() > first);
        relay.accept("79990000001");
        relay.drivers.get("79990000001").current.put("status", "transporting");
        relay.offer("79990000001", "o11", "Ленина улица, 5", "Мира улица, 2", "econom", 300, 4);
        // During the ride on o10 the window shows the next offer, priced for its own route.
        AppDriver.await(() -> OrdersFeedTest.id(OrdersFeedTest.slotQuietly(false)).equals("o10/transporting")
                && AppDriver.texts(OrderOverlay.overlayRoot).contains("Входящий · Эконом") && ourPrice() > 0 && ourPrice() != first);
    }

    /** An offer made during a ride shows in the window with its tariff and our prices, which stay through polls and the switch between the orders. */
    @Test
    public void aNextOfferDuringARideKeepsItsTariffAndPricesThroughTheSwitch() throws Exception {
        Robolectric.buildService(RelayPollingService.class).create().startCommand(0, 1);
        relay.offer("79990000001", "o21", "Садовая улица, 1", "Ленина улица, 5", "econom", 450, 8);
        AppDriver.await(() -> AppDriver.texts(OrderOverlay.overlayRoot).contains("Входящий · Эконом"));
        relay.accept("79990000001");
        relay.drivers.get("79990000001").current.put("status", "transporting");
        relay.offer("79990000001", "o22", "Ленина улица, 5", "Мира улица, 2", "business", 520, 4);
        java.util.function.BooleanSupplier priced = () -> AppDriver.texts(OrderOverlay.overlayRoot).contains("Входящий · Комфорт")
                && ourPrice() > 0 && price("Fasten") > 0;
        AppDriver.await(() -> priced.getAsBoolean() && WindowTest.find(OrderOverlay.overlayRoot, "Текущий заказ") != null);
        WindowTest.find(OrderOverlay.overlayRoot, "Текущий заказ").performClick();
        AppDriver.await(() -> WindowTest.find(OrderOverlay.overlayRoot, "Завершить заказ") != null
                && WindowTest.find(OrderOverlay.overlayRoot, "Следующий заказ") != null);
        WindowTest.find(OrderOverlay.overlayRoot, "Следующий заказ").performClick();
        // Two polls after the switch the card still has its tariff and both of our prices.
        long until = System.currentTimeMillis() + 7000;
        AppDriver.await(() -> System.currentTimeMillis() > until);
        assertTrue(AppDriver.texts(OrderOverlay.overlayRoot).toString(), priced.getAsBoolean());
    }

    /** A waiting order with a destination: the dispatcher's price, and both prices in the published-tariff mode. */
    @Test
    public void aWaitingOrderShowsTheDispatchersPriceAndBothOfOurs() throws Exception {
        Robolectric.buildService(RelayPollingService.class).create().startCommand(0, 1);
        relay.order("79990000001", "o31", "Садовая улица, 1", "Ленина улица, 5", "econom", 300, 8).put("status", "waiting");
        AppDriver.await(() -> AppDriver.texts(OrderOverlay.overlayRoot).contains("На месте · Эконом") && ourPrice() > 0 && price("Fasten") > 0);
        List<String> texts = AppDriver.texts(OrderOverlay.overlayRoot);
        assertTrue(texts.toString(), texts.get(texts.indexOf("Цена заказа Яндекса") + 1).equals("300 ₽"));
    }
}
