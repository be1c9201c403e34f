package app.orders;

import java.util.Objects;

/** The card's price conditions for a route: the coefficient and the paid pickup and surge, null when unread. */
public final class RouteFacts {
    public final Double coefficient;
    public final Double pickup;
    public final Double surge;

    public RouteFacts(Double coefficient, Double pickup, Double surge) {
        this.coefficient = coefficient;
        this.pickup = pickup;
        this.surge = surge;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RouteFacts && Objects.equals(coefficient, ((RouteFacts) o).coefficient)
                && Objects.equals(pickup, ((RouteFacts) o).pickup) && Objects.equals(surge, ((RouteFacts) o).surge);
    }

    @Override
    public int hashCode() {
        return Objects.hash(coefficient, pickup, surge);
    }
}
