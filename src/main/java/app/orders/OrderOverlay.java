/*
 * Keeps shared static state for a floating order window with two cards and redraws it on the main
 * thread. The primary card follows pendingOrder and the secondary card follows activeOrder.
 * updatePending and updateActive route each incoming OrderState to one of the cards and merge its
 * summary with the previous one through buildSummary, then call render and scheduleRefresh. render
 * picks the card to show from activeRevealed and skips work when its state key matches the
 * previous one. Otherwise it rebuilds the views inside overlayRoot and pushes overlayParams to
 * windowManager, so those fields must be non-null before anything is drawn.
 */
package app.orders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import listeners.CloseClickListener;
import local.orderpopup.DispatchParkGuard;
import local.orderpopup.SurgeIcon;
import local.orderpopup.IconTouchRepair;
import local.orderpopup.IncomingWindowStyleRepair;
import local.orderpopup.OrderFinishRepair;
import local.orderpopup.OrderPickerRepair;
import local.orderpopup.PrideApplication;
import local.orderpopup.PrideVisual;
import local.orderpopup.R;
import local.orderpopup.WindowDeadlineRepair;
import local.orderpopup.WindowDurationRepair;
import app.registry.OrderRegistry;
import tasks.RefreshTask;

import app.cards.OrderCards;

public final class OrderOverlay {
    /**
     * When this is null, render draws nothing but still calls the three binding helpers at its
     * end, passing null.
     */
    public static Context appContext;
    public static WindowManager windowManager;
    /**
     * render returns early when this or overlayParams is null, and tryShowPending refuses to post
     * anything while it is null.
     */
    public static LinearLayout overlayRoot;
    public static WindowManager.LayoutParams overlayParams;
    /**
     * Bound to the main looper: runOnMain posts through it from other threads, and scheduleRefresh
     * posts refreshTask on it with a delay.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Tracks the card for pendingOrder; updatePending keys it by order id, or by number when the
     * id is blank.
     */
    public static final CardState primaryCard = new CardState();
    /**
     * Tracks the card for activeOrder; updateActive fills it, and updatePending clears it when the
     * same order id arrives at a non-incoming stage.
     */
    public static final CardState secondaryCard = new CardState();
    /**
     * When true, render shows the full-width button menu instead of an order card, and
     * scheduleRefresh counts collapseUntil as a deadline.
     */
    public static boolean collapsed = false;
    public static long collapseUntil = 0L;
    /**
     * Chooses which card render displays: true means secondaryCard with activeOrder, false means
     * primaryCard with pendingOrder.
     */
    public static boolean activeRevealed = false;
    /**
     * Read by tryShowOverlay and tryShowPending at call time and handed to the posted task.
     */
    public static long lastEventTime = 0L;

    public static OrderState pendingOrder = null;

    /**
     * Holds the state key built by the last render that drew; a matching key makes render return
     * before touching any view.
     */
    public static String lastRenderKey = "";
    public static OrderState activeOrder = null;
    /**
     * Set to the current time on every accepted updateActive call.
     */
    public static long lastActiveTime = 0L;
    /**
     * Set by updateActive unless the order's source is "fleet-next".
     */
    public static long orderStartTime = 0L;
    /**
     * Stamped each time updatePending accepts an order in the incoming stage.
     */
    public static long incomingSince = 0L;

    /**
     * At most one instance is queued at a time, because scheduleRefresh removes it before
     * reposting.
     */
    public static final RefreshTask refreshTask = new RefreshTask(2);

    /**
     * Runs the action inline when called on the main looper, so the caller sees its effects
     * immediately; otherwise the action is wrapped and posted, and it runs later.
     */
    public static void runOnMain(@NonNull Function0 action) {
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) action.invoke();
        else mainHandler.post(new ActionRunnable(action, 0));
    }

    /**
     * Routes a non-active order update into the primary card. An incoming order that arrives while
     * the primary card is in driving, waiting or transporting goes to updateActive instead. Each
     * accepted call ends with a redraw and a new refresh deadline.
     */
    public static void updatePending(@NonNull OrderState incoming) {
        OrderPickerRepair.remember(appContext, incoming);
        WindowDeadlineRepair.card(incoming);
        // A suppressed update changes none of the overlay state and does not redraw.
        if (WindowDurationRepair.suppress(incoming)) {
            return;
        }
        String stage = incoming.stage;
        String orderId = incoming.orderId;
        if (Intrinsics.areEqual(stage, "incoming")) {
            // The primary card counts as running only in these three stages; any other stage,
            // including a null one, lets the incoming order replace the primary card.
            boolean primaryRunning = SetsKt.setOf(new String[]{"driving", "waiting", "transporting"}).contains(primaryCard.stage);
            if (primaryRunning) {
                // A repeat of the incoming order that is already pending is dropped here, so it
                // never becomes the active order as well.
                if (!StringsKt.isBlank(orderId)) {
                    OrderState stillPending = pendingOrder;
                    if (Intrinsics.areEqual(orderId, stillPending != null ? stillPending.orderId : null)) {
                        return;
                    }
                }
                // Входящий заказ во время текущего маршрута уходит в активную карточку.
                updateActive(incoming);
                return;
            }
        }
        // Orders without an id are keyed by number, for example a blank id and number 42 give key
        // "42".
        String key = StringsKt.isBlank(orderId) ? String.valueOf(incoming.number) : orderId;
        // Computed before CardState.update, so it compares against the card's previous key and
        // stage.
        boolean sameStage = Intrinsics.areEqual(primaryCard.key, key) && Intrinsics.areEqual(primaryCard.stage, stage);
        String destination = StringsKt.trim((CharSequence) incoming.destination).toString();
        // The destination counts only when it is non-empty after trimming and is not one of the
        // placeholder phrases in any letter case. For example, "  Уточняется " lowercases to
        // "уточняется" and yields false.
        boolean hasDestinationNow = destination.length() > 0 && !SetsKt.setOf(
                new String[]{"не указан", "не указано", "уточняется"}).contains(destination.toLowerCase(Locale.ROOT));
        // When the card rejects the update, pendingOrder, activeOrder and the flags stay as they
        // were and nothing is redrawn.
        if (!CardState.update(primaryCard, key, stage, hasDestinationNow)) return;
        OrderState previousPending = pendingOrder;
        // Summaries are merged only for a repeated incoming order with the same key and stage and
        // an existing pending order; otherwise the new state replaces the old one whole.
        pendingOrder = sameStage && Intrinsics.areEqual(stage, "incoming") && previousPending != null ? OrderState.copy(incoming, buildSummary(previousPending.summary, incoming.summary), null, 509) : incoming;
        OrderState currentActive = activeOrder;

        // Тот же заказ на другой стадии снимает активную карточку.
        if (!Intrinsics.areEqual(stage, "incoming")) {
            // A null or blank active id never matches, so active orders without ids are not
            // cleared by this branch.
            String activeOrderId = (currentActive != null && currentActive.orderId != null && !StringsKt.isBlank(currentActive.orderId)) ? currentActive.orderId : null;
            if (activeOrderId != null && Intrinsics.areEqual(activeOrderId, orderId)) {
                activeOrder = null;
                secondaryCard.clear();
                activeRevealed = false;
            }
        }
        // Новый ключ или стадия сбрасывает раскрытие активной карточки и меню.
        if (!sameStage) {
            activeRevealed = false;
            collapsed = false;
        }

        // During transport the primary card collapses, and the active card takes over the display
        // if it has a visible order.
        if (Intrinsics.areEqual(stage, "transporting")) {
            primaryCard.collapse();
            if (activeOrder != null && secondaryCard.isVisible()) {
                activeRevealed = true;
            }
        }
        if (Intrinsics.areEqual(stage, "incoming")) incomingSince = System.currentTimeMillis();
        render();
        scheduleRefresh();
    }

    /**
     * Accepts an order for the secondary card, merging its summary when it continues the current
     * active order. It also decides whether that card should take over the display before
     * redrawing.
     */
    public static void updateActive(@NonNull OrderState active) {
        OrderPickerRepair.remember(appContext, active);
        WindowDeadlineRepair.card(active);
        if (WindowDurationRepair.suppress(active)) {
            return;
        }
        if (!Intrinsics.areEqual(active.source, "fleet-next")) orderStartTime = System.currentTimeMillis();
        OrderState previousActive = activeOrder;
        // Counts as a continuation when both share a non-blank id, or when both ids are blank and
        // the numbers match. For example, blank ids with numbers 7 and 7 continue, while ids "a"
        // and blank do not.
        boolean isContinuation = previousActive != null && (!StringsKt.isBlank(active.orderId) && Intrinsics.areEqual(previousActive.orderId, active.orderId) || previousActive.number == active.number && StringsKt.isBlank(previousActive.orderId) && StringsKt.isBlank(active.orderId));
        String cardKey = StringsKt.isBlank(active.orderId) ? String.valueOf(active.number) : active.orderId;
        // Both of these are read before CardState.update changes the card, so they describe the
        // state before this call.
        boolean changed = !Intrinsics.areEqual(secondaryCard.key, cardKey) || !Intrinsics.areEqual(secondaryCard.stage, active.stage);
        boolean wasVisible = secondaryCard.isVisible();
        String destinationForView = StringsKt.trim((CharSequence) active.destination).toString();
        boolean hasDestinationNow = !StringsKt.isBlank(destinationForView) && !SetsKt.setOf(
                new String[]{"не указан", "не указано", "уточняется"}).contains(destinationForView.toLowerCase(Locale.ROOT));
        if (!CardState.update(secondaryCard, cardKey, active.stage, hasDestinationNow)) return;
        // The continuation check uses previousActive, so a merged summary keeps the estimate and
        // trip lines from the last active state.
        activeOrder = isContinuation && previousActive != null ? OrderState.copy(active, buildSummary(previousActive.summary, active.summary), null, 509) : active;
        lastActiveTime = System.currentTimeMillis();
        // Новая или ранее скрытая активная карточка раскрывается, если её состояние развёрнуто.
        if (changed || !wasVisible) {
            // The active card is revealed and the menu closed only if the card is expanded after
            // the update and is new, has a new stage, or was hidden before.
            if (secondaryCard.expanded) {
                activeRevealed = true;
                collapsed = false;
            }
        }
        render();
        scheduleRefresh();
    }

    /**
     * Replaces any queued refresh with one timed to the earliest positive deadline among the two
     * cards and, while the menu is open, collapseUntil.
     */
    public static void scheduleRefresh() {
        mainHandler.removeCallbacks(refreshTask);
        // Следующая перерисовка — по ближайшему из сроков карточек и меню.
        Iterable waits = Arrays.asList(new Long[]{primaryCard.deadline, secondaryCard.deadline, collapsed ? collapseUntil : 0L});
        ArrayList activeWaits = new ArrayList();
        // Zero or negative values mean no deadline and are ignored; when none remain, no refresh
        // is queued.
        for (Object element : waits) {
            long v = ((Number) element).longValue();
            if (v > 0) {
                activeWaits.add(element);
            }
        }
        Long next = activeWaits.isEmpty() ? null : (Long) Collections.min(activeWaits);
        if (next != null) {
            long delay = next - System.currentTimeMillis();
            // A deadline already in the past gives a delay of 1 ms. For example, a deadline of
            // now+5000 and a zero one give a delay of 5000 ms.
            mainHandler.postDelayed(refreshTask, delay < 1 ? 1L : delay);
        }
    }

    /**
     * Starts from the current summary lines and carries over the "Наш расчёт:" and "Поездка:"
     * lines from the previous summary when the current one lacks them. It then drops placeholder
     * price, distance and time lines that those carried lines make redundant, and joins the result
     * with newlines.
     */
    public static String buildSummary(String previous, String current) {
        List<String> s = StringsKt.lines(current);
        ArrayList<String> numberedPrevious = new ArrayList<>();
        Iterator lines = s.iterator();
        while (lines.hasNext()) {
            numberedPrevious.add((String) lines.next());
        }
        // Строки расчёта и поездки берутся из прошлой сводки, если в новой их нет.
        boolean hasEstimate = false;
        for (String line : numberedPrevious) {
            // The prefix check is case-sensitive, so an estimate line written in another case is
            // not detected.
            if (StringsKt.startsWith(line, "Наш расчёт:", false)) {
                hasEstimate = true;
                break;
            }
        }
        // Only the first matching line of the previous summary is carried over, and it goes to the
        // end of the list.
        if (!hasEstimate) {
            s = StringsKt.lines(previous);
            Object obj;
            Iterator it = s.iterator();
            while (true) {
                if (it.hasNext()) {
                    Object next = it.next();
                    if (StringsKt.startsWith((String) next, "Наш расчёт:", false)) {
                        obj = next;
                        break;
                    }
                } else {
                    obj = null;
                    break;
                }
            }
            String save = (String) obj;
            if (save != null) {
                numberedPrevious.add(save);
            }
        }
        s = StringsKt.lines(previous);
        Object obj2;
        Iterator it2 = s.iterator();
        while (true) {
            if (it2.hasNext()) {
                Object next2 = it2.next();
                if (StringsKt.startsWith((String) next2, "Поездка:", false)) {
                    obj2 = next2;
                    break;
                }
            } else {
                obj2 = null;
                break;
            }
        }
        // This is taken from the previous summary whether or not it gets added; a non-null value
        // is enough to drop the placeholder distance and time lines below.
        String tripDuration = (String) obj2;
        if (tripDuration != null) {
            boolean currentHasDuration = false;
            Iterator it3 = numberedPrevious.iterator();
            while (true) {
                if (it3.hasNext()) {
                    if (StringsKt.startsWith((String) it3.next(), "Поездка:", false)) {
                        currentHasDuration = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (!currentHasDuration) numberedPrevious.add(tripDuration);
        }

        ArrayList<String> result = new ArrayList<>();
        // Example: previous "Наш расчёт: 500\nПоездка: 12 мин" and current "Цена:
        // уточняется\nРасстояние: уточняется". The list grows to four lines, then the price and
        // distance placeholders are dropped, which returns "Наш расчёт: 500\nПоездка: 12 мин".
        for (String currentLine : numberedPrevious) {
            // «Цена: уточняется» не нужна, когда есть собственный расчёт.
            if (StringsKt.startsWith(currentLine, "Цена: уточняется", false)) {
                boolean hasRealPrice = false;
                for (String str : numberedPrevious) {
                    if (StringsKt.startsWith(str, "Наш расчёт:", false)) {
                        hasRealPrice = true;
                        break;
                    }
                }
                if (hasRealPrice) continue;
            }
            if (tripDuration != null && (StringsKt.startsWith(currentLine, "Расстояние: уточняется", false) || StringsKt.startsWith(currentLine, "Время в пути: уточняется", false))) {
                continue;
            }
            result.add(currentLine);
        }
        return String.join("\n", result);
    }

    /**
     * Rebuilds the whole window from the static state. It draws either a small icon pill, an
     * expanded order card with header and scrollable rows, or the collapsed button menu, then
     * resizes, recolors and fades the root.
     */
    public static void render() {
        WindowDeadlineRepair.beforeRender();
        Context context = appContext;
        if (context != null) {
            PrideApplication application = AppContextProvider.application;
            Context visualContext = AppContextProvider.themedContext(context);

            LinearLayout root = overlayRoot;
            if (root == null) return;
            WindowManager.LayoutParams params = overlayParams;
            if (params == null) {
                return;
            }
            DisplayMetrics dm = visualContext.getResources().getDisplayMetrics();
            float density = dm.density;

            boolean isActiveEssential = activeRevealed;
            CardState displayCard = isActiveEssential ? secondaryCard : primaryCard;

            OrderState displayOrderState = isActiveEssential ? activeOrder : pendingOrder;

            // The menu always uses the wide layout; otherwise the displayed card's expanded flag
            // decides between the card and the icon pill.
            boolean showFullCard = collapsed || displayCard.expanded;

            if (!collapsed) {
                // A hidden card that still has an order is only logged; drawing continues.
                if (displayOrderState != null && !displayCard.isVisible()) {
                    EventLog.logger.record(visualContext, "window_no_destination", "\u041a\u0430\u0440\u0442\u043e\u0447\u043a\u0430 \u0441\u043a\u0440\u044b\u0442\u0430 \u043d\u0430 \u044d\u0442\u0430\u043f\u0435 " + displayCard.stage);
                }
            }

            // Без изменения состояния окно не перерисовывается.
            String fullRenderStateKey = new StringBuilder().append(collapsed).append("|").append(isActiveEssential).append("|")
                    .append(primaryCard.isVisible()).append("|").append(secondaryCard.isVisible()).append("|").append(displayCard.key).append("|")
                    .append(displayCard.stage).append("|").append(showFullCard).append("|").append(displayOrderState != null ? displayOrderState.summary : null).toString();
            // The key covers the menu flag, the revealed card, both visibility flags, the
            // displayed key, stage, layout mode and summary, so any other change does not redraw.
            if (Intrinsics.areEqual(lastRenderKey, fullRenderStateKey)) return;
            lastRenderKey = fullRenderStateKey;

            // Kept so a width change can trigger the fade-in at the end.
            int previousWidth = params.width;
            // Example at density 2 on a 1080 px wide screen: expanded card min(544, 1048) = 544
            // px, menu 448 px, icon pill 124 px.
            params.width = showFullCard ? Math.min((int) ((collapsed ? 224 : 272) * density), dm.widthPixels - (int) (16 * density)) : (int) (62 * density);

            root.setPadding((int) (10 * density), (int) ((showFullCard && !collapsed ? 2 : 8) * density), (int) (10 * density), (int) (8 * density));
            // Clamps the position so the window stays on screen after a width change, with 100 dp
            // reserved at the bottom.
            params.x = Math.min(params.x, Math.max(0, dm.widthPixels - params.width));
            params.y = Math.min(params.y, Math.max(0, dm.heightPixels - ((int) (100 * density))));
            android.content.res.Configuration currentConfig = visualContext.getResources().getConfiguration();
            // Uses the standard night-mode mask; anything other than night-yes counts as light,
            // and the small pill turns black on light themes.
            boolean isLightTheme = (currentConfig.uiMode & 48) != 32;
            int effectiveBackgroundColor = (!showFullCard && isLightTheme) ? Color.BLACK : visualContext.getColor(R.color.window_background);
            android.graphics.drawable.Drawable currentBackground = root.getBackground();
            GradientDrawable pillDrawable = null;
            if (currentBackground instanceof GradientDrawable) {
                pillDrawable = (GradientDrawable) currentBackground;
            }
            // Only a GradientDrawable background is recolored; any other background is left
            // unchanged.
            if (pillDrawable != null) {
                pillDrawable.setColor(effectiveBackgroundColor);
                pillDrawable.setStroke((int) (2 * density), visualContext.getColor(R.color.window_accent));
            }

            // Every redraw discards and recreates all child views, so listeners from the previous
            // render are replaced.
            root.removeAllViews();
            View dragTargetView;
            if (showFullCard) {
                TextView headerView = new TextView(visualContext);
                dragTargetView = headerView;
                String resourceIdentifier = "Приложение";
                // The menu keeps the plain "Приложение" title; a revealed active card in the
                // incoming stage is titled as the next order instead of the incoming one.
                if (!collapsed) {
                    String currentStage = displayCard.stage;
                    boolean hasNextOrderPending = isActiveEssential;
                    if (hasNextOrderPending && currentStage.equals("incoming")) {
                        resourceIdentifier = "СЛЕДУЮЩИЙ ЗАКАЗ";
                    } else if (currentStage.equals("driving")) {
                        resourceIdentifier = "ЗАКАЗ ПРИНЯТ";
                    } else if (currentStage.equals("waiting")) {
                        resourceIdentifier = "НА МЕСТЕ";
                    } else if (currentStage.equals("transporting")) {
                        resourceIdentifier = "ТЕКУЩИЙ ЗАКАЗ";
                    } else if (currentStage.equals("incoming")) {
                        resourceIdentifier = "ВХОДЯЩИЙ ЗАКАЗ";
                    }
                }
                headerView.setText(resourceIdentifier);
                headerView.setTextSize(collapsed ? 16 : 14);
                headerView.setTypeface(null, 1);

                headerView.setIncludeFontPadding(false);
                headerView.setTextColor(visualContext.getColor(R.color.window_accent));
                // Centered in the menu and vertically centered beside the minimize button.
                headerView.setGravity(collapsed ? 17 : 16);
                headerView.setMinHeight((int) (42 * density));
                headerView.setContentDescription("Переместить карточку заказа");
            } else {
                ImageView iconView = new ImageView(visualContext);
                dragTargetView = iconView;
                iconView.setImageResource(R.drawable.window_icon);
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iconView.setContentDescription("меню");
                iconView.setLayoutParams(new LinearLayout.LayoutParams((int) (42 * density), (int) (42 * density)));
            }
            LinearLayout headerView2 = null;
            // Only the expanded card gets a horizontal header row, where the title takes the
            // remaining width next to the minimize button.
            if (showFullCard && !collapsed) {
                LinearLayout headerContainer = new LinearLayout(visualContext);
                headerContainer.setOrientation(0);
                headerContainer.setGravity(16);
                headerContainer.addView(dragTargetView, new LinearLayout.LayoutParams(0, -2, 1.0f));
                root.addView(headerContainer, new LinearLayout.LayoutParams(-1, -2));
                headerView2 = headerContainer;
            }
            if (headerView2 == null) root.addView(dragTargetView);

            // The Ref holders give the touch callback mutable per-gesture state, and it moves the
            // window through the shared params and root.
            OverlayTouchCallback touchCallback = new OverlayTouchCallback(new Ref.FloatRef(), new Ref.FloatRef(), new Ref.IntRef(), params, new Ref.IntRef(), new Ref.BooleanRef(), density, dm, visualContext, root);
            dragTargetView.setOnTouchListener(touchCallback);
            IconTouchRepair.bind(root, touchCallback);

            if (headerView2 != null) {
                TextView minimizeButton = new TextView(visualContext);
                minimizeButton.setText("−");
                minimizeButton.setTextSize(26.0f);
                minimizeButton.setGravity(17);
                minimizeButton.setTextColor(visualContext.getColor(R.color.window_accent));
                minimizeButton.setContentDescription("Свернуть");
                minimizeButton.setClickable(true);
                minimizeButton.setFocusable(true);
                TypedValue outValue = new TypedValue();
                // Resolves a theme attribute for the button background; when it does not resolve
                // to a resource, the button keeps no background.
                visualContext.getTheme().resolveAttribute(16843868, outValue, true);
                int rippleResourceId = outValue.resourceId;
                if (rippleResourceId != 0) {
                    minimizeButton.setBackgroundResource(rippleResourceId);
                }
                minimizeButton.setOnClickListener(new CloseClickListener(3, visualContext));
                headerView2.addView(minimizeButton, new LinearLayout.LayoutParams((int) (48 * density), (int) (48 * density)));
            }

            // Menu order: enter app, current order (unless transporting), next order (when an
            // active order is visible), collapse, exit.
            if (collapsed) {
                addActionButton(root, visualContext, density, "Войти в программу", new OverlayTask(visualContext, 2));
                if (primaryCard.isVisible() && !Intrinsics.areEqual(primaryCard.stage, "transporting")) {
                    addActionButton(root, visualContext, density, "Текущий заказ", new ViewClickListener(6));
                }
                if (activeOrder != null && secondaryCard.isVisible()) {
                    addActionButton(root, visualContext, density, "Следующий заказ", new ViewClickListener(7));
                }
                addActionButton(root, visualContext, density, "Свернуть", new OverlayTask(visualContext, 3));
                addActionButton(root, visualContext, density, "Выход", new ViewClickListener(8));
            } else if (showFullCard) {
                boolean hasSecondaryVisibleOrder = false;
                if (displayOrderState != null) {
                    // Uses the same placeholder rule as the update methods, applied to the
                    // displayed order's destination.
                    String nextOrderPending = displayOrderState.destination;
                    if (nextOrderPending != null) {
                        String trimmed = StringsKt.trim((CharSequence) nextOrderPending).toString();
                        hasSecondaryVisibleOrder = !StringsKt.isBlank(trimmed) && !SetsKt.setOf(
                                new String[]{"не указан", "не указано", "уточняется"}).contains(trimmed.toLowerCase(Locale.ROOT));
                    }
                }
                String currentStage2 = displayCard.stage;
                String summary;
                if (displayOrderState != null) {
                    OrderFinishRepair.attach(visualContext, root, displayOrderState);
                    summary = displayOrderState.summary;
                } else {
                    summary = null;
                }

                // A missing order still builds rows, using an empty summary.
                LinearLayout contentView = OrderCards.build(visualContext, CollectionsKt.toList(OrderRegistry.buildRows(currentStage2, summary == null ? "" : summary, hasSecondaryVisibleOrder)));
                ScrollView contentScrollView = new ScrollView(visualContext);
                contentScrollView.addView(contentView);
                root.addView(contentScrollView, new LinearLayout.LayoutParams(-1, -2));
                IncomingWindowStyleRepair.decorate(root);
                IncomingWindowStyleRepair.fitWindow(root, params);
                // Measured at most the window width minus 20 dp of side padding, with height
                // unspecified, then capped at 75% of screen height. On a 2000 px screen the cap is
                // 1500 px, and taller content scrolls.
                contentScrollView.measure(View.MeasureSpec.makeMeasureSpec(params.width - ((int) (20 * density)), Integer.MIN_VALUE), View.MeasureSpec.makeMeasureSpec(0, 0));
                contentScrollView.getLayoutParams().height = Math.min(contentScrollView.getMeasuredHeight(), (int) (dm.heightPixels * 0.75));
            }
            PrideVisual.compactHeader(root);
            Throwable exception = null;
            // A failing layout update is logged with the exception class name, and the alpha
            // settings below still apply.
            try {
                WindowManager wm = windowManager;
                if (wm != null) {
                    wm.updateViewLayout(root, params);
                }
            } catch (Throwable th) {
                exception = th;
            }
            if (exception != null) {
                EventLog.logger.record(visualContext, "overlay_update_failed", "Android не обновил окно: " + exception.getClass().getSimpleName());
            }
            // Прозрачность из настроек; при смене ширины окно плавно проявляется.
            float alphaValue = (100 - getTransparency(visualContext)) / 100f;
            // A width change starts at half the target alpha and fades up over 180 ms. For
            // example, transparency 30 gives 0.35 rising to 0.7; otherwise the alpha is set
            // directly.
            root.animate().cancel();
            if (previousWidth != params.width) {
                root.setAlpha(alphaValue * 0.5f);
                root.animate().alpha(alphaValue).setDuration(180L).start();
            } else {
                root.setAlpha(alphaValue);
            }
        }
        // Reached after a full redraw or when appContext is null; the early returns skip it.
        Context currentContext = appContext;
        LinearLayout currentRoot = overlayRoot;
        SurgeIcon.bind(currentContext, currentRoot);
        OrderPickerRepair.bindOverlay(currentContext, currentRoot);
        DispatchParkGuard.decorate(currentContext, currentRoot);
    }

    /**
     * Adds a full-width button 36 dp tall to the menu, with 2 dp insets and single-line text; the
     * click is wrapped so the action runs on tap.
     */
    public static final void addActionButton(@NonNull LinearLayout menu, @NonNull Context context, float density, @NonNull String label, @NonNull Function0 action) {
        MaterialButton button = new MaterialButton(new ContextThemeWrapper(context, R.style.WindowButton), null);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(12.0f);
        button.setTextColor(-15986406);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setInsetTop((int) (2 * density));
        button.setInsetBottom((int) (2 * density));
        button.setSingleLine(true);
        button.setHorizontallyScrolling(false);
        button.setPadding((int) (10 * density), 0, (int) (10 * density), 0);
        button.setOnClickListener(new ActionButtonListener(action, 1));
        menu.addView(button, new LinearLayout.LayoutParams(-1, (int) (36 * density)));
    }

    /**
     * Logs a manual collapse, clears the menu flag, collapses both cards and redraws.
     */
    public static final void collapse(@NonNull Context context) {
        WindowDeadlineRepair.close();
        EventLog.logger.record(context, "window_manual_collapse", "Окно свёрнуто действием пользователя");
        collapsed = false;
        primaryCard.collapse();
        secondaryCard.collapse();
        render();
    }

    /**
     * Posts the show task only when the update is not suppressed, a session is active, both
     * preference toggles (default true) are on, and overlay permission is granted. It returns
     * whether the task was posted.
     */
    public static boolean tryShowOverlay(@NonNull Context context, @NonNull OrderState orderState) {
        if (WindowDurationRepair.suppress(orderState)) {
            return false;
        }
        if (!OrderSession.isActive()
                || !context.getSharedPreferences("driver_preferences", 0).getBoolean("popup", true)
                || !context.getSharedPreferences("orders", 0).getBoolean("enabled", true)
                || !Settings.canDrawOverlays(context)) {
            return false;
        }
        // Captured now, so the task receives the event time as it was when this call was made.
        long eventId = lastEventTime;
        runOnMain(new ShowOverlayTask(eventId, context, orderState));
        return true;
    }

    /**
     * Caps the stored percentage at 80, so render's alpha never drops below 0.2 from this setting;
     * with nothing stored it returns 0, which means fully opaque.
     */
    public static int getTransparency(@NonNull Context context) {
        return Math.min(context.getSharedPreferences("overlay_appearance", 0).getInt("transparency", 0), 80);
    }

    /**
     * Requires an active session and an existing overlay root; it returns true once the task is
     * posted or run, not once it has shown anything.
     */
    public static boolean tryShowPending(@NonNull OrderState orderState) {
        if (!OrderSession.isActive() || overlayRoot == null) {
            return false;
        }
        long eventId = lastEventTime;
        runOnMain(new ShowPendingTask(eventId, orderState));
        return true;
    }
}
