package local.orderpopup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shows incoming bot offers read from the server feed. */
public final class BotIncomingRepair {
    static volatile String key = "";
    static volatile String owner = "";
    static volatile long seen;
    private static volatile long quoted;
    private static volatile long stamp;

    /**
     * The pool flag only counts for 5 seconds after the last capture, so a stale capture stops
     * reporting the pooled screen.
     */
    public static boolean poolVisible() {
        return screenPool && System.currentTimeMillis() - poolAt < 5000;
    }
    private static volatile long poolAt;
    private static volatile boolean screenPool;

    /**
     * Records facts from the offer screen so that a server order with matching addresses can reuse
     * them. The pool flag is reset and re-evaluated on every call, before the allowed check, so it
     * stays current even when offers are disabled.
     */
    public static synchronized void originalCapture(Context context, List<String> rawTexts,
            ArrayList<String> rawCoordinates, List<String> buttonsRaw) {
        screenPool = false;
        poolAt = System.currentTimeMillis();
        for (String text : rawTexts) {
            String normalized = text.toLowerCase(Locale.ROOT);
            if (normalized.contains("попутчик") || normalized.equals("вместе")) screenPool = true;
        }
        if (!allowed(context)) return;
        boolean actionable = false;
        // Only a screen with the accept or skip button text counts as an offer; any other screen
        // leaves the previous capture in place.
        for (String text : rawTexts) actionable |=
                "принять".equalsIgnoreCase(text.trim()) || "пропустить".equalsIgnoreCase(text.trim());
        if (!actionable) return;
        try {
            Class<?> helpers = Class.forName("app.util2.AppHelpers");
            @SuppressWarnings("unchecked")
            ArrayList<String> coordinates = (ArrayList<String>) helpers.getMethod("cardAddresses",
                    ArrayList.class, List.class).invoke(null, rawCoordinates, buttonsRaw);
            // An empty coordinate list leaves every earlier screen field untouched.
            if (coordinates.size() < 1) return;
            screenFacts = cards.CardParser.class.getMethod("parse", List.class).invoke(null, rawTexts);
            // The first coordinate is the pickup and the last is the destination. With a single
            // entry the destination is empty, and captured() then matches it only to an empty
            // server destination.
            screenFrom = coordinates.get(0);
            screenTo = coordinates.size() > 1 ? coordinates.get(coordinates.size() - 1) : "";
            screenOwner = context.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE)
                    .getString("device_token", "");
            screenAt = System.currentTimeMillis();
            screenTraffic = "";
            screenPreorder = false;
            for (String text : rawTexts) {
                String normalized = text.toLowerCase(Locale.ROOT);
                // A line mentioning preorder counts unless the same line also contains the
                // negation word.
                if (normalized.contains("предзаказ") && !normalized.contains("нет")) screenPreorder = true;
            }
            for (String text : rawTexts) {
                // The traffic score is 0 to 10 with an optional "/10", and only the first matching
                // line is used. The alternation tries 10 first, so "Пробки: 10" yields 10, not 1.
                Matcher matcher = Pattern.compile("(?i)пробки\\s*:?\\s*(10|[0-9])(?:/10)?")
                        .matcher(text);
                if (matcher.find()) {
                    screenTraffic = "Пробки: " + matcher.group(1) + "/10";
                    break;
                }
            }
        } catch (Exception ignored) {
            // Screen capture is best-effort.
        }
    }
    static volatile long generation;
    private static boolean screenPreorder;
    private static String screenTraffic = "";
    private static String screenFrom = "";
    private static String screenTo = "";
    static String boundId = "";
    static String boundOwner = "";
    static Object boundFacts;
    private static String screenOwner = "";
    private static Object screenFacts;
    private static long screenAt;

    /** Normalizes an address for comparison. */
    private static String normalize(String value) {
        // Keeps only lowercase Cyrillic, Latin letters and digits after folding ё to е. For
        // example, "ул. Садовая, 5" becomes "улсадовая5".
        return value.toLowerCase(Locale.ROOT).replace('ё', 'е').replaceAll("[^а-яa-z0-9]", "");
    }

    /** Extracts a normalized street plus building from an address. */
    private static String streetKey(String value) {
        String normalized = value.toLowerCase(Locale.ROOT).replace('ё', 'е');
        // Accepts the street type before the name, with a comma before the building. For example,
        // "ул. Садовая, 12а" gives "садовая12а". Returns an empty string when neither form
        // matches.
        Matcher prefixed = Pattern.compile("(?:улица|ул\\.|проспект|пр-т|переулок|пер\\.)\\s*([^,]+),\\s*(\\d+[а-яa-z]?(?:/\\d+)?)")
                .matcher(normalized);
        if (prefixed.find()) return normalize(prefixed.group(1) + prefixed.group(2));
        Matcher suffixed = Pattern.compile("([^,]+)\\s+(?:улица|проспект|переулок),\\s*(\\d+[а-яa-z]?(?:/\\d+)?)")
                .matcher(normalized);
        return suffixed.find() ? normalize(suffixed.group(1) + suffixed.group(2)) : "";
    }

    /** Returns whether two addresses refer to the same place. */
    public static boolean sameAddress(String left, String right) {
        String leftValue = normalize(left);
        String rightValue = normalize(right);
        String leftStreet = streetKey(left);
        String rightStreet = streetKey(right);
        return rightValue.length() >= 6 && (leftValue.equals(rightValue) || leftValue.endsWith(rightValue)
                || !leftStreet.isEmpty() && leftStreet.equals(rightStreet));
    }

    /**
     * Returns the screen facts only if they were captured within 15 seconds under the current
     * device token. The server pickup must also match the screen pickup, and the destinations must
     * match or both be empty. Otherwise returns null.
     */
    static synchronized Object captured(Context context, String from, String to) {
        return screenFacts != null && System.currentTimeMillis() - screenAt < 15000
                && screenOwner.equals(context.getSharedPreferences("relay_settings_v12",
                Context.MODE_PRIVATE).getString("device_token", "")) && sameAddress(from, screenFrom)
                && (to.isEmpty() && screenTo.isEmpty() || sameAddress(to, screenTo))
                ? screenFacts : null;
    }

    private static long pollAt;
    private static int pollStatus = -1;

    /** Logs a poll result when the status changes, otherwise at most once a minute. */
    public static synchronized void poll(Context context, int status) {
        long now = System.currentTimeMillis();
        // A repeated status within a minute is not logged again.
        if (status == pollStatus && now - pollAt < 60_000) return;
        pollAt = now;
        pollStatus = status;
        event(context, status == 200 ? "bot_poll_ok" : "bot_poll_http",
                "Опрос заказа: HTTP " + status);
    }

    /** Returns whether incoming offers are enabled. */
    static boolean allowed(Context context) {
        try {
            return context.getSharedPreferences("orders", Context.MODE_PRIVATE)
                    .getBoolean("enabled", true)
                    && (Boolean) Class.forName("app.orders.OrderSession")
                    .getMethod("isActive").invoke(null);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Reads public fields only, and throws if the field is absent.
     */
    static Object field(Object target, String name) throws Exception {
        return target.getClass().getField(name).get(target);
    }

    public static String tariff(String clientCategory) {
        return ArrivalPriceRepair.fleetTariff(clientCategory);
    }

    /**
     * Uses the tariff captured from the screen when it is one of the listed tariff names,
     * otherwise the tariff mapped from the server category.
     */
    private static String effectiveTariff(Context context, String from, String to,
            String clientCategory) {
        String designed = tariff(clientCategory);
        try {
            Object captured = captured(context, from, to);
            if (captured != null) {
                String calculated = String.valueOf(field(captured, "a"));
                String normalized = calculated.toLowerCase(Locale.ROOT).replace('ё', 'е');
                boolean finalTariff = normalized.contains("везет") || normalized.startsWith("vezet")
                        || normalized.contains("попутчик") || normalized.equals("вместе")
                        || normalized.equals("combo");
                // Any other captured name falls back to the server category mapping, as does a
                // missing capture or a failure.
                return finalTariff ? calculated : designed;
            }
            return designed;
        } catch (Exception exception) {
            return designed;
        }
    }
    static void event(Context context, String name, String details) {
        try {
            Class<?> logger = Class.forName("app.orders.EventLog");
            Object instance = logger.getField("logger").get(null);
            logger.getMethod("record", Context.class, String.class, String.class)
                    .invoke(instance, context, name, details);
        } catch (Exception ignored) {
            // Diagnostic logging must not affect the order pipeline.
        }
    }

    static void show(Context context, JSONObject order, long arrived, String details) throws Exception {
        if (!OrderPickerRepair.allowIncoming(context, order)) return;
        String signature = owner + "|" + order.optString("order_id") + "|" +
                order.optString("status") + "|" + details;
        // The same owner, order, status and text are shown only once. read() clears this when the
        // order leaves the active stages, so the order can show again later.
        if (signature.equals(displayed)) return;
        displayed = signature;
        Class<?> entryClass = Class.forName("app.orders.OrderState");
        Object entry = entryClass.getConstructor(String.class, String.class, long.class,
                String.class, String.class, String.class, String.class, String.class, List.class)
                .newInstance("Новый заказ", details,
                        arrived, "fleet-offer", order.optString("address_from"),
                        order.optString("address_to"), order.optString("status"),
                        order.optString("order_id"), Collections.emptyList());
        entry = IncomingTrafficRepair.decorate(context, entry);
        Class<?> cache = Class.forName("app.orders.QuoteEngine");
        cache.getMethod("record", Context.class, entryClass)
                .invoke(cache.getField("INSTANCE").get(null), context, entry);
        Class.forName("app.orders.OrderOverlay").getMethod("tryShowOverlay", Context.class, entryClass)
                .invoke(null, context, entry);
    }

    /**
     * Returns false only when the order is filtered out or is not an active incoming, driving or
     * waiting order. Otherwise returns true, even when nothing is shown.
     */
    public static boolean read(Context context, JSONObject rawOrder) {
        JSONObject order = ArrivalDestinationRepair.enrich(context,
                ScreenOrderFallbackRepair.enrich(context, rawOrder));
        OrderPickerRepair.live(context, order);
        if (!OrderPickerRepair.allowIncoming(context, order)) return false;
        // A preserved order returns before the quote observer sees it.
        if (NextOfferGuard.preserve(context, order)) return true;
        ArrivalQuoteRepair.observe(order);
        if (order.optBoolean("active") && "transporting".equals(order.optString("status"))) {
            String currentOwner = context.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE)
                    .getString("device_token", "");
            String currentKey = currentOwner + "|transporting|" + order.optString("order_id");
            boolean changed = !currentKey.equals(key);
            key = currentKey;
            owner = currentOwner;
            serverStatus = "transporting";
            seen = System.currentTimeMillis();
            // Bumping the generation drops any queued display or quote result that captured the
            // older value.
            generation++;
            busy = false;
            // The offer screen is closed only when the transporting key changes, and on the main
            // thread.
            if (changed) new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    try {
                        Class<?> screen = Class.forName("app.orders.OrderOverlay");
                        screen.getField("collapsed").setBoolean(null, false);
                        for (String name : new String[] {"primaryCard", "secondaryCard"}) {
                            Object holder = screen.getField(name).get(null);
                            holder.getClass().getMethod("collapse").invoke(holder);
                        }
                        screen.getMethod("render").invoke(null);
                    } catch (Exception ignored) {
                        // Closing the offer screen is best-effort.
                    }
                }
            });
            return true;
        }
        // Clearing the key, displayed signature and pending key lets the same order display afresh
        // if it becomes active again.
        if (!order.optBoolean("active") ||
                !Arrays.asList("incoming", "driving", "waiting").contains(order.optString("status"))) {
            key = "";
            serverStatus = "";
            generation++;
            busy = false; displayed = "";
            pending = "";
            return false;
        }
        try {
            String ownerToken = context.getSharedPreferences("relay_settings_v12",
                    Context.MODE_PRIVATE).getString("device_token", "");
            String orderId = order.optString("order_id");
            String from = order.optString("address_from");
            String to = order.optString("address_to");
            String category = effectiveTariff(context, from, to,
                    order.optString("category"));
            // Without an order id or device token, nothing is shown, but the order still counts as
            // handled.
            if (orderId.isEmpty() || ownerToken.isEmpty()) return true;
            // The key covers price, route, tariff, pricing facts, amenities and the string form of
            // the screen capture, so a change in any of them starts a new quote.
            String currentKey = ownerToken + "|" + order.optString("status") + "|" +
                    ServicePriceRepair.priceText(order, "") + "|" +
                    orderId + "|" + from + "|" + to + "|" + category +
                    "|" + order.optJSONObject("pricing_facts") + "|" +
                    order.optJSONArray("amenities") + "|" +
                    captured(context, from, to);
            seen = System.currentTimeMillis();
            // An unchanged key is requoted only after 60 seconds, and never while a quote is still
            // in flight.
            if (currentKey.equals(key) && (busy || seen - quoted < 60000)) return true;
            key = currentKey;
            owner = ownerToken;
            serverStatus = order.optString("status");
            quoted = seen;
            stamp = seen;
            busy = true;
            // Every display and quote result posted below must still match this generation when it
            // runs.
            long expected = ++generation;
            long baseArrival = stamp;
            event(context, "bot_offer_read", "Входящий заказ получен с сервера как у бота");
            String tariff = category;
            String clientType = order.optString("client_type");
            // "is_preorder" wins over "preorder". The screen flag applies only when the capture
            // matches this route.
            boolean preorder = order.optBoolean("is_preorder", order.optBoolean("preorder", false));
            if (!preorder) {
                Object captured = captured(context, from, to);
                if (captured != null && screenPreorder) preorder = true;
            }
            String base = "Тариф: " + tariff + "\nПредзаказ: " + (preorder ? "да" : "нет") +
                    (captured(context, from, to) != null && !screenTraffic.isEmpty() ? "\n" + screenTraffic : "") +
                    ("corporate".equals(clientType) ? "\nТип заказа: Корпоративный"
                            : "regular".equals(clientType) ? "\nТип заказа: Обычный" : "");
            // The payment line is omitted in the incoming stage, and unknown methods show as still
            // pending.
            base += "incoming".equals(order.optString("status")) ? "" : "\nОплата: " + switch (
                    order.optString("payment_method")) {
                case "cash", "наличными", "Наличные" -> "наличными";
                case "cashless", "card", "Безнал", "Безналичный", "Оплата картой", "Карта" -> "картой";
                default -> "уточняется";
            };
            String actualPrice = ServicePriceRepair.priceText(order, "");
            String displayBase = base;
            String pendingKey = ownerToken + "|" + orderId + "|" + order.optString("status");
            boolean showPending = !pendingKey.equals(pending);
            pending = pendingKey;
            Handler handler = new Handler(Looper.getMainLooper());
            // Shows the base text at once, before any quote, unless a later read has advanced the
            // generation.
            handler.post(new Runnable() { @Override public void run() {
                try {
                    if (expected == generation && allowed(context))
                        show(context, order, baseArrival, ArrivalPriceRepair.pendingText(
                                order, displayBase, actualPrice));
                } catch (Exception exception) {
                    Log.e("PrideBotOffer", "display", exception);
                }
            } });
            // When the arrival quote path handles the order, no background quote is started.
            if (ArrivalQuoteRepair.read(context, order)) {
                busy = false;
                return true;
            }
            // A quote needs both addresses and a tariff.
            if (from.isEmpty() || to.isEmpty() || tariff.isEmpty()) {
                busy = false;
                return true;
            }
            // The quote runs off the main thread, and busy stays set until its result is posted.
            new Thread(new OfferQuote(tariff, order, context, from, to, orderId, ownerToken,
                    displayBase, actualPrice, handler, expected, currentKey, baseArrival),
                    "pride-bot-offer-quote").start();
        } catch (Exception exception) {
            // Clearing busy lets the next poll retry the same key without waiting 60 seconds.
            busy = false;
            Log.e("PrideBotOffer", "read", exception);
        }
        return true;
    }

    static volatile boolean busy;
    private static String displayed = "";
    private static String pending = "";
    private static String serverStatus = "";

    /** Returns whether the server recently reported the transporting status. */
    public static boolean serverTransporting() {
        // The transporting stage is reported for 2 minutes after the last server read.
        return "transporting".equals(serverStatus) && System.currentTimeMillis() - seen < 120_000;
    }

    /** Returns whether a recent server stage belongs to this device. */
    public static boolean serverStageVisible(Context context) {
        return !key.isEmpty() && System.currentTimeMillis() - seen < 120_000 &&
                owner.equals(context.getSharedPreferences("relay_settings_v12",
                        Context.MODE_PRIVATE).getString("device_token", ""));
    }

    public static void capture(Context context, List rawTexts, ArrayList rawCoordinates, List buttonsRaw) {
        originalCapture(context, IncomingOfferRepair.normalize(rawTexts), rawCoordinates, buttonsRaw);
    }

    /**
     * Computes a quote for one offer in the background and posts the result to the handler's thread.
     */
    private static final class OfferQuote implements Runnable {
        OfferQuote(String label, JSONObject order, Context app,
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
}
