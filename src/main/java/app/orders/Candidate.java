/*
 * Immutable value holding a pair and a labelled flag, with equality, hash and text all built from
 * both fields. equals compares the pairs null-aware, but hashCode calls the pair directly, so the
 * pair must be non-null for hashing.
 */
package app.orders;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class Candidate {
    public final Pair pair;
    public final boolean labelled;

    public Candidate(Pair pair, boolean labelled) {
        this.pair = pair;
        this.labelled = labelled;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Candidate)) return false;
        Candidate that = (Candidate) o;
        if (!Intrinsics.areEqual(this.pair, that.pair)) return false;
        if (this.labelled != that.labelled) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.pair.hashCode() * 31
                + Boolean.hashCode(this.labelled);
        return result;
    }

    @Override
    public final String toString() {
        return "Candidate(pair=" + this.pair
                + ", labelled=" + this.labelled
                + ')';
    }
}
