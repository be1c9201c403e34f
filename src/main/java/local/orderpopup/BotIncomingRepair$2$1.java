package local.orderpopup;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/** Shows a computed quote if the offer is still the current one. */
class BotIncomingRepair$2$1 implements Runnable {
    /**
     * Shows a quote result on the main thread only if it still belongs to the current offer.
     */
    BotIncomingRepair$2$1(BotIncomingRepair$2 outer, long expected, Context app,
            String signature, JSONObject document, long started, String display, boolean success) {
        this.outer = outer;
        this.expected = expected;
        this.app = app;
        this.signature = signature;
        this.document = document;
        this.started = started;
        this.display = display;
        this.success = success;
    }
    private final BotIncomingRepair$2 outer;
    private final long expected, started;
    private final Context app;
    private final String signature;
    private final JSONObject document;
    private final String display;
    private final boolean success;
    @Override
    public void run() {
            // Busy is cleared only for the current generation, so a stale result cannot release a
            // newer read.
            if (expected == BotIncomingRepair.generation) BotIncomingRepair.busy = false;
            // Dropped when offers are disabled, the read is superseded, the key or device token
            // changed, or the last server read is over 10 seconds old.
            if (!BotIncomingRepair.allowed(app) || expected != BotIncomingRepair.generation ||
                    !BotIncomingRepair.key.equals(signature) || !BotIncomingRepair.owner.equals(
                    app.getSharedPreferences("relay_settings_v12", Context.MODE_PRIVATE)
                            .getString("device_token", "")) ||
                    System.currentTimeMillis() - BotIncomingRepair.seen > 10000) return;
            BotIncomingRepair.busy = false;
            try {
                BotIncomingRepair.show(app, document, started, display);
                BotIncomingRepair.event(app, success ? "bot_offer_price_received"
                        : "bot_offer_price_unavailable",
                        success ? "Расчёт входящего заказа получен"
                                : "Расчёт временно недоступен");
            } catch (Exception exception) {
                Log.e("PrideBotOffer", "result", exception);
            }
    }
}
