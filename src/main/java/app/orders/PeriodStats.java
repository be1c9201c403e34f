package app.orders;

/** How the incoming orders of a period came out by the profit estimate. */
public final class PeriodStats {
    public final int profitable;
    public final int unprofitable;
    public final int insufficientData;
    public final int total;

    public PeriodStats(int profitable, int unprofitable, int insufficientData, int total) {
        this.profitable = profitable;
        this.unprofitable = unprofitable;
        this.insufficientData = insufficientData;
        this.total = total;
    }
}
