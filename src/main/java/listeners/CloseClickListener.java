/*
 * Collapses the floating window to its icon when clicked, through the overlay using the stored
 * context.
 */
package listeners;

import android.content.Context;
import android.view.View;

import app.orders.OrderOverlay;

/** The window's "−" button: collapses the window to its icon. */
public final class CloseClickListener implements View.OnClickListener {
    public final int kind;
    public final Context context;

    public CloseClickListener(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        // Uses the context given at construction, not the clicked view's.
        OrderOverlay.collapse(context);
    }
}
