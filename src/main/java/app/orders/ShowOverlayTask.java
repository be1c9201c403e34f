package app.orders;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Shows an order in the floating window, creating the window when it is absent. */
public final class ShowOverlayTask implements Function0<Unit> {
    public final long eventId;
    public final Context context;
    public final OrderState order;

    public ShowOverlayTask(long eventId, Context context, OrderState order) {
        this.eventId = eventId;
        this.context = context;
        this.order = order;
    }

    @Override
    public Unit invoke() {
        // An event older than the last one shown is dropped.
        if (eventId < OrderOverlay.lastEventTime) return Unit.INSTANCE;
        OrderOverlay.lastEventTime = Math.max(eventId, System.currentTimeMillis());
        OverlayTask.create(context);
        OrderOverlay.updatePending(order);
        return Unit.INSTANCE;
    }
}
