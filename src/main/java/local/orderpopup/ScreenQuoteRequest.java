package local.orderpopup;

import android.content.Context;

/** The price request for an incoming card read from the screen, run off the main thread through ScreenQuoteDelivery. */
final class ScreenQuoteRequest implements Runnable {
    final Context context;
    final String token;
    final String from;
    final String to;
    final String tariff;
    final Object facts;

    ScreenQuoteRequest(Context context, String token, String from, String to, String tariff, Object facts) {
        this.context = context;
        this.token = token;
        this.from = from;
        this.to = to;
        this.tariff = tariff;
        this.facts = facts;
    }

    @Override
    public void run() {
        ScreenQuoteDelivery.run(this);
    }
}
