package app.orders;

/** The server's traffic estimate for a route: score 0-10, percent slower, and minutes. */
public final class TrafficEstimate {
    public final int score;
    public final int percent;
    public final double baseDurationMin;
    public final double delayMin;

    public TrafficEstimate(int score, int percent, double baseDurationMin, double delayMin) {
        this.score = score;
        this.percent = percent;
        this.baseDurationMin = baseDurationMin;
        this.delayMin = delayMin;
    }
}
