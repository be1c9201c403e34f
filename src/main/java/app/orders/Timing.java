/*
 * Value class describing when an order happens: the pickup pair, whether it is a preorder, a
 * scheduled text and an optional wait in minutes. Every object field may be null; equals compares
 * the fields null-aware, and hashCode counts 0 for each null field.
 */
package app.orders;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class Timing {
    public final Pair pickup;
    public final boolean preorder;
    public final String scheduled;
    public final Integer waitMinutes;

    public Timing(Pair pickup, boolean preorder, String scheduled, Integer waitMinutes) {
        this.pickup = pickup;
        this.preorder = preorder;
        this.scheduled = scheduled;
        this.waitMinutes = waitMinutes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Timing)) {
            return false;
        }
        Timing timing = (Timing) obj;
        if (!Intrinsics.areEqual(this.pickup, timing.pickup)) {
            return false;
        }
        if (this.preorder != timing.preorder) {
            return false;
        }
        if (!Intrinsics.areEqual(this.scheduled, timing.scheduled)) {
            return false;
        }
        // waitMinutes is compared by value, so two Integer objects holding the same number are
        // equal.
        return Intrinsics.areEqual(this.waitMinutes, timing.waitMinutes);
    }

    @Override
    public final int hashCode() {
        Pair pair = this.pickup;
        // Example: with every object field null and preorder false, the result is 0, then
        // (0+1237)*31 = 38347, then 38347*31 = 1188757. Adding the null wait leaves 1188757.
        int result = (pair == null ? 0 : pair.hashCode()) * 31;
        result = (result + Boolean.hashCode(this.preorder)) * 31;
        String scheduled = this.scheduled;
        result = (result + (scheduled == null ? 0 : scheduled.hashCode())) * 31;
        Integer waitMinutes = this.waitMinutes;
        return result + (waitMinutes != null ? waitMinutes.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Timing(pickup=" + this.pickup + ", preorder=" + this.preorder + ", scheduled=" + this.scheduled + ", waitMinutes=" + this.waitMinutes + ')';
    }
}
