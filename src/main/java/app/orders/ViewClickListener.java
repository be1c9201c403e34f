/*
 * Handles a window menu entry: kind 8 tears down the floating window and its shared OrderOverlay
 * state, then stops the polling service and closes the app's tasks. Other kinds expand the chosen
 * card and redraw.
 */
package app.orders;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import local.orderpopup.RelayPollingService;

/**
 * A menu entry of the window: 6 shows the current order, 7 the next one, 8 closes the window and
 * leaves the app as the home screen's power button does (ExitClickListener).
 */
public final class ViewClickListener implements Function0<Unit> {
    public final int kind;

    public ViewClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        if (kind == 8) {
            if (OrderOverlay.windowManager != null && OrderOverlay.overlayRoot != null) {
                try {
                    // removeViewImmediate throws IllegalArgumentException when the view is no
                    // longer attached; it is ignored so the reset below still runs.
                    OrderOverlay.windowManager.removeViewImmediate(OrderOverlay.overlayRoot);
                } catch (IllegalArgumentException ignored) {
                }
            }
            // Clearing the root makes ShowPendingTask drop later orders until a window is created
            // again.
            OrderOverlay.overlayRoot = null;
            OrderOverlay.pendingOrder = null;
            OrderOverlay.activeOrder = null;
            OrderOverlay.primaryCard.clear();
            OrderOverlay.secondaryCard.clear();
            OrderOverlay.collapsed = false;
            OrderOverlay.lastRenderKey = "";
            Context context = OrderOverlay.appContext;
            if (context != null) {
                context.stopService(new Intent(context, RelayPollingService.class));
                // Finishes every task of this app, closing its screens as well as the window.
                for (ActivityManager.AppTask task : context.getSystemService(ActivityManager.class).getAppTasks()) task.finishAndRemoveTask();
            }
            return Unit.INSTANCE;
        }
        OrderOverlay.collapsed = false;
        // Only kind 7 reveals the next order; every other kind reaching this point shows the
        // current one.
        OrderOverlay.activeRevealed = kind == 7;
        (kind == 7 ? OrderOverlay.secondaryCard : OrderOverlay.primaryCard).expanded = true;
        OrderOverlay.render();
        return Unit.INSTANCE;
    }
}
