package local.orderpopup;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Computes a quote for one offer in the background and posts the result to the handler's thread.
 */
class BotIncomingRepair$3 implements Runnable {
    BotIncomingRepair$3(String label, JSONObject order, Context app,
                String from, String to, String orderId, String ownerToken,
                String display, String actualPrice, Handler handler, long expected,
                String signature, long baseArrival) {
        this.label = label;
        this.order = order;
        this.app = app;
        this.from = from;
        this.to = to;
        this.orderId = orderId;
        this.ownerToken = ownerToken;
        this.display = display;
        this.actualPrice = actualPrice;
        this.handler = handler;
        this.expected = expected;
        this.signature = signature;
        this.baseArrival = baseArrival;
    }

    private final String label;
    private final JSONObject order;
    private final Context app;
    private final String from;
    private final String to;
    private final String orderId;
    private final String ownerToken;
    private final String display;
    private final String actualPrice;
    private final Handler handler;
    private final long expected;
    private final String signature;
    private final long baseArrival;
        @Override
        public void run() {
            boolean success;
            String quote;
            try {
                Class<?> facts = Class.forName("app.orders.PricingFacts");
                ArrayList<String> wire = new ArrayList<>();
                wire.add(label);
                JSONObject pricing = order.optJSONObject("pricing_facts");
                if (pricing != null) {
                    double coefficient = pricing.optDouble("coefficient", 0);
                    double surge = pricing.optDouble("surge", 0);
                    // Only a coefficient of at least 1 and a positive surge are sent. For example,
                    // 1.2 and 50 give the entries "×1.2" and "+50.0 ₽".
                    if (coefficient >= 1) wire.add("×" + coefficient);
                    if (surge > 0) wire.add("+" + surge + " ₽");
                }
                Object screenFacts = BotIncomingRepair.captured(app, from, to);
                // Facts are bound to one order and device token. A new order clears them, fresh
                // screen facts replace them, and otherwise the last bound facts are reused when
                // the screen no longer matches.
                synchronized (BotIncomingRepair.class) {
                    if (!orderId.equals(BotIncomingRepair.boundId) || !ownerToken.equals(BotIncomingRepair.boundOwner)) {
                        BotIncomingRepair.boundFacts = null;
                        BotIncomingRepair.boundId = orderId;
                        BotIncomingRepair.boundOwner = ownerToken;
                    }
                    if (screenFacts != null) {
                        BotIncomingRepair.boundFacts = screenFacts;
                    } else if (BotIncomingRepair.boundFacts != null) screenFacts = BotIncomingRepair.boundFacts;
                }
                // Facts are built from the wire list only when neither the screen nor the binding
                // supplies them.
                if (screenFacts == null) screenFacts = QuoteRequestRepair.invoke(cards.CardParser.class
                        .getMethod("parse", List.class), null, new Object[] { wire });
                JSONArray map = order.optJSONArray("amenities");
                // A copy, so server amenities are added without changing the screen facts' own
                // set.
                Set<String> amenities = new LinkedHashSet<>(
                        (Set<String>) BotIncomingRepair.field(screenFacts, "e"));
                if (map != null) for (int i = 0; i < map.length(); i++)
                    amenities.add(map.getString(i));
                Double coefficient = (Double) BotIncomingRepair.field(screenFacts, "b");
                Double surge = (Double) BotIncomingRepair.field(screenFacts, "d");
                if (pricing != null) {
                    double ownerCoefficient = pricing.optDouble("coefficient", 0);
                    // The server coefficient replaces the screen one when the screen has none or
                    // its "g" field is true, unless the server marks it as defaulted.
                    if (ownerCoefficient >= 1
                            && (coefficient == null || (Boolean) BotIncomingRepair.field(screenFacts, "g"))
                            && !pricing.optBoolean("coefficient_defaulted", false)) {
                        coefficient = ownerCoefficient;
                    }
                    // A missing server surge defaults to -1 and never applies. Otherwise it fills
                    // only a missing or non-positive screen surge.
                    double screenSurge = pricing.optDouble("surge", -1);
                    if (screenSurge >= 0 && (surge == null || surge <= 0)) {
                        surge = screenSurge;
                    }
                }
                Object finalFacts = facts.getConstructor(String.class, Double.class, Double.class,
                        Double.class, Set.class, Map.class, boolean.class, boolean.class)
                        .newInstance(label, coefficient, BotIncomingRepair.field(screenFacts, "c"), surge,
                        amenities, BotIncomingRepair.field(screenFacts, "f"), BotIncomingRepair.field(screenFacts, "g"),
                        BotIncomingRepair.field(screenFacts, "h"));
                synchronized (BotIncomingRepair.class) {
                    // Stored only if no other order has rebound the facts meanwhile.
                    if (orderId.equals(BotIncomingRepair.boundId) && ownerToken.equals(BotIncomingRepair.boundOwner)) BotIncomingRepair.boundFacts = finalFacts;
                }
                List<String> stops = new ArrayList<>();
                JSONArray stopArray = order.optJSONArray("stops");
                if (stopArray != null) for (int i = 0; i < stopArray.length(); i++)
                    stops.add(stopArray.getString(i));
                Class<?> cache = Class.forName("app.orders.QuoteEngine");
                Object result = OtherWindowFastenRepair.invoke(cache.getMethod("quote", Context.class, String.class, String.class,
                        List.class, String.class, facts, String.class), null,
                        new Object[] { app, from, to, stops, label, finalFacts, orderId }, this);
                Object priceResult = BotIncomingRepair.field(result, "a");
                // Set before the a() check; if that check throws, the catch block resets it to
                // false.
                success = true;
                String prefix = display + "\nЦена Яндекса: " + (actualPrice.isEmpty()
                        ? "не указана" : actualPrice) + "\n";
                // Fails into the fallback text when the result has no public a() method.
                priceResult.getClass().getMethod("a");
                quote = prefix + OtherWindowFastenRepair.description(priceResult);
            } catch (Exception exception) {
                success = false;
                quote = display + "\nЦена Яндекса: " + (actualPrice.isEmpty()
                        ? "временно недоступна" : actualPrice);
                Log.w("PrideBotOffer", "quote", exception);
            }
            final String displayText = quote;
            final boolean ok = success;
            handler.post(new Runnable() { @Override public void run() {
                // Busy is cleared only for the current generation, so a stale quote cannot release
                // a newer read.
                if (expected == BotIncomingRepair.generation) BotIncomingRepair.busy = false;
                try {
                    if (BotIncomingRepair.allowed(app) && expected == BotIncomingRepair.generation && BotIncomingRepair.key.equals(signature) &&
                            BotIncomingRepair.owner.equals(app.getSharedPreferences("relay_settings_v12",
                                    Context.MODE_PRIVATE).getString("device_token", "")) &&
                            System.currentTimeMillis() - BotIncomingRepair.seen <= 60000) {
                        BotIncomingRepair.busy = false;
                        // A result rejected by the picker is logged and not shown.
                        if (!OrderPickerRepair.acceptBotDelivery(app, order, displayText)) {
                            BotIncomingRepair.event(app, "bot_offer_price_discarded",
                                    "Ответ не относится к выбранному заказу и маршруту");
                            return;
                        }
                        BotIncomingRepair.show(app, order, baseArrival, displayText);
                        BotIncomingRepair.event(app, ok ? "bot_offer_price_received" : "bot_offer_price_unavailable",
                                ok ? "Расчёт входящего заказа получен" : "Расчёт временно недоступен");
                    }
                } catch (Exception exception) {
                    Log.e("PrideBotOffer", "result", exception);
                }
            } });
            OtherWindowFastenRepair.start(this);
        }
}
