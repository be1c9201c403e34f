/*
 * Value class for one request: an id, its list of addresses, the chosen route and the pricing
 * facts. equals, hashCode and toString cover all four fields. Every field must be non-null,
 * because each one is dereferenced directly. The address list is stored as given, so changing it
 * later changes equality and the hash.
 */
package app.orders;

import java.util.ArrayList;

public final class Request {
    public final String id;
    public final ArrayList addresses;
    public final RouteSelection selection;
    public final PricingFacts facts;

    public Request(String id, ArrayList addresses, RouteSelection selection, PricingFacts facts) {
        this.id = id;
        this.addresses = addresses;
        this.selection = selection;
        this.facts = facts;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Request)) return false;
        Request that = (Request) o;
        if (!this.id.equals(that.id)) return false;
        if (!this.addresses.equals(that.addresses)) return false;
        if (!this.selection.equals(that.selection)) return false;
        if (!this.facts.equals(that.facts)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is ((id*31 + addresses)*31 + selection)*31 + facts.
        int result = this.id.hashCode() * 31
                + this.addresses.hashCode();
        result = result * 31
                + this.selection.hashCode();
        result = result * 31
                + this.facts.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "Request(id=" + this.id
                + ", addresses=" + this.addresses
                + ", selection=" + this.selection
                + ", facts=" + this.facts
                + ')';
    }
}
