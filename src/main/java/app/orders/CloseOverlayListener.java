package app.orders;

import android.view.View;

/** The test window's close button. */
public final class CloseOverlayListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        OverlayManager.reset();
    }
}
