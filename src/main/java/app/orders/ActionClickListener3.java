package app.orders;

import android.view.View;

import actions.Action;

public final class ActionClickListener3 implements View.OnClickListener {
    public final int kind;
    public final Action action;

    public ActionClickListener3(Action action, int i) {
        this.kind = i;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // Both kinds run the same action; kind has no effect on behaviour.
        switch (this.kind) {
            case 0:
                this.action.perform();
                return;
            default:
                this.action.perform();
                return;
        }
    }
}
