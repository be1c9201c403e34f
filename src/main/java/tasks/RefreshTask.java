package tasks;

import app.orders.OrderOverlay;

/** Redraws the window when a card's or the menu's time is up; the menu then closes. */
public final class RefreshTask implements Runnable {
    public final int kind;

    public RefreshTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        if (OrderOverlay.collapsed && OrderOverlay.collapseUntil > 0 && System.currentTimeMillis() >= OrderOverlay.collapseUntil) {
            OrderOverlay.collapsed = false;
            OrderOverlay.collapseUntil = 0;
        }
        OrderOverlay.render();
    }
}
