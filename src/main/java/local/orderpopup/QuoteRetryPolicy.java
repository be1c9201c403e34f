package local.orderpopup;

public final class QuoteRetryPolicy {
    /**
     * From the third failure on, the delay is -1.
     */
    public static long requestDelay(int failures) {
        if (failures == 1) return 1_000L;
        if (failures == 2) return 3_000L;
        return -1L;
    }

    /**
     * Delivery is retried for 15 s from the first attempt, and for fewer than 15 failures.
     */
    public static boolean retryDelivery(long firstMs, long nowMs, int failures) {
        return nowMs >= firstMs && nowMs - firstMs < 15_000L && failures < 15;
    }
}
