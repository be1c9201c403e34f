package local.orderpopup;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.orders.OrderOverlay;
import app.orders.OrderState;
import app.orders.PricingFacts;
import app.orders.ScreenText;
import app.orders.Timing;
import app.orders.TripMessageParser;
import cards.CardParser;
import kotlin.text.Regex;
import parsing.MessageParser;

/**
 * Reads the driver app's (ru.yandex.taximeter) windows: every text on screen with its bounds,
 * handed to the card readers. An offer card becomes an incoming order, a trip screen moves the
 * stage, a profile screen tells the park; a finished trip is left alone.
 */
public class YandexProAccessibilityService extends AccessibilityService {
    public static final String DRIVER_APP = "ru.yandex.taximeter";
    public static volatile YandexProAccessibilityService instance;
    /** A ruble amount, its digits (with spaces) in group 1. */
    public static final Regex excludeRuleC = new Regex("(\\d[\\d\u00a0 ]*)\\s*₽");
    /** A distance: a number and "км" or "м", with the minutes after it when the card gives them. */
    public static final Regex excludeRuleD = new Regex("(\\d+(?:[.,]\\d+)?)\\s*(км|м)(?:\\s*[·•]\\s*(\\d+)\\s*мин)?");
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The screen card last priced. */
    private String quoted = "";
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            CardScreenBridge.tick(YandexProAccessibilityService.this);
            main.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onServiceConnected() {
        instance = this;
        main.post(tick);
    }

    @Override
    public void onDestroy() {
        instance = null;
        main.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || !DRIVER_APP.contentEquals(event.getPackageName() == null ? "" : event.getPackageName())) return;
        ArrayList<AccessibilityNodeInfo> roots = new ArrayList<>();
        for (AccessibilityWindowInfo window : getWindows()) {
            AccessibilityNodeInfo root = (AccessibilityNodeInfo) new MessageParser(27).invoke(window);
            if (root != null && DRIVER_APP.contentEquals(root.getPackageName() == null ? "" : root.getPackageName())) roots.add(root);
        }
        if (roots.isEmpty() && getRootInActiveWindow() != null) roots.add(getRootInActiveWindow());
        read(roots);
    }

    /** Reads the texts of the given window roots and hands them on. */
    void read(List<AccessibilityNodeInfo> roots) {
        ArrayList<String> lines = new ArrayList<>();
        ArrayList<ScreenText> boxes = new ArrayList<>();
        for (AccessibilityNodeInfo root : roots) collect(root, lines, boxes);
        if (lines.isEmpty()) return;
        String key = String.join("\n", lines);
        if (key.equals(ScreenRouteRepair.key)) return;
        ScreenRouteRepair.key = key;
        screen(lines, boxes);
    }

    /** Hands one screen's lines and boxes to the parts that read it. */
    void screen(List<String> lines, ArrayList<ScreenText> boxes) {
        if (ParkSync.observe(this, lines)) return;
        if (HistoricalOrderRepair.history(lines)) return;
        // The card's trip lines: the road to the client, the pre-order and its time.
        Timing trip = TripMessageParser.parseTrips(boxes, lines);
        if (trip.pickup != null) {
            TripMessageParser.last = trip;
            TripMessageParser.lastRoute = app.util2.AppHelpers.cardAddresses(boxes, lines);
        }
        BotIncomingRepair.capture(this, lines, boxes, lines);
        CardScreenBridge.observe(this, lines, boxes, lines);
        offer(lines);
        if (OrderSelectionState.currentPhase(ScreenRouteRepair.phase(lines))) {
            try {
                @SuppressWarnings("unchecked")
                ArrayList<String> points = (ArrayList<String>) Class.forName("app.util2.AppHelpers")
                        .getMethod("cardAddresses", ArrayList.class, List.class).invoke(null, boxes, lines);
                ArrivalRouteRefresh.capture(this, points);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * An incoming card that the screen slot took opens the window and is priced once per card:
     * the same facts as the card reader's, so that the delivery finds the card by its id.
     */
    void offer(List<String> lines) {
        JSONObject card = OrderPickerRepair.state.get(true, System.currentTimeMillis());
        if (card == null || !card.optBoolean("screen_card") || card.optString("order_id").equals(quoted)) return;
        quoted = card.optString("order_id");
        String from = card.optString("address_from"), to = card.optString("address_to"), tariff = card.optString("category");
        @SuppressWarnings("unchecked")
        PricingFacts facts = CardParser.parse(IncomingOfferRepair.normalize(lines));
        // The summary starts as the card's quote details do (FastenPendingRepair.details), so the
        // shown card is found by them (VisibleQuoteRepair.verify).
        OrderOverlay.tryShowOverlay(this, new OrderState("Новый заказ", "📍 А: " + from + "\n📍 Б: " + to + "\nТариф: " + tariff, System.currentTimeMillis(), "screen",
                from, to, "incoming", quoted, CardScreenBridge.stops(quoted)));
        new Thread(new ScreenQuoteRequest(this, OrderPickerRepair.token(this), from, to, tariff, facts), "pride-screen-quote").start();
    }

    private static void collect(AccessibilityNodeInfo node, List<String> lines, List<ScreenText> boxes) {
        if (node == null || !node.isVisibleToUser()) return;
        CharSequence text = node.getText() != null ? node.getText() : node.getContentDescription();
        if (text != null && text.toString().trim().length() > 0) {
            Rect bounds = new Rect();
            node.getBoundsInScreen(bounds);
            String value = text.toString().trim();
            lines.add(value);
            boxes.add(new ScreenText(value, bounds.left, bounds.top, bounds.right, bounds.bottom));
        }
        for (int i = 0; i < node.getChildCount(); i++) collect(node.getChild(i), lines, boxes);
    }
}
