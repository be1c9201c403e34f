/*
 * Times point refreshes: deadline is never before requested+100 (requested 1000, started 500,
 * current 900 give 1400), and tickDelay waits between 100 and 5000, or 5000 when reserved or
 * overdue.
 */
package local.orderpopup;

public final class PointCadenceRepair {
    public static long deadline(long requested, long started, long current) {
        long start = current > 0 && current <= requested ? current : requested;
        return Math.max(requested + 100, start + started);
    }

    public static long tickDelay(long now, long deadline, boolean reserved) {
        if (reserved || deadline <= now) {
            return 5_000;
        }
        return Math.max(100, Math.min(5_000, deadline - now));
    }
}
