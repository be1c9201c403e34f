package local.orderpopup;

import android.content.Context;
import android.os.SystemClock;

import app.orders.EventLog;

/** Writes the quote path's diagnostics to the app's event log. */
public final class QuoteFailureRepair {
    private QuoteFailureRepair() {
    }

    public static void event(Context context, String code, String text) {
        if (context != null) EventLog.logger.record(context, code, text);
    }

    /** A failed attempt, with its cause, its number and how long the quote has been asked for. */
    public static void failure(Context context, String code, Exception error, int attempt, long startedAt) {
        String cause = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        event(context, code, "Попытка " + attempt + ", " + (SystemClock.elapsedRealtime() - startedAt) / 1000
                + " сек: " + cause);
    }
}
