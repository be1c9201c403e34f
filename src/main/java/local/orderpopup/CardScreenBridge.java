/*
 * Takes the lines of a visible order card, checks that the session is on and the card is an
 * incoming offer, then builds a JSON order with an id, route, category and pricing facts for
 * OrderPickerRepair.screen. Other stages or failures are reported as partial evidence or clear the
 * screen order. Ids are SHA-256 hashes of addresses, category and a facts signature. Two static
 * maps, guarded by the class lock in id, stops and remember, link a route-free card key to the
 * route-aware order id and that id to its route.
 */
package local.orderpopup;

import android.content.Context;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CardScreenBridge {
    /**
     * Card key without route to the order id that includes the route; both maps are capped at 32
     * entries.
     */
    private static final Map<String, String> currentIds = new LinkedHashMap<>();
    private static final Map<String, List<String>> routes = new LinkedHashMap<>();

    /**
     * getField only reaches public fields, so facts must expose a to h publicly.
     */
    private static Object field(Object target, String name) throws Exception {
        return target.getClass().getField(name).get(target);
    }

    /**
     * Equal inputs always give the same id: "screen:" followed by 24 hex characters from the first
     * 12 hash bytes.
     */
    private static String baseId(String address1, String address2, String category, Object facts) throws Exception {
        String input = address1 + "\n" + address2 + "\n" + category + "\n" + factsSignature(facts);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes("UTF-8"));
        StringBuilder id = new StringBuilder("screen:");
        for (int i = 0; i < 12; i++) id.append(String.format(Locale.ROOT, "%02x", hash[i] & 0xff));
        return id.toString();
    }

    /**
     * A String is returned as is, which lets remember pass route text in place of facts. Options
     * and attributes are sorted through TreeSet and TreeMap, so their iteration order cannot
     * change the signature. Field e must be a Set and f a Map, or a ClassCastException follows.
     */
    public static String factsSignature(Object facts) throws Exception {
        if (facts instanceof String) return (String) facts;
        TreeSet<String> options = new TreeSet<>();
        for (Object option : (Set<?>) field(facts, "e")) options.add(String.valueOf(option));
        TreeMap<String, String> attrs = new TreeMap<>();
        for (Map.Entry<?, ?> attr : ((Map<?, ?>) field(facts, "f")).entrySet()) {
            attrs.put(String.valueOf(attr.getKey()), String.valueOf(attr.getValue()));
        }
        return Arrays.asList(
                field(facts, "a"), field(facts, "b"), field(facts, "c"), field(facts, "d"),
                options, attrs, field(facts, "g"), field(facts, "h")).toString();
    }

    /**
     * Gives the remembered order id for a card already seen, otherwise the route-free key itself.
     */
    public static synchronized String id(String address1, String address2, String category,
                                         Object facts) throws Exception {
        String key = baseId(address1, address2, category, facts);
        return currentIds.containsKey(key) ? currentIds.get(key) : key;
    }

    /**
     * Returns the stops between the ends, e.g. [A, B, C, D] gives [B, C]. A route shorter than 3
     * gives an empty list, and the result is a copy.
     */
    public static synchronized List<String> stops(String orderId) {
        List<String> route = routes.get(orderId);
        return route == null || route.size() < 3
                ? Collections.emptyList() : new ArrayList<>(route.subList(1, route.size() - 1));
    }

    private static synchronized String remember(String address1, String address2, String category,
                                                Object facts, List<String> route) throws Exception {
        String observationKey = baseId(address1, address2, category, facts);
        // The route is folded into the hashed text, so cards with the same ends but different
        // stops get different order ids.
        String orderId = baseId(address1, address2, category,
                new ArrayList<>(route).toString() + "\n" + factsSignature(facts));
        // Drops the oldest insertion at 32 entries when a new key comes. Putting an existing key
        // again does not move it in the order.
        if (currentIds.size() >= 32 && !currentIds.containsKey(observationKey)) currentIds.remove(currentIds.keySet().iterator().next());
        if (routes.size() >= 32 && !routes.containsKey(orderId)) routes.remove(routes.keySet().iterator().next());
        currentIds.put(observationKey, orderId);
        routes.put(orderId, new ArrayList<>(route));
        return orderId;
    }

    public static void tick(Context context) { OrderPickerRepair.screenTick(context); }

    /**
     * Stage observation runs before any check. A disabled setting (enabled by default), an
     * inactive session or a departed card clears the screen order by passing null.
     */
    public static void observe(Context context, List<String> rawLines, ArrayList filteredTexts,
                               List<String> addressHints) {
        try {
            List<String> screenLines = IncomingOfferRepair.normalize(rawLines);
            OrderPickerRepair.observeStage(context, screenLines);
            if (!context.getSharedPreferences("orders", Context.MODE_PRIVATE)
                    .getBoolean("enabled", true)
                    || !(Boolean) Class.forName("app.orders.OrderSession")
                    .getMethod("isActive").invoke(null)
                    || CardPartialReceipt.departed(screenLines)) {
                OrderPickerRepair.screen(context, null);
                return;
            }
            // Any phase other than incoming is sent on only as partial evidence.
            if (!"incoming".equals(ScreenRouteRepair.phase(screenLines))) {
                CardPartialReceipt.partial(context, CardPartialReceipt.evidence(filteredTexts, screenLines));
                return;
            }
            @SuppressWarnings("unchecked")
            ArrayList<String> route = (ArrayList<String>) Class.forName("app.util2.AppHelpers")
                    .getMethod("cardAddresses", ArrayList.class, List.class)
                    .invoke(null, filteredTexts, addressHints);
            // At least a start and an end address are needed to build an order.
            if (route.size() < 2) {
                CardPartialReceipt.partial(context, CardPartialReceipt.evidence(filteredTexts, screenLines));
                return;
            }
            String address1 = route.get(0);
            String address2 = route.size() > 1 ? route.get(route.size() - 1) : "";
            // Category comes from field a of the parsed facts and also feeds the id hashes.
            Object facts = cards.CardParser.class.getMethod("parse", List.class).invoke(null, screenLines);
            String category = (String) field(facts, "a");
            String orderId = remember(address1, address2, category, facts, route);
            JSONObject factsJson = new JSONObject();
            // Only non-null facts are copied, so an unknown value leaves its key absent from the
            // JSON.
            String[][] optionalValues = {{"b", "coefficient"}, {"c", "pickup"}, {"d", "surge"}};
            for (String[] entry : optionalValues) {
                Object value = field(facts, entry[0]);
                if (value != null) factsJson.put(entry[1], value);
            }
            JSONObject order = new JSONObject()
                    .put("active", true).put("status", "incoming").put("screen_card", true)
                    .put("order_id", orderId)
                    .put("address_from", address1).put("address_to", address2)
                    .put("category", category)
                    .put("pricing_facts", factsJson);
            // Read after remember has stored this route, so the stops belong to this card.
            order.put("stops", new JSONArray(stops(orderId)));
            order.put("facts_signature", factsSignature(facts));
            OrderPickerRepair.screen(context, order);
        } catch (Exception exc) {
            Log.w("PrideCardScreen", "card read failed", exc);
            CardPartialReceipt.partial(context, null);
        }
    }
}
