package model;

/** The price rows of a card summed up: the highest row, the best highlighted one and their count. */
public final class SummaryResult {
    public final long maxRow;
    public final FareItem best;
    public final int highlightedCount;

    public SummaryResult(long maxRow, FareItem best, int highlightedCount) {
        this.maxRow = maxRow;
        this.best = best;
        this.highlightedCount = highlightedCount;
    }
}
