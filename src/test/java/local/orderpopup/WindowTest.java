/*
 * Checks the floating order window that OrderOverlay shows for a parsed order. The first test taps
 * the header to open the menu, drags the icon and checks that the new y is saved, then leaves
 * through "Выход". Leaving stops the polling service, and the window is still gone 11 seconds
 * later. The second test sets a 5-second collapse and brackets it at 4 and 6 seconds. It then
 * removes the window behind the app's back while the polling service runs and expects a new,
 * attached window within 11 seconds. Both tests act on OrderOverlay's static fields, and both
 * write a device token and allow overlays first.
 */
package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import app.orders.OrderOverlay;
import parsing.OrderParser;

/**
 * The floating window: an order opens it, a tap opens its menu, its entries act, a drag moves it and keeps the place;
 * the card collapses after the set seconds, and the window comes back while the polling service runs.
 */
@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    /**
     * Searches depth-first and returns the first TextView whose text matches exactly, or null.
     * TimetablesTest uses it too.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are both the current uptime, and the meta state is 0. The event
        // comes from a pool, so it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void orderOpensTheWindowWithItsMenuAndItMovesWhereDragged() throws Exception {
        Context app = AppDriver.app();
        app.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).edit().putString("device_token", "token-1").commit();
        AppDriver.parkMember();
        ShadowSettings.setCanDrawOverlays(true);
        JSONObject order = new JSONObject().put("active", true).put("order_id", "w-1").put("status", "incoming").put("category", "econom")
                .put("address_from", "Садовая улица, 1").put("address_to", "Ленина улица, 5").put("price", 420);
        OrderPickerRepair.live(app, order);
        assertTrue(OrderOverlay.tryShowOverlay(app, OrderParser.parse(order)));
        AppDriver.await(() -> OrderOverlay.overlayRoot != null && find(OrderOverlay.overlayRoot, "Входящий · Эконом") != null);

        View header = OrderOverlay.overlayRoot.getChildAt(0);
        while (header instanceof ViewGroup && ((ViewGroup) header).getChildCount() > 0) header = ((ViewGroup) header).getChildAt(0);
        // The press and the release are at the same point, unlike the drag below, which moves 200
        // by 300.
        touch(header, MotionEvent.ACTION_DOWN, 50, 50);
        touch(header, MotionEvent.ACTION_UP, 50, 50);
        AppDriver.await(() -> find(OrderOverlay.overlayRoot, "Свернуть") != null);
        assertTrue(OrderOverlay.collapsed);
        find(OrderOverlay.overlayRoot, "Свернуть").performClick();
        // After "Свернуть", neither the window's collapsed flag nor the card's expanded flag is
        // set.
        AppDriver.await(() -> !OrderOverlay.collapsed && !OrderOverlay.primaryCard.expanded);

        // The starting position is kept so the drag can be shown to have changed at least one
        // coordinate.
        int startX = OrderOverlay.overlayParams.x, startY = OrderOverlay.overlayParams.y;
        View icon = OrderOverlay.overlayRoot.getChildAt(0);
        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        touch(icon, MotionEvent.ACTION_MOVE, 210, 310);
        touch(icon, MotionEvent.ACTION_UP, 210, 310);
        assertTrue(OrderOverlay.overlayParams.x != startX || OrderOverlay.overlayParams.y != startY);
        // The saved y must equal the window's current y. The default of -1 makes a missing save
        // fail.
        assertEquals(OrderOverlay.overlayParams.y, app.getSharedPreferences("overlay_position", 0).getInt("y", -1));

        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        touch(icon, MotionEvent.ACTION_UP, 10, 10);
        AppDriver.await(() -> find(OrderOverlay.overlayRoot, "Выход") != null);
        // The polling service is started before leaving, so there is a running service for the
        // exit to stop.
        ServiceController<RelayPollingService> feed = Robolectric.buildService(RelayPollingService.class).create().startCommand(0, 1);
        find(OrderOverlay.overlayRoot, "Выход").performClick();
        // It leaves as the power button does: the order feed is stopped (Android then destroys it), and the window stays closed.
        assertTrue(shadowOf((android.app.Application) app).getNextStoppedService().getComponent().getClassName().endsWith("RelayPollingService"));
        // Robolectric only records the stop, so the test destroys the service itself.
        feed.destroy();
        // Eleven seconds is the same wait after which the second test finds the window restored.
        // Here the window must stay closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(OrderOverlay.overlayRoot);
    }

    @Test
    public void theCardCollapsesAfterTheSetSecondsAndTheWindowComesBackAfterRemoval() throws Exception {
        Context app = AppDriver.app();
        app.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE).edit().putString("device_token", "token-1").commit();
        AppDriver.parkMember();
        app.getSharedPreferences("order_window", Context.MODE_PRIVATE).edit().putInt("seconds", 5).commit();
        ShadowSettings.setCanDrawOverlays(true);
        JSONObject order = new JSONObject().put("active", true).put("order_id", "w-2").put("status", "incoming").put("category", "econom")
                .put("address_from", "Мира улица, 3").put("address_to", "Школьная улица, 7").put("price", 420);
        OrderPickerRepair.live(app, order);
        assertTrue(OrderOverlay.tryShowOverlay(app, OrderParser.parse(order)));
        AppDriver.await(() -> OrderOverlay.overlayRoot != null && OrderOverlay.primaryCard.expanded);
        // Four seconds is before the 5-second limit and six seconds is past it, so the two checks
        // bracket the moment the card collapses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(OrderOverlay.primaryCard.expanded);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(OrderOverlay.primaryCard.expanded);

        // The window is only brought back while the polling service is running, so the service is
        // started before removal.
        ServiceController<RelayPollingService> service = Robolectric.buildService(RelayPollingService.class).create().startCommand(0, 1);
        View removed = OrderOverlay.overlayRoot;
        // The view is removed directly through the window manager, as if something other than the
        // app had closed it.
        OrderOverlay.windowManager.removeViewImmediate(removed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The restored window is a new root view and is attached again, not the one that was
        // removed.
        assertTrue(OrderOverlay.overlayRoot != removed && OrderOverlay.overlayRoot.isAttachedToWindow());
        service.destroy();
    }
}
