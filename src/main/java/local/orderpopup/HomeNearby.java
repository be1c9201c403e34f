/*
 * Adds a nearest-airport card to the MainActivity home screen and rearranges and restyles the
 * screen's own order and settings views. Each activity gets one State, created by airport and
 * reused on later calls. RefreshTask calls load right away and then every three minutes. load runs
 * homeSnapshot on the State's single worker thread and posts the result back through the
 * main-thread handler, which fills in the card's text. sync hides the card while an order is
 * active and reapplies organize and placeOrders. pause stops the refresh cycle until the next
 * attach, and destroy ends it for good.
 */
package local.orderpopup;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HomeNearby {
    /**
     * Holds one State per activity; destroy removes the entry explicitly.
     */
    private static final Map<Activity, State> states = new WeakHashMap<>();

    /**
     * closed is set only by destroy. busy is true while a fetch is in flight, so a second load
     * does nothing. resumed runs from attach to pause. fetched records the time of the last board
     * that parsed.
     */
    static final class State {
        boolean closed, busy, resumed;
        long fetched;
        Activity activity;
        LinearLayout card;
        TextView airport, summary;
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable refresh;

        private State() {}
    }
    /**
     * Flies a plane from the upper left down toward a dotted runway line in a 6-second loop,
     * redrawing about every 33 ms.
     */
    private static final class LandingPlane extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final long start = SystemClock.uptimeMillis();
        LandingPlane(Activity activity) { super(activity); setContentDescription("Самолёт заходит на посадку"); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth(), height = getHeight();
            p.setColor(0xFF51638B); p.setStrokeWidth(2f);
            canvas.drawLine(width * .10f, height * .88f, width * .95f, height * .88f, p);
            p.setColor(0xFF25DFBD);
            for (int i = 0; i < 5; i++) canvas.drawCircle(width * (.15f + i * .16f), height * .88f, 1.8f, p);
            // t is the position within the 6000 ms cycle. For example, 4500 ms elapsed gives t =
            // .75, so x = width × (.10 + .5625) ≈ .66 of the width.
            float t = ((SystemClock.uptimeMillis() - start) % 6000) / 6000f;
            // With system animations off, the plane is frozen at 70% of its path.
            if (!ValueAnimator.areAnimatorsEnabled()) t = .7f;
            float x = width * (.10f + .75f * t), y = height * (.12f + .56f * t);
            // The path spans x from -16 to 19, which is 35 units; scaling by width/95 makes the
            // plane 35/95 ≈ 37% of the view's width.
            canvas.save(); canvas.translate(x, y); canvas.rotate(13f); canvas.scale(width / 95f, width / 95f);
            Path body = new Path();
            body.moveTo(-16, -2); body.lineTo(-6, -4); body.lineTo(-9, -12); body.lineTo(-5, -12); body.lineTo(3, -4);
            body.lineTo(16, -2); body.lineTo(19, 1); body.lineTo(3, 4); body.lineTo(-5, 12); body.lineTo(-9, 12);
            body.lineTo(-6, 4); body.lineTo(-16, 3); body.close(); p.setColor(0xFFEBC16E); canvas.drawPath(body, p);
            canvas.restore();
            // The next frame is queued only while the view is attached, shown and its window
            // visible; otherwise the loop stops until the window becomes visible again.
            if (isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE) postInvalidateDelayed(33);
        }
        @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (visibility == VISIBLE) invalidate(); }
    }

    /**
     * True when either object is an active order, meaning active is true and order_id is not
     * blank; null objects count as inactive.
     */
    static boolean shouldHide(JSONObject pass, JSONObject passage) {
        return active(pass) || active(passage);
    }
    private static boolean active(JSONObject item) {
        return item != null && item.optBoolean("active") && !item.optString("order_id").trim().isEmpty();
    }
    /**
     * Converts dp to pixels, rounding to nearest. For example, 14 dp at density 2.75 gives 38.5 +
     * .5, which truncates to 39.
     */
    private static int dp(Activity activity, float value) { return (int) (value * activity.getResources().getDisplayMetrics().density + .5f); }

    /**
     * Looks up a view id by its resource name at run time; an id of 0 means no such name, so null
     * is returned.
     */
    private static View find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id == 0 ? null : activity.findViewById(id);
    }
    /**
     * Depth-first search that returns the first LinearLayout sitting directly inside a ScrollView;
     * other LinearLayouts are searched through but never returned.
     */
    private static LinearLayout body(View view) {
        if (view instanceof ScrollView) {
            ScrollView scroll = (ScrollView) view;
            if (scroll.getChildCount() > 0 && scroll.getChildAt(0) instanceof LinearLayout) return (LinearLayout) scroll.getChildAt(0);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                LinearLayout found = body(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
    /**
     * Acts only on activities whose simple class name is MainActivity. The card is added first so
     * that placeOrders can then move the order sections below it.
     */
    public static void attach(Activity activity) {
        if (!activity.getClass().getSimpleName().equals("MainActivity")) return;
        airport(activity);
        organize(activity);
        placeOrders(activity);
    }

    /**
     * The home screen's airport card, made once per screen: the nearest airport and its coming
     * hour, fetched on each resume and every 3 minutes while shown (RefreshTask); a tap opens the
     * board.
     */
    private static void airport(final Activity activity) {
        // Only the first call for an activity builds the card; later calls reuse the stored State.
        State state = states.get(activity);
        if (state == null) {
            LinearLayout body = body(activity.findViewById(android.R.id.content));
            // Without a scrolling body no State is stored, so the next attach tries again.
            if (body == null) return;
            state = new State();
            state.activity = activity;
            state.card = new LinearLayout(activity);
            state.card.setOrientation(LinearLayout.VERTICAL);
            state.card.setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 10));
            state.airport = new TextView(activity);
            state.airport.setText("Ближайший аэропорт");
            state.airport.setTextSize(16);
            state.airport.setTextColor(0xFFEBC16E);
            state.summary = new TextView(activity);
            state.summary.setTextColor(0xFFE5EAF0);
            state.card.addView(state.airport);
            // The plane is drawn at about 37% of the view's width, so the view stays small.
            state.card.addView(new LandingPlane(activity), new LinearLayout.LayoutParams(dp(activity, 120), dp(activity, 64)));
            state.card.addView(state.summary);
            state.card.setOnClickListener(view -> activity.startActivity(new android.content.Intent(activity, TimetablesActivity.class)));
            state.refresh = new RefreshTask(state);
            body.addView(state.card);
            states.put(activity, state);
        }
        // Only the first attach after a pause restarts the cycle. removeCallbacks comes first so
        // the refresh is never queued twice.
        if (!state.resumed) {
            state.resumed = true;
            state.handler.removeCallbacks(state.refresh);
            state.handler.post(state.refresh);
        }
    }

    /**
     * Moves the current-order card (the parent of currentOrder) and then the next-order section to
     * the end of the body, keeping their layout params. They end up in that order after the
     * airport card. Any view tagged pride_nearby is removed first. Only direct children of the
     * body are moved.
     */
    private static void placeOrders(Activity activity) {
        LinearLayout body = body(activity.findViewById(android.R.id.content));
        if (body == null) return;
        View old = body.findViewWithTag("pride_nearby");
        if (old != null && old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old);
        View current = find(activity, "currentOrder");
        View next = find(activity, "nextOrderSection");
        View currentCard = current != null && current.getParent() instanceof View ? (View) current.getParent() : null;
        View[] ordered = new View[] {currentCard, next};
        for (View target : ordered) {
            if (target != null && target.getParent() == body) {
                ViewGroup.LayoutParams params = target.getLayoutParams();
                body.removeView(target);
                body.addView(target, params);
            }
        }
    }

    /**
     * Repeated calls are harmless: every move checks the current placement first, and the styling
     * just sets the same values again.
     */
    public static void organize(Activity activity) {
        View connection = find(activity, "connectionStatus");
        if (connection instanceof TextView) {
            TextView status = (TextView) connection;
            status.setTextSize(16);
            status.setGravity(android.view.Gravity.CENTER);
            status.setMinHeight(0);
            status.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 14));
            ViewGroup.LayoutParams params = connection.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.topMargin = dp(activity, 10);
                margins.bottomMargin = 0;
                connection.setLayoutParams(params);
            }
        }
        View settingsView = find(activity, "driverSettingsSection");
        View changeCar = find(activity, "changeCar");
        View tariffs = find(activity, "selectTariffs");
        // Regrouping needs all of these: the settings section as a LinearLayout, both buttons, and
        // a LinearLayout as changeCar's row.
        if (settingsView instanceof LinearLayout && changeCar != null && tariffs != null && changeCar.getParent() instanceof LinearLayout) {
            LinearLayout settings = (LinearLayout) settingsView;
            LinearLayout row = (LinearLayout) changeCar.getParent();
            Button pass = receipt(settings);
            if (pass != null && pass.getParent() != row) {
                ((ViewGroup) pass.getParent()).removeView(pass);
                row.addView(pass, 0);
            }
            // tariffs moves only if it sits in the same row after changeCar. It goes to index 1,
            // just after the receipt button, or to 0 when there is none. For example, [changeCar,
            // tariffs] plus the receipt button becomes [pass, changeCar, tariffs] and then [pass,
            // tariffs, changeCar].
            if (tariffs.getParent() == row && row.indexOfChild(tariffs) > row.indexOfChild(changeCar)) {
                row.removeView(tariffs);
                row.addView(tariffs, pass == null ? 0 : 1);
            }
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                if (child instanceof Button) {
                    Button button = (Button) child;
                    button.setTextSize(12);
                    button.setMinHeight(0);
                    button.setMinimumHeight(0);
                    button.setPadding(dp(activity, 5), 0, dp(activity, 5), 0);
                    button.setMaxLines(2);
                    button.setGravity(android.view.Gravity.CENTER);
                    // A width of 0 with weight 1 makes the row's buttons share its width equally,
                    // each 46 dp high.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(activity, 46), 1f);
                    params.setMargins(dp(activity, 3), dp(activity, 5), dp(activity, 3), dp(activity, 5));
                    button.setLayoutParams(params);
                }
            }
            hideHint(settings);
        }
        // changeDriver is collapsed completely: gone, disabled and given zero height.
        View change = find(activity, "changeDriver");
        if (change != null) {
            change.setVisibility(View.GONE);
            change.setEnabled(false);
            change.setMinimumHeight(0);
            if (change instanceof TextView) ((TextView) change).setMinHeight(0);
            ViewGroup.LayoutParams params = change.getLayoutParams();
            if (params != null) {
                params.height = 0;
                change.setLayoutParams(params);
            }
        }
    }
    /**
     * Depth-first search for the first Button whose label exactly matches one of the three
     * order-reception labels.
     */
    private static Button receipt(View view) {
        if (view instanceof Button) {
            CharSequence label = ((Button) view).getText();
            String text = label.toString();
            if (text.equals("Не получать заказы") || text.equals("Получать заказы") || text.equals("Проверить приём заказов")) return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button nested = receipt(group.getChildAt(i));
                if (nested != null) return nested;
            }
        }
        return null;
    }
    /**
     * Hides plain TextViews (not buttons or checkboxes) that show the profile heading, or whose
     * text contains the tariffs label together with either of the two payment/park words; && binds
     * tighter than ||. Then recurses into children.
     */
    private static void hideHint(View view) {
        if (view instanceof TextView && !(view instanceof Button) && !(view instanceof CompoundButton)) {
            String text = ((TextView) view).getText().toString();
            if (text.equals("Ваш профиль") || text.contains("тарифы:") && (text.contains("безнал") || text.contains("режим парка"))) {
                view.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params != null) { params.height = 0; view.setLayoutParams(params); }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) hideHint(group.getChildAt(i));
        }
    }
    /**
     * Hides the card if current order data shows an active order, then reapplies organize and
     * placeOrders.
     */
    public static void sync(Activity activity) {
        State state = states.get(activity);
        if (state != null) state.card.setVisibility(shouldHide(OrderPickerRepair.currentJson(activity),
                OrderPickerRepair.state.get(true, System.currentTimeMillis())) ? View.GONE : View.VISIBLE);
        organize(activity);
        placeOrders(activity);
    }
    /**
     * Returns null without coarse-location permission (0 is PERMISSION_GRANTED). Among enabled
     * providers it keeps the newest fix by getTime that is under 600,000,000,000 ns (10 minutes)
     * old. An exception returns the best fix found so far.
     */
    static Location location(Activity activity) {
        if (activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != 0) return null;
        LocationManager manager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos() < 600_000_000_000L && (best == null || location.getTime() > best.getTime())) best = location;
            }
        } catch (Exception ignored) {}
        return best;
    }
    /**
     * The gates run in this order: closed, busy or paused returns at once. sync then runs so a
     * card hidden by an active order causes no fetch.
     */
    static void load(final State state) {
        if (state.closed || state.busy || !state.resumed) return;
        sync(state.activity);
        if (state.card.getVisibility() != View.VISIBLE) return;
        final Location location = location(state.activity);
        // With no location, busy stays false, so the next three-minute refresh tries again.
        if (location == null) { state.airport.setText("Ближайший аэропорт"); state.summary.setText("Откройте табло и включите геолокацию"); return; }
        // busy is set before submitting the fetch, so overlapping refreshes skip.
        state.busy = true;
        state.worker.execute(new Runnable() { public void run() {
            JSONObject snapshot = null;
            // Any failure leaves the snapshot null, which shows the board-unavailable text.
            try { snapshot = TimetablesActivity.homeSnapshot(state.activity, location); } catch (Exception ignored) {}
            final JSONObject value = snapshot;
            state.handler.post(new Runnable() { public void run() {
                state.busy = false;
                // busy is cleared even when the result is dropped after destroy or finish.
                if (state.closed || state.activity.isFinishing()) return;
                if (value == null) { state.airport.setText("Ближайший аэропорт"); state.summary.setText("Табло пока недоступно. Попробуйте позже."); }
                else {
                    try {
                        // The distance is rounded to whole kilometres, so 12.6 shows as 13 km.
                        state.airport.setText(value.getString("airport") + " · " + Math.round(value.getDouble("distance_km")) + " км");
                        state.summary.setText(value.optBoolean("unavailable") ? "Для этого аэропорта пока нет данных табло" : upcoming(value.getJSONObject("board")));
                        // fetched changes only when the board parsed.
                        state.fetched = System.currentTimeMillis();
                    } catch (Exception bad) { state.summary.setText("Не удалось прочитать табло"); }
                }
                // Runs sync again because an order may have become active while the fetch ran.
                sync(state.activity);
            } });
        } });
    }
    static String upcoming(JSONObject response) throws Exception {
        // The board's own offset is taken from its now field; the window is [now, now + 1 hour) on
        // the device clock.
        ZoneOffset zone = OffsetDateTime.parse(response.getString("now")).getOffset();
        OffsetDateTime now = OffsetDateTime.now(zone), limit = now.plusHours(1);
        JSONArray array = response.getJSONArray("threads");
        // Each flight's time with its line, so flights after midnight sort after those before it.
        List<Map.Entry<OffsetDateTime, String>> times = new ArrayList<>();
        // seen removes duplicate number-and-time keys; covered holds keys listed as codeshares of
        // other entries.
        Set<String> seen = new HashSet<>(), covered = new HashSet<>();
        // Flights that appear as codeshares of another entry are skipped in the second pass
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            JSONArray codeshares = item.optJSONArray("codeshares");
            JSONObject scheduled = item.optJSONObject("eventDt");
            if (codeshares == null || scheduled == null) continue;
            for (int j = 0; j < codeshares.length(); j++) {
                JSONObject code = codeshares.optJSONObject(j);
                // Keys strip non-alphanumerics from the number, so "SU 1234" and "SU1234" at the
                // same datetime match.
                if (code != null) covered.add(code.optString("number").replaceAll("[^A-Za-z0-9]", "") + "|" + scheduled.optString("datetime"));
            }
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i), scheduled = item.optJSONObject("eventDt"), status = item.optJSONObject("status");
            if (scheduled == null) continue;
            String key = item.optString("number").replaceAll("[^A-Za-z0-9]", "") + "|" + scheduled.optString("datetime");
            if (covered.contains(key) || !seen.add(key)) continue;
            // status may be an object with a status field or a plain string on the item.
            String state = status == null ? item.optString("status") : status.optString("status");
            if (state.equals("cancelled") || state.equals("canceled") || state.equals("diverted") || state.equals("arrived")) continue;
            // The actual time is preferred over the scheduled one; a time that fails to parse
            // skips the flight.
            String when = status == null ? "" : status.optString("actualDt");
            if (when.isEmpty()) when = scheduled.optString("datetime");
            OffsetDateTime departure;
            try { departure = OffsetDateTime.parse(when); } catch (Exception bad) { continue; }
            // A flight at exactly now is included; one at exactly the limit is excluded.
            if (departure.isBefore(now) || !departure.isBefore(limit)) continue;
            times.add(new AbstractMap.SimpleEntry<>(departure, departure.withOffsetSameInstant(zone).format(DateTimeFormatter.ofPattern("HH:mm")) + " · " + item.optString("number")));
        }
        times.sort(Map.Entry.comparingByKey());
        // Russian plural choice: counts ending in 1 (but not 11) take the singular, endings 2 to 4
        // (but not 12 to 14) take the few-form, and all others take the many-form. For example, 21
        // gives рейс, 22 gives рейса, and 12 gives рейсов.
        String result = times.isEmpty() ? "В ближайший час рейсов по расписанию нет"
            : "За ближайший час ожидаются " + times.size() + " " +
              (times.size() % 10 == 1 && times.size() % 100 != 11 ? "рейс" : (times.size() % 10 >= 2 && times.size() % 10 <= 4 && (times.size() % 100 < 12 || times.size() % 100 > 14)) ? "рейса" : "рейсов");
        // Appends the two earliest flights at most, each as time · number.
        for (int i = 0; i < Math.min(2, times.size()); i++) result += "\n" + times.get(i).getValue();
        return result;
    }
    /**
     * A fetch already running still posts its result, and that result is applied because closed
     * stays false.
     */
    public static void pause(Activity activity) { State state = states.get(activity); if (state != null) { state.resumed = false; state.handler.removeCallbacks(state.refresh); } }
    /**
     * closed makes any queued result return early. All handler messages are dropped and the worker
     * is interrupted.
     */
    public static void destroy(Activity activity) { State state = states.remove(activity); if (state != null) { state.closed = true; state.handler.removeCallbacksAndMessages(null); state.worker.shutdownNow(); } }

    /**
     * Reloads, then re-posts itself every 180,000 ms (3 minutes) while the State is open and
     * resumed. Once either condition fails the chain stops, and attach starts it again.
     */
    static class RefreshTask implements Runnable {
        private final HomeNearby.State state;

        RefreshTask(HomeNearby.State state) {
            this.state = state;
        }

        @Override
        public void run() {
            if (!state.closed && state.resumed) {
                HomeNearby.load(state);
                state.handler.postDelayed(this, 180_000);
            }
        }
    }
}
