/*
 * Runs one window action as a Kotlin no-argument function, so it can be passed wherever a
 * Function0 is expected, and invoke picks the action by kind. Creating the window adds a view
 * through the window manager, stores the manager, root view and layout params in OrderOverlay's
 * static fields, and only then calls render. Moves and redraws elsewhere reach the window through
 * those shared fields.
 */
package app.orders;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A window action: 0 creates the floating window when it is absent (its place kept in
 * overlay_position), 2 opens the app, 3 collapses the window to its icon.
 */
public final class OverlayTask implements Function0<Unit> {
    public final Context context;
    public final int kind;

    public OverlayTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        // Any kind other than 0 and 2 falls to the default branch, so 3 and any unknown kind both
        // collapse the window.
        switch (kind) {
            case 0:
                create(context);
                break;
            case 2:
                // getLaunchIntentForPackage can return null. Then nothing opens, but the window is
                // still expanded and redrawn. NEW_TASK lets the start work from a context that is
                // not an activity.
                Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (open != null) context.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                OrderOverlay.collapsed = false;
                OrderOverlay.render();
                break;
            default:
                OrderOverlay.collapse(context);
        }
        return Unit.INSTANCE;
    }

    /** Attaches a new window over other apps, unless one is attached already. */
    static void create(Context source) {
        // A root that exists and is attached means the window is already up, so a repeat call adds
        // no second window. A root that was detached is replaced.
        if (OrderOverlay.overlayRoot != null && OrderOverlay.overlayRoot.isAttachedToWindow()) return;
        // The window and the context stored in OrderOverlay come from the application context, not
        // from source itself.
        Context app = source.getApplicationContext();
        WindowManager manager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        LinearLayout root = new LinearLayout(AppContextProvider.themedContext(app));
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable pill = new GradientDrawable();
        // The 22 dp radius is turned into pixels, for example 66 px at density 3.
        pill.setCornerRadius(22 * app.getResources().getDisplayMetrics().density);
        root.setBackground(pill);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, x and y are pixel offsets from the screen's top-left corner.
        // They come from the saved place, or 0 and 200 when none is saved.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = app.getSharedPreferences("overlay_position", Context.MODE_PRIVATE).getInt("x", 0);
        params.y = app.getSharedPreferences("overlay_position", Context.MODE_PRIVATE).getInt("y", 200);
        // addView runs before any OrderOverlay field is set, so if it throws, the fields keep
        // their previous values.
        manager.addView(root, params);
        OrderOverlay.appContext = app;
        OrderOverlay.windowManager = manager;
        OrderOverlay.overlayRoot = root;
        OrderOverlay.overlayParams = params;
        OrderOverlay.lastRenderKey = "";
        OrderOverlay.render();
    }
}
