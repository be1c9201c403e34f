/*
 * Keeps a per-thread server clock taken from the Date header of the last bound response, so now()
 * on the same thread follows the server; without a bound, parseable header it falls back to the
 * device clock.
 */
package local.orderpopup;

import android.content.Context;
import android.os.SystemClock;

import java.net.HttpURLConnection;

public final class QuoteClockRepair {
    private static final ThreadLocal<QuoteClockState> response = new ThreadLocal<>();

    public static void clear() {
        response.remove();
    }

    public static void bind(Context context, HttpURLConnection connection) {
        // Clearing first means a response with an unreadable Date header leaves no earlier state
        // on this thread, since ThreadLocal values persist on reused threads.
        clear();
        QuoteClockState state = new QuoteClockState();
        if (!state.updateHttpDate(connection.getHeaderField("Date"), SystemClock.elapsedRealtime())) {
            return;
        }
        response.set(state);
        long skew = state.serverNow(System.currentTimeMillis(), SystemClock.elapsedRealtime())
            - System.currentTimeMillis();
        if (Math.abs(skew) > 10_000) {
            QuoteFailureRepair.event(context, "quote_clock_adjusted",
                "Расчёт проверен по времени сервера; сдвиг часов " + skew / 1000 + " сек");
        }
    }

    public static long now() {
        QuoteClockState state = response.get();
        return state == null ? System.currentTimeMillis()
            : state.serverNow(System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }
}
