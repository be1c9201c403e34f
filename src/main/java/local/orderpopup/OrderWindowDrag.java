/*
 * Makes an overlay card draggable by moving its WindowManager window with the finger and saving
 * where it stops. bind and bindPreview attach one shared listener per root, held in a weak map and
 * reused on rebinding, to the root and to its non-clickable descendants, so dragging works from
 * text while buttons keep clicking. onTouch records the start on down, ignores motion within touch
 * slop, clamps the new position to the screen minus insets, and on release after a real move
 * writes x and y to the preferences file chosen when the listener was created.
 */
package local.orderpopup;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class OrderWindowDrag implements View.OnTouchListener {
    /**
     * Weak keys let a discarded card and its listener be collected; the listener's own weak
     * reference to the card keeps the value from holding its key alive.
     */
    private static final WeakHashMap<LinearLayout, OrderWindowDrag> listeners = new WeakHashMap<>();

    private final WeakReference<LinearLayout> target;
    /**
     * Name of the SharedPreferences file, fixed per root by the first bind call because an
     * existing listener is reused.
     */
    private final String prefs;
    private float downX;
    private float downY;
    private int startX;
    private int startY;
    /**
     * Set once a drag passes touch slop; only then is the position saved on release.
     */
    private boolean moved;

    private OrderWindowDrag(LinearLayout target, String prefs) {
        this.target = new WeakReference<>(target);
        this.prefs = prefs;
    }

    public static void bind(LinearLayout root, JSONObject order) {
        // The order is used only for this null check; start index 1 leaves the first child without
        // the listener.
        if (root == null || order == null) return;
        bind(root, "overlay_position", 1);
    }

    public static void bindPreview(LinearLayout root) {
        bind(root, "overlay_drag_preview", 0);
    }

    // Children before index start are left without the drag listener
    private static void bind(LinearLayout root, String prefsName, int start) {
        // Reusing the stored listener keeps its gesture fields intact across rebinding, and the
        // prefs name from the first call wins.
        OrderWindowDrag listener = listeners.get(root);
        if (listener == null) {
            listener = new OrderWindowDrag(root, prefsName);
            listeners.put(root, listener);
        }
        root.setOnTouchListener(listener);
        for (int index = start; index < root.getChildCount(); index++) attach(root.getChildAt(index), listener);
    }

    // Clickable views keep their own touch handling
    private static void attach(View view, OrderWindowDrag listener) {
        // Skipping a clickable group also skips all of its descendants.
        if (view instanceof Button || view instanceof EditText || view.isClickable() || view.hasOnClickListeners()) return;
        view.setOnTouchListener(listener);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) attach(group.getChildAt(index), listener);
        }
    }

    /**
     * Keeps value in 0..max, treating a negative max as 0; e.g. clamp(900, 700) is 700, clamp(-5,
     * 700) is 0, clamp(50, -20) is 0.
     */
    public static int clamp(int value, int max) {
        return Math.max(0, Math.min(Math.max(0, max), value));
    }

    @Override
    public boolean onTouch(View pressed, MotionEvent event) {
        LinearLayout root = target.get();
        // When the root is not in a WindowManager window, as in the inline preview, false leaves
        // touches to normal handling.
        if (root == null || !(root.getLayoutParams() instanceof WindowManager.LayoutParams)) return false;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                moved = false;
                // Stops parents such as scroll containers from intercepting, so the rest of the
                // gesture reaches this listener.
                if (pressed.getParent() != null) pressed.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                int slop = ViewConfiguration.get(root.getContext()).getScaledTouchSlop();
                // Within slop the event is still consumed; e.g. with slop 24 px, a 10 by 10 move
                // of about 14 px leaves the window in place.
                if (!moved && Math.hypot(dx, dy) <= slop) return true;
                moved = true;
                Rect visibleArea = new Rect();
                root.getWindowVisibleDisplayFrame(visibleArea);
                int screenWidth = root.getResources().getDisplayMetrics().widthPixels;
                int screenHeight = root.getResources().getDisplayMetrics().heightPixels;
                int topInset = Math.max(0, visibleArea.top);
                int bottomInset = 0;
                WindowInsets insets = root.getRootWindowInsets();
                if (insets != null) {
                    topInset = Math.max(topInset, insets.getSystemWindowInsetTop());
                    bottomInset = insets.getSystemWindowInsetBottom();
                }
                // Raw screen offsets from the down point are added to the window's start; e.g.
                // start x 30 and dx 40.6 give 71, then clamped to screen width minus card width.
                params.x = clamp(startX + Math.round(dx), screenWidth - root.getWidth());
                // The vertical limit subtracts the larger of the visible frame top and the system
                // top inset, plus the bottom inset.
                params.y = clamp(startY + Math.round(dy), screenHeight - topInset - bottomInset - root.getHeight());
                try {
                    WindowManager windowManager = (WindowManager) root.getContext().getSystemService(Context.WINDOW_SERVICE);
                    windowManager.updateViewLayout(root, params);
                    return true;
                } catch (IllegalArgumentException discarded) {
                    return false;
                }
            case MotionEvent.ACTION_UP:
                // A tap that never passed slop writes nothing; the saved x and y keys are what the
                // preview activity reads back.
                if (moved) {
                    root.getContext().getSharedPreferences(prefs, Context.MODE_PRIVATE)
                            .edit()
                            .putInt("x", params.x)
                            .putInt("y", params.y)
                            .apply();
                    Log.i("PrideWindowDrag", "Position saved x=" + params.x + " y=" + params.y);
                }
                if (pressed.getParent() != null) pressed.getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped without saving its position.
                moved = false;
                if (pressed.getParent() != null) pressed.getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
    }
}
