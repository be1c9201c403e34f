/*
 * Handles one touch sequence on the floating window across separate down, move and up calls. Their
 * shared state lives in Ref holders passed in by the caller: the down point, the window's start
 * place and whether the touch became a drag. A move becomes a drag once the finger passes the
 * touch slop, and moves the window by changing params in place. Up either saves the place or, for
 * a tap, toggles the collapsed state and redraws.
 */
package app.orders;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

import kotlin.jvm.internal.Ref;
import local.orderpopup.OrderWindowDrag;
import local.orderpopup.WindowDeadlineRepair;
import local.orderpopup.WindowDurationRepair;

/**
 * Touch on the window's header or icon: a drag moves the window and keeps its place in
 * overlay_position, a tap opens the menu, or closes it when it is open.
 */
public final class OverlayTouchCallback implements View.OnTouchListener {
    final Ref.FloatRef downX;
    final Ref.FloatRef downY;
    final Ref.IntRef startX;
    final WindowManager.LayoutParams params;
    final Ref.IntRef startY;
    final Ref.BooleanRef moved;
    final float density;
    final DisplayMetrics metrics;
    final Context context;
    final LinearLayout root;

    public OverlayTouchCallback(Ref.FloatRef downX, Ref.FloatRef downY, Ref.IntRef startX, WindowManager.LayoutParams params,
                                Ref.IntRef startY, Ref.BooleanRef moved, float density, DisplayMetrics metrics,
                                Context context, LinearLayout root) {
        this.downX = downX;
        this.downY = downY;
        this.startX = startX;
        this.params = params;
        this.startY = startY;
        this.moved = moved;
        this.density = density;
        this.metrics = metrics;
        this.context = context;
        this.root = root;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are measured on the screen, so they stay steady while the window
                // moves under the finger.
                downX.element = event.getRawX();
                downY.element = event.getRawY();
                startX.element = params.x;
                startY.element = params.y;
                moved.element = false;
                // Returning true on down claims the gesture, so the later move and up events come
                // to this listener.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX.element, dy = event.getRawY() - downY.element;
                // Before a drag starts, movement within the slop still counts as a tap. Once moved
                // is set, every later move drags, even back inside the slop. For example, with a
                // 24 px slop, dx 15 and dy 20 give 25 px, which starts a drag.
                if (!moved.element && Math.hypot(dx, dy) <= ViewConfiguration.get(context).getScaledTouchSlop()) return true;
                moved.element = true;
                // The bound passed to clamp is the screen size less the window size, for example
                // 1080 − 300 = 780 px across.
                params.x = OrderWindowDrag.clamp(startX.element + Math.round(dx), metrics.widthPixels - root.getWidth());
                params.y = OrderWindowDrag.clamp(startY.element + Math.round(dy), metrics.heightPixels - root.getHeight());
                // The window is updated only while a manager is stored and the root is attached.
                // Otherwise only params change.
                if (OrderOverlay.windowManager != null && root.isAttachedToWindow()) OrderOverlay.windowManager.updateViewLayout(root, params);
                return true;
            case MotionEvent.ACTION_UP:
                if (moved.element) {
                    // OverlayTask.create reads these same keys when it next builds the window.
                    context.getSharedPreferences("overlay_position", Context.MODE_PRIVATE).edit()
                            .putInt("x", params.x).putInt("y", params.y).apply();
                } else {
                    OrderOverlay.collapsed = !OrderOverlay.collapsed;
                    // The driver opened the window by hand: its display time starts afresh.
                    if (OrderOverlay.collapsed) WindowDeadlineRepair.manual();
                    // collapseUntil holds a wall-clock deadline while collapsed and 0 when open.
                    // With a 30000 ms duration, a tap at time t sets t + 30000.
                    OrderOverlay.collapseUntil = OrderOverlay.collapsed ? System.currentTimeMillis() + WindowDurationRepair.milliseconds() : 0;
                    OrderOverlay.render();
                    OrderOverlay.scheduleRefresh();
                }
                return true;
            default:
                // Cancel and other actions are not consumed, so a cancelled drag leaves the moved
                // place unsaved.
                return false;
        }
    }
}
