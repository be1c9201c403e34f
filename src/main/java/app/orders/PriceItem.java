package app.orders;

/** One priced row of an order card: its label, value text, extra and note, and the amount in rubles. */
public final class PriceItem {
    public final String label;
    public final String value;
    public final String extra;
    public final String note;
    public final long amount;

    public PriceItem(String label, String value, String extra, String note, long amount) {
        this.label = label;
        this.value = value;
        this.extra = extra;
        this.note = note;
        this.amount = amount;
    }
}
