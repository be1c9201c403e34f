/*
 * Wraps a Kotlin no-argument function as a click listener; each click invokes it once and drops
 * its result.
 */
package app.orders;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ActionButtonListener implements View.OnClickListener {
    public final int kind;
    public final Function0 action;

    /**
     * The constructor takes the action first and kind second, the reverse of the field order.
     */
    public ActionButtonListener(Function0 action, int i) {
        this.kind = i;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // Both kinds run the same action; kind has no effect on behaviour.
        switch (this.kind) {
            case 0:
                this.action.invoke();
                return;
            default:
                this.action.invoke();
                return;
        }
    }
}
