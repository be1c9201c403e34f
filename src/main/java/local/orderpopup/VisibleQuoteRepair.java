/*
 * Schedules a check on the main looper, DELAY_MS after a price is accepted. It tests whether the
 * pending overlay order's summary contains the first line of the quote details, then logs a shown
 * or not-shown event with the card id.
 */
package local.orderpopup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.orders.OrderOverlay;
import app.orders.OrderState;

/** Checks, a moment after a screen card's price was accepted, that the window shows it. */
public final class VisibleQuoteRepair {
    static final long DELAY_MS = 1500;

    private VisibleQuoteRepair() {
    }

    public static void verify(final Context context, final String id, final long epoch, final String details) {
        // Only the first trimmed line is matched. Null details give an empty string, which the
        // check always reports as not shown.
        final String first = details == null ? "" : details.split("\n", 2)[0].trim();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                OrderState shown = OrderOverlay.pendingOrder;
                boolean visible = shown != null && shown.summary != null && !first.isEmpty() && shown.summary.contains(first);
                QuoteFailureRepair.event(context, visible ? "screen_price_shown" : "screen_price_not_shown",
                        visible ? "Расчёт показан на карточке " + id : "Расчёт для карточки " + id + " не показан (эпоха " + epoch + ")");
            }
        }, DELAY_MS);
    }
}
