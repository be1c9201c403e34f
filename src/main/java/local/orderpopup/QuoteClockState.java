package local.orderpopup;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Quote freshness is judged against server time, rebuilt from one server reading plus the
 * monotonic elapsed time since it.
 */
public final class QuoteClockState {
    /**
     * An anchor older than five minutes of elapsed time is no longer used, and serverNow falls
     * back.
     */
    public static final long MAX_ANCHOR_AGE_MS = 300_000L;
    public static final long MAX_QUOTE_AGE_MS = 90_000L;
    public static final long MAX_QUOTE_FUTURE_MS = 30_000L;

    private long utcAnchor;
    private long elapsedAnchor;
    private boolean anchored;

    public synchronized void clear() {
        utcAnchor = 0L;
        elapsedAnchor = 0L;
        anchored = false;
    }

    /**
     * A non-positive server time or a negative elapsed time drops the anchor instead of keeping
     * the old one.
     */
    public synchronized void update(long serverUtcMs, long elapsedRealtimeMs) {
        if (serverUtcMs <= 0L || elapsedRealtimeMs < 0L) {
            clear();
            return;
        }
        utcAnchor = serverUtcMs;
        elapsedAnchor = elapsedRealtimeMs;
        anchored = true;
    }

    public synchronized boolean updateHttpDate(String dateHeader, long elapsedRealtimeMs) {
        // Clearing first means a missing or unparsable header leaves the state unanchored, not on
        // the previous anchor.
        clear();
        if (dateHeader == null || dateHeader.trim().isEmpty() || elapsedRealtimeMs < 0L) return false;
        try {
            long parsed = ZonedDateTime.parse(dateHeader.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli();
            if (parsed <= 0L) return false;
            update(parsed, elapsedRealtimeMs);
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    public synchronized long serverNow(long fallbackUtcMs, long elapsedRealtimeMs) {
        // Elapsed time behind the anchor means the clock base has changed, so the anchor is
        // ignored.
        if (!anchored || elapsedRealtimeMs < elapsedAnchor) return fallbackUtcMs;
        long elapsedSinceAnchor = elapsedRealtimeMs - elapsedAnchor;
        // The second test keeps the addition below from overflowing a long.
        if (elapsedSinceAnchor > MAX_ANCHOR_AGE_MS || utcAnchor > Long.MAX_VALUE - elapsedSinceAnchor) {
            return fallbackUtcMs;
        }
        return utcAnchor + elapsedSinceAnchor;
    }

    public synchronized boolean valid(long quoteTimeMs, long fallbackUtcMs, long elapsedRealtimeMs) {
        if (quoteTimeMs <= 0L) return false;
        long serverNow = serverNow(fallbackUtcMs, elapsedRealtimeMs);
        if (serverNow <= 0L) return false;
        long age = serverNow - quoteTimeMs;
        // Quotes up to 90 s old or 30 s ahead pass; for example, server 100000 and quote 130000
        // give age -30000, which is still valid.
        return age <= MAX_QUOTE_AGE_MS && age >= -MAX_QUOTE_FUTURE_MS;
    }
}
