/*
 * Keeps the driver's current and next order in one shared OrderSelectionState and redraws them in
 * host activities and in a floating overlay. Entry points such as current, live, next, screen,
 * remember and arrivalDetails tie the state to the device token through prepare and merge their
 * payload. They then call changed, which posts a redraw to the main thread. That redraw binds each
 * registered activity through CurrentOrderPanelRepair and rebuilds the overlay in bindOverlay.
 * Manual refreshes run on a background thread through RefreshRequest, which posts the HTTP result
 * back to the main handler; while the refreshing flag is set, no second request starts. Host
 * screens and session flags are reached by reflection on their class and field names.
 */
package local.orderpopup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class OrderPickerRepair {
    /**
     * Single selection store shared by every method here and by the overlay's click handlers; each
     * read and write passes the current time.
     */
    static final OrderSelectionState state = new OrderSelectionState();
    /**
     * Main-thread handler: redraws, the overlay's delayed collapse step and refresh results are
     * posted here, so views are touched only on the UI thread.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Activities registered by bindMain. Weak keys let a destroyed activity drop out once it is
     * collected, and changed skips those that are finishing.
     */
    private static final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * Overlay root mapped to the menu buttons kept from its last rebuild, weakly keyed so a
     * discarded root is not held.
     */
    private static final Map<LinearLayout, List<View>> menus = new WeakHashMap<LinearLayout, List<View>>();
    /**
     * Last token|stage key seen by observeStage. A repeat of the same key schedules nothing new,
     * and the delayed reruns fire only while it still matches.
     */
    private static String observedStage = "";
    /**
     * One-line status shown under the order in the overlay. Successful updates clear it; failures
     * and refresh steps set it.
     */
    static String feedback = "";
    /**
     * Set while a background refresh is outstanding; refresh returns early while it is true.
     */
    static boolean refreshing;
    /**
     * Incremented for each started refresh and handed to its RefreshRequest, so the posted result
     * carries the revision it belongs to.
     */
    static long refreshRevision;
    private static String paymentRefreshKey = "";

    /**
     * Device token from the relay settings, or an empty string when none is stored. It is the
     * owner key compared against every asynchronous response.
     */
    static String token(Context context) {
        return context.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).getString("device_token", "");
    }

    /**
     * Binds the shared state to the current token before any read or write; a null context leaves
     * the owner as it was.
     */
    private static void prepare(Context context) {
        if (context == null)
            return;
        state.owner(token(context));
    }

    /**
     * Reads a public field by name, inherited ones included, since getField only sees public
     * members. A missing field throws, and the caller's catch block ends the whole step.
     */
    private static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field field = target.getClass().getField(name);
        return field.get(target);
    }

    /**
     * Looks a view up by its resource name. An unknown name gives id 0, which matches no view, so
     * callers check for null.
     */
    private static View view(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return activity.findViewById(id);
    }

    /**
     * Normalises an order for storage. OrderFactsRepair.preserve runs first, then a copy made
     * through a JSON string round trip gets its tariff name from BotIncomingRepair.tariff. For an
     * active order in a current phase, missing can_* flags are derived from status, and any flag
     * already present is kept. Example: status waiting with none of them set gives can_waiting
     * false, can_transporting true and can_complete false. If the copy or a put throws, the
     * preserved payload comes back without those changes.
     */
    static JSONObject mapped(JSONObject payload) {
        payload = OrderFactsRepair.preserve(payload);
        try {
            JSONObject mapped = new JSONObject(payload.toString());
            mapped.put("category", BotIncomingRepair.tariff(mapped.optString("category")));
            String status = mapped.optString("status");
            if (mapped.optBoolean("active") && OrderSelectionState.currentPhase(status)) {
                if (!mapped.has("can_waiting"))
                    mapped.put("can_waiting", "driving".equals(status));
                if (!mapped.has("can_transporting"))
                    mapped.put("can_transporting", "waiting".equals(status));
                if (!mapped.has("can_complete"))
                    mapped.put("can_complete", "transporting".equals(status));
            }
            return mapped;
        } catch (Exception ignored) {
            return payload;
        }
    }

    /**
     * Returns the current order, or an empty object rather than null, so callers can read fields
     * without a check.
     */
    public static JSONObject currentJson(Context context) {
        prepare(context);
        JSONObject current = state.get(false, System.currentTimeMillis());
        return current == null ? new JSONObject() : current;
    }

    /**
     * Screen and arrival enrichment is applied only to an active order in a current phase. The
     * stored value always goes through mapped.
     */
    static void applyCurrent(Context context, JSONObject payload) {
        if (!DispatchParkGuard.accept(context)) return;
        if (payload.optBoolean("active") && OrderSelectionState.currentPhase(payload.optString("status"))) {
            payload = ScreenOrderFallbackRepair.enrich(context, payload);
            payload = ArrivalDestinationRepair.enrich(context, payload);
        }
        state.current(mapped(payload), System.currentTimeMillis());
    }

    /**
     * Applies a current-order response only when the owner it was fetched for still matches the
     * stored token, so a reply for a replaced token is dropped. Any code other than 200 leaves the
     * order and feedback unchanged but still schedules the fact check and a redraw.
     */
    public static void current(Context context, String owner, int code, JSONObject payload) {
        if (!DispatchParkGuard.accept(context)) return;
        prepare(context);
        if (context == null || !owner.equals(token(context)))
            return;
        if (code == 200) {
            applyCurrent(context, payload);
            feedback = "";
        }
        paymentRefresh(context);
        changed();
    }

    /**
     * The next-order id is read before and after the live merge, so showNewNext can tell whether a
     * new next order appeared.
     */
    public static void live(Context context, JSONObject payload) {
        if (!DispatchParkGuard.accept(context)) return;
        prepare(context);
        if (context == null)
            return;
        String before = nextId();
        state.live(mapped(payload), System.currentTimeMillis());
        showNewNext(before);
        paymentRefresh(context);
        feedback = "";
        changed();
    }

    /**
     * Merges a next-order response for the given current order id, and drops it if the token has
     * changed since the request.
     */
    public static void next(Context context, String owner, String current, JSONObject payload) {
        if (!DispatchParkGuard.accept(context)) return;
        prepare(context);
        if (context == null || !owner.equals(token(context)))
            return;
        // The next order is mapped as current and live are, so its tariff names the live offer's and keeps its quote.
        try {
            JSONObject order = payload.optJSONObject("order");
            if (order != null) payload.put("order", mapped(order));
        } catch (Exception ignored) {}
        String before = nextId();
        state.next(current, payload, System.currentTimeMillis());
        showNewNext(before);
        changed();
    }

    /** The id of the next order held now, "" with none. */
    private static String nextId() {
        JSONObject next = state.get(true, System.currentTimeMillis());
        return next == null ? "" : next.optString("order_id");
    }

    /** A next order that arrives during a ride becomes the window's card, as a new offer does. */
    private static void showNewNext(String before) {
        String now = nextId();
        // Example: before is "", now is "42" and a current order is held, so the card switches to
        // the next order. An unchanged id, a cleared next order or no current order leaves the
        // selection alone.
        if (!now.isEmpty() && !now.equals(before) && state.get(false, System.currentTimeMillis()) != null) state.select(true);
    }

    /**
     * Main-thread result of a next-order load. The activity's nextOrderLoading flag is cleared
     * first, even for a stale result. A result whose playback epoch no longer equals
     * OrderSession.epoch is ignored, and a failed load stores an empty object as the next order
     * for the current id. Any reflection error ends the step silently.
     */
    public static void nextMain(Activity activity, long playbackEpoch, String current, int code, JSONObject payload) {
        try {
            java.lang.reflect.Field field = activity.getClass().getField("nextOrderLoading");
            field.setBoolean(activity, false);
            Class<?> gate = Class.forName("app.orders.OrderSession");
            long latestPlaybackEpoch = gate.getField("epoch").getLong(null);
            if (playbackEpoch != latestPlaybackEpoch)
                return;
            prepare(activity);
            if (code == 200)
                state.next(current, payload, System.currentTimeMillis());
            else
                state.next(current, new JSONObject(), System.currentTimeMillis());
            changed();
        } catch (Exception ignored) {}
    }


    /**
     * Screen payloads go through preserve before storage and before the incoming check. The fact
     * check is scheduled even for a null payload.
     */
    public static void screen(Context context, JSONObject payload) {
        if (!DispatchParkGuard.accept(context)) return;
        prepare(context);
        payload = OrderFactsRepair.preserve(payload);
        state.screen(payload, System.currentTimeMillis());
        if (payload != null)
            allowIncoming(context, payload);
        OrderFactsRepair.schedule(context);
        changed();
    }

    /**
     * Asks the state whether an incoming offer may show. When it refuses one with status incoming,
     * a posted step re-expands the overlay. It does so only if, by then, no current or next order
     * is held and the overlay is marked collapsed; it then resets collapseUntil to 0 and renders
     * again.
     */
    public static boolean allowIncoming(Context context, JSONObject payload) {
        prepare(context);
        boolean allowed = state.allowIncoming(payload, System.currentTimeMillis());
        if (!allowed && payload != null && "incoming".equals(payload.optString("status")))
            handler.post(new Runnable() { public void run() {
                long now = System.currentTimeMillis();
                if (state.get(false, now) != null || state.get(true, now) != null) return;
                try {
                    Class<?> screen = Class.forName("app.orders.OrderOverlay");
                    if (screen.getField("collapsed").getBoolean(null)) {
                        screen.getField("collapsed").setBoolean(null, false);
                        screen.getField("collapseUntil").setLong(null, 0);
                        screen.getMethod("render").invoke(null);
                    }
                } catch (Exception ignored) {}
            }});
        return allowed;
    }

    /**
     * Tags a screen request key with the state's screen epoch; for example, key abc at epoch 4
     * gives abc|4.
     */
    public static String screenRequestKey(Context context, String key) {
        prepare(context);
        return key + "|" + state.screenEpoch();
    }

    /**
     * Returns the present screen epoch when delivery for the key is still current at that epoch,
     * otherwise -1.
     */
    public static long screenDeliveryEpoch(Context context, String key) {
        prepare(context);
        long epoch = state.screenEpoch();
        return state.screenDeliveryCurrent(key, epoch) ? epoch : -1;
    }

    /**
     * A delivery counts only for the same token and while the state still considers the key and
     * epoch current.
     */
    public static boolean screenDeliveryCurrent(Context context, String owner, String key, long epoch) {
        prepare(context);
        return context != null && owner.equals(token(context))
                && state.screenDeliveryCurrent(key, epoch);
    }

    /**
     * Confirms a screen quote for its key and epoch. Only an accepted quote clears feedback and
     * triggers a redraw.
     */
    public static boolean acceptScreenDelivery(Context context, String owner, String key, long epoch, String quote) {
        prepare(context);
        if (context == null || !owner.equals(token(context))) return false;
        boolean accepted = state.screenQuoteConfirmed(key, epoch, quote, System.currentTimeMillis());
        if (accepted) { feedback = ""; changed(); }
        return accepted;
    }

    /**
     * Reacts to a stage read from screen text. A non-current stage only records its key, so a
     * later return to a current stage counts as new. A new current-stage key, with orders enabled
     * in preferences and an active session, starts a refresh at once and two more after 3000 and
     * 9000 ms. Each delayed run refreshes only if the token and the recorded key are unchanged, so
     * a later stage or token cancels it.
     */
    public static void observeStage(final Context context, List<String> source) {
        prepare(context);
        final String stage = ScreenRouteRepair.phase(source);
        final String key = token(context) + "|" + stage;
        if (!OrderSelectionState.currentPhase(stage)) {
            observedStage = key;
            return;
        }
        if (key.equals(observedStage)) return;
        // The key is recorded before the settings and session checks, so a stage seen while
        // disabled is not retried until the key changes.
        observedStage = key;
        try {
            SharedPreferences orders = context.getSharedPreferences("orders", Context.MODE_PRIVATE);
            if (!orders.getBoolean("enabled", true)) return;
            if (!Boolean.TRUE.equals(Class.forName("app.orders.OrderSession").getMethod("isActive").invoke(null)))
                return;
        } catch (Exception ignored) { return; }
        final String owner = token(context);
        refresh(context, false);
        for (int delay : new int[]{3000, 9000}) handler.postDelayed(new Runnable() {
            public void run() {
                if (owner.equals(token(context)) && observedStage.equals(owner + "|" + stage))
                    refresh(context, false);
            }
        }, delay);
    }

    /**
     * Periodic screen hook: reschedules the order fact check and redraws.
     */
    public static void screenTick(Context context) {
        prepare(context);
        OrderFactsRepair.schedule(context);
        changed();
    }

    /**
     * Stores a quote from a card object read by reflection, taking orderId, stage, summary, pickup
     * and destination as strings. Feedback clears and a redraw follows only when the state reports
     * a change. Any exception, such as a missing field, drops the card.
     */
    public static void remember(Context context, Object reflectedCard) {
        if (!DispatchParkGuard.accept(context)) return;
        try {
            prepare(context);
            if (context == null || reflectedCard == null) return;
            String cardKey = (String) field(reflectedCard, "orderId");
            String status = (String) field(reflectedCard, "stage");
            String quote = (String) field(reflectedCard, "summary");
            String pickup = (String) field(reflectedCard, "pickup");
            String destination = (String) field(reflectedCard, "destination");
            String category = "";
            // The tariff comes from the first summary line that begins with the tariff label.
            // substring(6) drops that six-character label, so a line such as Тариф: Эконом yields
            // Эконом; with no such line it stays empty.
            for (String line : quote.split("\n")) {
                if (line.startsWith("Тариф:")) {
                    category = line.substring(6).trim();
                    break;
                }
            }
            // A card with an empty id in the incoming stage is stored as a screen quote matched by
            // route; any other card is keyed by its id.
            boolean changedState = cardKey.isEmpty() && "incoming".equals(status)
                    ? state.screenQuote(pickup, destination, quote, System.currentTimeMillis())
                    : state.quoteCard(cardKey, status, pickup, destination, category,
                    quote, System.currentTimeMillis());
            if (changedState) { feedback = ""; changed(); }
        } catch (Exception ignored) {}
    }


    /**
     * Records a bot-delivered order keyed by its order id, with the delivery key passed as the
     * quote text. The tariff is normalised as in mapped.
     */
    public static boolean acceptBotDelivery(Context context, JSONObject payload, String deliveryKey) {
        prepare(context);
        if (context == null || payload == null) return false;
        boolean accepted = state.quoteCard(payload.optString("order_id"), payload.optString("status"),
                payload.optString("address_from"), payload.optString("address_to"),
                BotIncomingRepair.tariff(payload.optString("category")), deliveryKey,
                System.currentTimeMillis());
        if (accepted) { feedback = ""; changed(); }
        return accepted;
    }

    /**
     * Marks the order finished in the state and sets the finished message as feedback.
     */
    public static void finished(Context context, String order) {
        prepare(context);
        state.finished(order);
        feedback = "Заказ завершён";
        changed();
    }

    /**
     * Variant without fresh active data.
     */
    public static void arrivalDetails(Context context, String owner, JSONObject payload, String quote) {
        arrivalDetails(context, owner, payload, quote, null);
    }

    /**
     * Attaches arrival details to the current order, but only for the same token and when
     * sameArrival matches the payload. With freshActive, its price and payment keys overwrite the
     * stored current order, which is then stored again. The quote is recorded under the waiting
     * status, and BotIncomingRepair's private show method is called by reflection with the order
     * and quote. Errors are logged; past the two guards, a redraw follows in every case.
     */
    public static void arrivalDetails(
            Context context,
            String owner,
            JSONObject payload,
            String quote,
            JSONObject freshActive
    ) {
        prepare(context);
        if (!owner.equals(token(context))) return;
        JSONObject current = state.get(false, System.currentTimeMillis());
        if (!OrderSelectionState.sameArrival(current, payload)) return;
        try {
            if (freshActive != null) {
                for (String key : new String[]{"price_text", "price_source", "payment_method"}) {
                    if (freshActive.has(key)) current.put(key, freshActive.opt(key));
                }
                state.current(current, System.currentTimeMillis());
            }
            if (state.quote(current.optString("order_id"), "waiting", quote,
                    System.currentTimeMillis())) feedback = "";
            java.lang.reflect.Method method = BotIncomingRepair.class.getDeclaredMethod("show",
                    Context.class, JSONObject.class, long.class, String.class);
            method.setAccessible(true);
            method.invoke(null, context, current, System.currentTimeMillis(), quote);
        } catch (Exception ignored) {
            Log.w("PrideArrivalQuote", "render", ignored);
        }
        changed();
    }

    /**
     * Posts one redraw to the main thread. The activity set is copied first, so binding cannot
     * change the set under the loop. The overlay's context and root are read from OrderOverlay's
     * static fields; a failure there is ignored, and the activity panels are still bound.
     */
    static void changed() {
        handler.post(new Runnable() { public void run() {
            for (Activity activity : new ArrayList<Activity>(activities)) {
                if (!activity.isFinishing())
                    CurrentOrderPanelRepair.bind(activity);
            }
            try {
                Class<?> screen = Class.forName("app.orders.OrderOverlay");
                Context overlay = (Context) screen.getField("appContext").get(null);
                LinearLayout root = (LinearLayout) screen.getField("overlayRoot").get(null);
                bindOverlay(overlay, root);
            } catch (Exception ignored) {}
        }});
    }

    /**
     * Registers the activity for later redraws and fills its order views by resource name.
     * HomeNearby.sync runs before and outside the try. Views the layout lacks are skipped, and any
     * exception stops the rest of the binding.
     */
    public static void bindMain(Activity activity) {
        HomeNearby.sync(activity);
        try {
            prepare(activity);
            activities.add(activity);
            TextView status = (TextView) view(activity, "connectionStatus");
            if (status != null) {
                Class<?> gate = Class.forName("app.orders.OrderSession");
                boolean connected = Boolean.TRUE.equals(gate.getMethod("connected").invoke(null));
                boolean enabled = Boolean.TRUE.equals(gate.getMethod("isActive").invoke(null));
                // Shown only when connected() returns true and isActive() does not.
                status.setVisibility(connected && !enabled ? View.VISIBLE : View.GONE);
                if (connected && !enabled) {
                    Class<?> ui = Class.forName("local.orderpopup.ParkUiRepair");
                    String text = (String) ui.getMethod("title", Context.class).invoke(null, activity);
                    // A title containing the uppercase profile prompt is replaced with a fixed
                    // sentence-case prompt; other titles are shown as returned.
                    if (text.contains("ОТКРОЙТЕ ПРОФИЛЬ")) text = "Откройте профиль Яндекс Про";
                    status.setText(text);
                }
            }

            JSONObject current = state.get(false, System.currentTimeMillis());
            JSONObject next = state.get(true, System.currentTimeMillis());
            TextView currentView = (TextView) view(activity, "currentOrder");
            TextView nextView = (TextView) view(activity, "nextOrder");
            // With no current order, the parent of the current-order text is hidden, and so are
            // the progress actions below.
            if (currentView != null) {
                currentView.setText(current == null ? "" : OrderSelectionState.compact(current, state.quote(current), false));
                if (currentView.getParent() instanceof View)
                    ((View) currentView.getParent()).setVisibility(current == null ? View.GONE : View.VISIBLE);
            }
            if (nextView != null)
                nextView.setText(OrderSelectionState.compact(next, state.quote(next), true));
            View nextSection = view(activity, "nextOrderSection");
            if (nextSection != null)
                nextSection.setVisibility(next == null ? View.GONE : View.VISIBLE);
            if (current == null) {
                View actions = view(activity, "orderProgressActions");
                if (actions != null)
                    actions.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {}
    }

    /**
     * True when any direct child is an ImageView; bindOverlay leaves such a root as it is.
     */
    private static boolean icon(LinearLayout root) {
        for (int index = 0; index < root.getChildCount(); index++) {
            if (root.getChildAt(index) instanceof ImageView)
                return true;
        }
        return false;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 12 dp becomes 33 px and 4 dp becomes
     * 11.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Empty titles are hidden rather than left as blank space.
     */
    private static void applyTitle(TextView text, String value) {
        text.setText(value);
        text.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the overlay title on the header itself when it is a plain text view, or else on its
     * first direct child that is one. Buttons and views reading − are passed over, and groups
     * nested deeper than one level are not searched.
     */
    private static void title(View child, String value) {
        if (child instanceof TextView && !(child instanceof Button)
                && !"−".equals(((TextView) child).getText().toString())) {
            applyTitle((TextView) child, value);
            return;
        }
        if (!(child instanceof ViewGroup))
            return;
        ViewGroup group = (ViewGroup) child;
        for (int index = 0; index < group.getChildCount(); index++) {
            View candidate = group.getChildAt(index);
            if (candidate instanceof TextView && !(candidate instanceof Button)
                    && !"−".equals(((TextView) candidate).getText().toString())) {
                applyTitle((TextView) candidate, value);
                return;
            }
        }
    }

    /**
     * Inflates the shared button layout by name in a themed context, so the button takes that
     * style. Inflating with attachToRoot false leaves adding the button to the caller. The button
     * gets a minimum height of 42 dp and 13 sp text.
     */
    private static Button button(Context context, LinearLayout root, String title, View.OnClickListener listener) {
        int layout = context.getResources().getIdentifier("repair_platform_button", "layout", context.getPackageName());
        Context style = new ContextThemeWrapper(context, 0x7f100278);
        Button button = (Button) LayoutInflater.from(style).inflate(layout, root, false);
        button.setVisibility(View.VISIBLE);
        button.setText(title);
        button.setOnClickListener(listener);
        button.setMinHeight(dp(context, 42));
        button.setTextSize(13);
        return button;
    }

    /**
     * Plain label with the given sp size, color and optional bold face, plus small dp padding.
     */
    private static TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        if (bold)
            text.setTypeface(null, android.graphics.Typeface.BOLD);
        text.setPadding(dp(context, 3), dp(context, 1), dp(context, 3), dp(context, 1));
        return text;
    }

    /**
     * Rounded 12 dp box with a 1 dp border, used for badges and fare boxes.
     */
    private static GradientDrawable box(Context context, int fill, int stroke) {
        GradientDrawable output = new GradientDrawable();
        output.setColor(fill);
        output.setCornerRadius(dp(context, 12));
        output.setStroke(dp(context, 1), stroke);
        return output;
    }

    /**
     * Adds one fare box with width 0 and weight 1, so two calls split the row evenly. Side 0 gets
     * a 4 dp right margin and side 1 a 4 dp left margin, giving an 8 dp gap. An empty value shows
     * a pending placeholder; a value with the rouble sign is drawn at 17 sp, anything else at 12.
     */
    private static void fare(Context context, LinearLayout row, String source, String value, int accent, int fill, int side) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(context, 6), dp(context, 3), dp(context, 6), dp(context, 3));
        box.setBackground(box(context, fill, accent));
        box.addView(text(context, source, 11, accent, true));
        box.addView(text(context, value.isEmpty() ? "Уточняется" : value, value.contains("₽") ? 17 : 12, 0xffF5F7FA, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(side == 0 ? 0 : dp(context, 4), 0, side == 0 ? dp(context, 4) : 0, 0);
        row.addView(box, params);
    }

    /**
     * Builds the order block from compact text lines, a payment badge, an actual-price box and a
     * two-fare comparison row. It then applies the card styling and labels in that order. Nothing
     * is added when NoDestinationWindow blocks the order.
     */
    private static void orderBody(Context context, LinearLayout root, JSONObject current, String quote, boolean compact) {
        if (NoDestinationWindow.blocked(current)) return;
        String[] lines = OrderSelectionState.compact(current, quote, compact).split("\n");
        LinearLayout info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(0, dp(context, 1), 0, dp(context, 2));
        for (int index = 0; index < lines.length; index++) {
            // Price and payment lines are dropped from the text because they are drawn separately.
            // The badge follows the first line only when that line is kept, so a skipped first
            // line means no badge.
            if (lines[index].startsWith("Оплата:") || lines[index].startsWith("Яндекс:")
                    || lines[index].startsWith("Цена:")) continue;
            info.addView(text(context, lines[index], index == 0 ? 14 : 12, 0xffEEF2F7, index == 0));
            if (index == 0) {
                String payment = OrderSelectionState.payment(current, quote);
                if (!payment.isEmpty()) {
                    // Four colors are used: cash, corporate, still unknown, and any other payment
                    // method.
                    int paymentColor = payment.equals("Наличные") ? 0xffFFD970
                            : payment.startsWith("Корпоратив") ? 0xff9EC5FF
                            : payment.equals("Уточняется") ? 0xffBCC8D8 : 0xff91DFB1;
                    TextView badge = text(context, "Оплата: " + payment, 13, paymentColor, true);
                    badge.setPadding(dp(context, 6), dp(context, 3), dp(context, 6), dp(context, 3));
                    badge.setBackground(box(context, 0xff222C3A, paymentColor));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, dp(context, 2), 0, dp(context, 3));
            info.addView(badge, params);
                }
            }
        }
        String status = current.optString("status");
        boolean show = OrderFactsRepair.showActual(current);
        // The framed actual-price box appears only when OrderFactsRepair.showActual allows it.
        if (show) {
            LinearLayout actual = new LinearLayout(context);
            actual.setOrientation(LinearLayout.VERTICAL);
            actual.setPadding(dp(context, 6), dp(context, 3), dp(context, 6), dp(context, 3));
            actual.setBackground(box(context, 0xff3A321C, 0xffFFD45E));
            actual.addView(text(context, "Цена заказа Яндекса", 11, 0xffFFD45E, true));
            actual.addView(text(context, OrderSelectionState.actualPrice(current, quote), 18, 0xffFFE7A0, true));
            info.addView(actual, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        root.addView(info, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The comparison row places the first two entries of comparison(quote) left and right.
        if (OrderSelectionState.showComparison(current, quote)) {
            root.addView(text(context, "Наш расчёт", 10, 0xffBCC8D8, false));
            String[] fares = OrderSelectionState.comparison(quote);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.TOP);
            fare(context, row, "Яндекс", fares[0], 0xffFFD45E, 0xff302B20, 0);
            fare(context, row, "Fasten", fares[1], 0xffC6A9FF, 0xff2A2437, 1);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, dp(context, 2), 0, dp(context, 5));
            root.addView(row, params);
        }
        OrderCardStyle.apply(root);
        VezetCardLabel.apply(root, current);
        FastenSourceLabel.bind(root, quote, current);
    }

    /**
     * Rebuilds the overlay below its header. A root that is empty or holds an ImageView is left
     * alone. Otherwise, menu buttons with three known labels are kept, every other child after the
     * header is removed and the frame is restyled. Then the switch button, order body or finish
     * button, feedback and the kept buttons are added in that order, before the window helpers
     * run. Errors are logged and stop the rebuild where they occur.
     */
    public static void bindOverlay(Context context, LinearLayout root) {
        DispatchParkGuard.clearIfClosed(context);
        if (context == null || root == null) return;
        try {
            if (icon(root) || root.getChildCount() == 0)
                return;
            prepare(context);
            Map<String, View> keep = new LinkedHashMap<String, View>();
            // Index 0 is the header and is never removed. The map is keyed by label, so a repeated
            // label keeps the last such button in the first one's position.
            for (int index = 1; index < root.getChildCount(); index++) {
                View child = root.getChildAt(index);
                if (child instanceof Button) {
                    String label = ((Button) child).getText().toString();
                    if (Arrays.asList("Войти в программу", "Свернуть", "Выход").contains(label))
                        keep.put(label, child);
                }
            }
            List<View> items = new ArrayList<View>(keep.values());
            menus.put(root, items);
            while (root.getChildCount() > 1)
                root.removeViewAt(1);
            GradientDrawable design = new GradientDrawable();
            design.setColor(0xff171E29);
            design.setCornerRadius(dp(context, 18));
            design.setStroke(dp(context, 1), 0xff3A4556);
            root.setBackground(design);
            root.setMinimumHeight(0);
            root.setPadding(dp(context, 6), dp(context, 2), dp(context, 6), dp(context, 4));
            View header = root.getChildAt(0);
            header.setMinimumHeight(0);
            ViewGroup.LayoutParams headerLayout = header.getLayoutParams();
            if (headerLayout != null) {
                headerLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                header.setLayoutParams(headerLayout);
            }
            if (header instanceof LinearLayout)
                ((LinearLayout) header).setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            PrideVisual.compactHeader(root);

            // resolveSelection reports whether the next order is the one shown. That flag picks
            // which order active is, and it is passed on as the compact flag.
            boolean collapsed = state.resolveSelection(System.currentTimeMillis());
            JSONObject active = state.get(collapsed, System.currentTimeMillis());

            // Collapse the overlay when there is no order and no menu control left to show.
            if (active == null && items.isEmpty()) {
                // The collapse runs in a later main-thread step. It checks again that this root is
                // still the overlay root without an icon and that no order has arrived, so an
                // update in between keeps the window. It then clears the collapsed flag and timer,
                // collapses both card holders and renders.
                handler.post(new Runnable() { public void run() {
                    try {
                        if (root != Class.forName("app.orders.OrderOverlay")
                                .getField("overlayRoot").get(null) || icon(root))
                            return;
                        prepare(context);
                        long now = System.currentTimeMillis();
                        if (state.get(false, now) != null || state.get(true, now) != null)
                            return;
                        Class<?> screen = Class.forName("app.orders.OrderOverlay");
                        screen.getField("collapsed").setBoolean(null, false);
                        screen.getField("collapseUntil").setLong(null, 0);
                        for (String holder : new String[]{"primaryCard", "secondaryCard"}) {
                            Object progress = screen.getField(holder).get(null);
                            progress.getClass().getMethod("collapse").invoke(progress);
                        }
                        screen.getMethod("render").invoke(null);
                    } catch (Exception ex) { Log.w("PrideOrderPicker", "collapse empty", ex); }
                }});
            }

            // The header shows the app title only when no order is shown.
            title(root.getChildAt(0), active == null ? "Приложение" : "");

            LinearLayout actions = new LinearLayout(context);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            state.get(false, System.currentTimeMillis());
            // With a current and a next order, one button switches the card to the other one.
            if (active != null && state.get(!collapsed, System.currentTimeMillis()) != null)
                actions.addView(button(context, actions, collapsed ? "Текущий заказ" : "Следующий заказ", collapsed
                        ? new CurrentOrderClick(context) : view -> select(context, true)), new LinearLayout.LayoutParams(0, -2, 1f));
            if (actions.getChildCount() > 0) root.addView(actions);

            // A finishable order shows only the finish button, instead of the order body and surge
            // section.
            if (active != null && !OrderSelectionState.finishable(active, collapsed)) {
                orderBody(context, root, active, state.quote(active), collapsed);
                DestinationSurgeRepair.attach(context, root, parsing.OrderParser.parse(active));
            }

            if (OrderSelectionState.finishable(active, collapsed)) {
                final String id = active.optString("order_id");
                // The click re-reads the current order. It finishes only if the state is not on
                // the next order, the order is still finishable and its id is the one this button
                // was built for, so a stale button does nothing.
                root.addView(button(context, root, "Завершить заказ", new View.OnClickListener() { public void onClick(View view) {
                    JSONObject current = state.get(false, System.currentTimeMillis());
                    if (!state.following() && OrderSelectionState.finishable(current, false) && id.equals(current.optString("order_id")))
                        OneTapFinishRepair.finish(context, id);
                }}));
            }
            if (active != null && !feedback.isEmpty()) {
                TextView status = new TextView(context);
                status.setText(feedback);
                status.setTextColor(0xffCBD3DD);
                status.setTextSize(12);
                root.addView(status);
            }
            // Kept menu buttons go back at the bottom. Each is first detached from any parent,
            // since a view can have only one.
            for (View item : items) {
                if (item.getParent() instanceof ViewGroup)
                    ((ViewGroup) item.getParent()).removeView(item);
                root.addView(item);
            }
            NoDestinationWindow.apply(root, active);
            AutoOrderWindow.apply(root);
            OrderWindowDrag.bind(root, active);
        } catch (Exception ex) {
            Log.w("PrideOrderPicker", "render failed", ex);
        }
    }

    /**
     * Switches the shown card by hand and records a manual choice for the window deadline. It
     * marks the overlay collapsed until now plus WindowDurationRepair.milliseconds; for example, a
     * 30000 ms duration gives now + 30000. It then redraws and refreshes the chosen card.
     */
    static void select(Context context, boolean next) {
        prepare(context);
        state.select(next);
        WindowDeadlineRepair.manual();
        feedback = "";
        try {
            Class<?> screen = Class.forName("app.orders.OrderOverlay");
            screen.getField("collapsed").setBoolean(null, true);
            screen.getField("collapseUntil").setLong(
                    null,
                    System.currentTimeMillis() + WindowDurationRepair.milliseconds()
            );
        } catch (Exception ignored) {}
        changed();
        refresh(context, next);
    }

    /**
     * Sends a GET request to the relay base URL from RelayKt.applySmsRelayUrl plus the path, with
     * the token as bearer. It allows 5 s to connect and 25 s per read. Any status but 200 throws,
     * as does a body over 65536 bytes or one that is not a JSON object; the connection is
     * disconnected on every path.
     */
    static JSONObject request(Context context, String owner, String path) throws Exception {
        Class<?> endpointClass = Class.forName("app.relay.RelayKt");
        Method base = endpointClass.getMethod("applySmsRelayUrl", Context.class);
        URL url = new URL((String) base.invoke(null, context) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestProperty("Authorization", "Bearer " + owner);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(25000);
            int code = connection.getResponseCode();
            if (code != 200)
                throw new java.io.IOException("HTTP " + code);
            java.io.InputStream input = connection.getInputStream();
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            while (true) {
                // Example: 32 full reads of 2048 bytes reach exactly 65536, which is still
                // allowed; one more byte on a 33rd read exceeds the cap.
                int read = input.read(buffer);
                if (read == -1) break;
                // Reject an abnormally large response before it can grow without bounds.
                if (output.size() + read > 65536)
                    throw new java.io.IOException("Response too large");
                output.write(buffer, 0, read);
            }
            input.close();
            return new JSONObject(new String(output.toByteArray(), "UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Synchronized so the refreshing check and set happen together across threads. For a next card
     * that came from the screen, no request is sent. Instead, ScreenRouteRepair's private static
     * key is cleared by reflection, the next slot is marked for refresh and a recalculation
     * message is shown. Otherwise nothing starts while a refresh is outstanding or when there is
     * no token.
     */
    public static synchronized void refresh(final Context context, final boolean next) {
        prepare(context);
        JSONObject visibleNext = state.get(true, System.currentTimeMillis());
        if (next && visibleNext != null && visibleNext.optBoolean("screen_card")) {
            try {
                Class<?> route = Class.forName("local.orderpopup/ScreenRouteRepair".replace('/', '.'));
                java.lang.reflect.Field key = route.getDeclaredField("key");
                key.setAccessible(true);
                key.set(null, "");
                state.refreshNext();
                feedback = "Пересчитываем карточку…";
                changed();
            } catch (Exception ex) {
                feedback = "Не удалось обновить карточку";
                changed();
            }
            return;
        }
        if (refreshing || token(context).isEmpty())
            return;
        refreshing = true;
        final String owner = token(context);
        // The revision and the current order id are captured now, so the request and its result
        // refer to the state at this moment.
        final long revision = ++refreshRevision;
        final JSONObject selectedCurrent =
                state.get(false, System.currentTimeMillis());
        final String parent = selectedCurrent == null
                ? "" : selectedCurrent.optString("order_id");
        feedback = "";
        if (next) state.refreshNext();
        changed();
        new Thread(new RefreshRequest(context, owner, next, parent, revision),
                "pride-selected-order-refresh").start();
    }

    private static void paymentRefresh(final Context context) {
        OrderFactsRepair.schedule(context);

    }

    /**
     * Refreshes the current order only if the token and order id are unchanged and its payment
     * still reads as the pending placeholder; otherwise it does nothing.
     */
    private static final class PaymentRefresh implements Runnable {
        private final String owner;
        private final Context context;
        private final String id;

        PaymentRefresh(String owner, Context context, String id) {
            this.owner = owner;
            this.context = context;
            this.id = id;
        }

        public void run() {
            JSONObject current = OrderPickerRepair.state.get(false, System.currentTimeMillis());
            if (owner.equals(OrderPickerRepair.token(context))
                    && current != null
                    && id.equals(current.optString("order_id"))
                    && "Уточняется".equals(OrderSelectionState.payment(current,
                    OrderPickerRepair.state.quote(current))))
                OrderPickerRepair.refresh(context, false);
        }
    }

    /**
     * Click listener that selects the current-order card.
     */
    private static final class CurrentOrderClick implements View.OnClickListener {
        private final Context context;

        CurrentOrderClick(Context context) {
            this.context = context;
        }

        public void onClick(View ignored) {
            OrderPickerRepair.select(context, false);
        }
    }

    /**
     * Background step of refresh: picks the endpoint, fetches it and posts whatever came back to
     * the main handler.
     */
    private static final class RefreshRequest implements Runnable {
        private final Context context;
        private final String owner;
        private final boolean following;
        private final String parent;
        private final long revision;

        RefreshRequest(Context context, String owner, boolean following, String parent, long revision) {
            this.context = context;
            this.owner = owner;
            this.following = following;
            this.parent = parent;
            this.revision = revision;
        }

        public void run() {
            JSONObject payload = null;
            String failure = "Не удалось обновить заказ";
            try {
                // Following with a parent id asks for the next order after it, with the id
                // URL-encoded, so a b becomes a+b. Following without a parent asks for the live
                // offer, and otherwise the current order is fetched.
                String path = following && !parent.isEmpty() ? "/api/orders/next?current_order_id=" + URLEncoder.encode(parent, "UTF-8") : following ? "/api/orders/live" : "/api/orders/current";
                payload = OrderPickerRepair.request(context, owner, path);
                // The failure text is cleared only after a successful request, so a null payload
                // always comes with the message.
                failure = "";
            } catch (Exception ignored) {}
            // The result is posted even on failure, together with the revision, owner and parent
            // captured at the start.
            OrderPickerRepair.handler.post(new OrderRefreshResult(revision, owner, context, payload,
                    following, parent, failure));
        }
    }
}
