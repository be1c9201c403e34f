/*
 * Puts an order into the floating window only when that window already exists and the event is not
 * older than the last one shown.
 */
package app.orders;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Shows an order in the floating window that exists already. */
public final class ShowPendingTask implements Function0<Unit> {
    public final long eventId;
    public final OrderState order;

    public ShowPendingTask(long eventId, OrderState order) {
        this.eventId = eventId;
        this.order = order;
    }

    @Override
    public Unit invoke() {
        if (eventId < OrderOverlay.lastEventTime || OrderOverlay.overlayRoot == null) return Unit.INSTANCE;
        // Taking the current time as the floor makes any later task with an earlier event id be
        // dropped.
        OrderOverlay.lastEventTime = Math.max(eventId, System.currentTimeMillis());
        OrderOverlay.updatePending(order);
        return Unit.INSTANCE;
    }
}
