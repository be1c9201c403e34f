package app.orders;

import java.util.ArrayList;

/**
 * Value holder pairing a quote with its points. Both fields must be non-null, because equals and
 * hashCode call methods on them. The quote is field a, the name that the quote repairs read.
 */
public final class Response {
    public final Quote a;
    public final ArrayList points;

    public Response(Quote quote, ArrayList points) {
        this.a = quote;
        this.points = points;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Response)) return false;
        Response that = (Response) o;
        if (!this.a.equals(that.a)) return false;
        // ArrayList equality is order-sensitive, so the same points in another order are unequal.
        if (!this.points.equals(that.points)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.a.hashCode() * 31
                + this.points.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "Response(quote=" + this.a
                + ", points=" + this.points
                + ')';
    }
}
