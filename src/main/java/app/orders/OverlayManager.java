package app.orders;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

/** The settings screen's 15-second test window, while it is shown. */
public final class OverlayManager {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static WindowManager windowManager;
    public static View overlayView;
    public static final Runnable dismissRunnable = OverlayManager::reset;

    private OverlayManager() {
    }

    /** Removes the test window, if one is shown, and its pending dismissal. */
    public static void reset() {
        handler.removeCallbacks(dismissRunnable);
        if (windowManager != null && overlayView != null) {
            try {
                windowManager.removeViewImmediate(overlayView);
            } catch (IllegalArgumentException alreadyGone) {
            }
        }
        windowManager = null;
        overlayView = null;
    }
}
