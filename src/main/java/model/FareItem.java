package model;

/** One price row of an order card; highlighted rows are the ones the card singles out. */
public final class FareItem {
    public final long price;
    public final boolean highlighted;

    public FareItem(long price, boolean highlighted) {
        this.price = price;
        this.highlighted = highlighted;
    }
}
