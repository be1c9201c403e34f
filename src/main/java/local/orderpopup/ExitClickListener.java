package local.orderpopup;

import android.content.Intent;
import android.view.View;

/** Leaving the app (kind 14, the power button): the order feed stops and the app's task closes. */
public final class ExitClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public ExitClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        activity.stopService(new Intent(activity, RelayPollingService.class));
        activity.finishAndRemoveTask();
    }
}
