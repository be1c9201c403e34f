/*
 * Picks an ordering by kind: 0 sorts StopInfo by sortKey descending, 1 sorts FareOption by price
 * descending, 2 by price ascending, and any other value sorts PriceItem by amount ascending.
 */
package app.orders;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object p1, Object p2) {
        switch (kind) {
            case 0:
                // compareValues ranks null below any value, so the descending cases put nulls
                // last.
                return ComparisonsKt.compareValues(((StopInfo) p2).sortKey, ((StopInfo) p1).sortKey);
            case 1:
                return ComparisonsKt.compareValues(((FareOption) p2).price, ((FareOption) p1).price);
            case 2:
                return ComparisonsKt.compareValues(((FareOption) p1).price, ((FareOption) p2).price);
            default:
                return ComparisonsKt.compareValues(((PriceItem) p1).amount, ((PriceItem) p2).amount);
        }
    }
}
