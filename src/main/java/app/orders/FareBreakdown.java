/*
 * Holds the parts of a fare and sums them in total(). equals, hashCode and toString cover all six
 * fields, so two breakdowns are equal only when every part matches.
 */
package app.orders;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class FareBreakdown {
    public final double base;
    public final Double coefficient;
    public final LinkedHashMap options;
    public final Double pickup;
    public final Double surge;
    /**
     * total() never reads unknown; it only affects equality, hashing and toString.
     */
    public final Object unknown;

    public FareBreakdown(double base, Double coefficient, LinkedHashMap options,
                         Double pickup, Double surge, List unknown) {
        this.base = base;
        this.coefficient = coefficient;
        this.options = options;
        this.pickup = pickup;
        this.surge = surge;
        this.unknown = unknown;
    }

    /**
     * A null coefficient counts as 1.0, and a null pickup or surge counts as 0.0. The coefficient
     * scales only base. For example, base 100, coefficient 1.5, options {a=20, b=5}, no pickup and
     * surge 30 give 150 + 25 + 0 + 30 = 205.
     */
    public final double total() {
        Double coefficient = this.coefficient;
        double multiplier = coefficient != null ? coefficient : 1.0;
        double sum = base * multiplier;
        double optionsSum = 0.0;
        // Every options value must be a Number; any other type throws ClassCastException here.
        for (Object value : options.values()) optionsSum += ((Number) value).doubleValue();
        Double pickup = this.pickup;
        double subtotal = sum + optionsSum + (pickup != null ? pickup : 0.0);
        Double surge = this.surge;
        return subtotal + (surge != null ? surge : 0.0);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FareBreakdown)) {
            return false;
        }
        FareBreakdown other = (FareBreakdown) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return Double.compare(base, other.base) == 0
            && Intrinsics.areEqual(coefficient, other.coefficient)
            && options.equals(other.options)
            && Intrinsics.areEqual(pickup, other.pickup)
            && Intrinsics.areEqual(surge, other.surge)
            && unknown.equals(other.unknown);
    }

    @Override
    public final int hashCode() {
        int result = Double.hashCode(base) * 31;
        result = (result + (coefficient == null ? 0 : coefficient.hashCode())) * 31;
        result = (options.hashCode() + result) * 31;
        result = (result + (pickup == null ? 0 : pickup.hashCode())) * 31;
        result = (result + (surge != null ? surge.hashCode() : 0)) * 31;
        return unknown.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Breakdown(base=" + base + ", coefficient=" + coefficient + ", options=" + options + ", pickup=" + pickup
                + ", surge=" + surge + ", unknown=" + unknown + ")";
    }
}
