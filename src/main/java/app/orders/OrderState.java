package app.orders;

import java.util.List;
import java.util.Objects;

/**
 * One order as the floating window shows it: a title, the summary text, the stage and the route.
 * number is the moment the order was seen, and serves as its key when the order has no id.
 */
public final class OrderState {
    public final String title;
    public final String summary;
    public final long number;
    public final String source;
    public final String pickup;
    public final String destination;
    public final String stage;
    public final String orderId;
    public final List stops;

    public OrderState(String title, String summary, long number, String source, String pickup,
                      String destination, String stage, String orderId, List stops) {
        this.title = title;
        this.summary = summary;
        this.number = number;
        this.source = source;
        this.pickup = pickup;
        this.destination = destination;
        this.stage = stage;
        this.orderId = orderId;
        this.stops = stops;
    }

    /**
     * A copy with a new summary and order id. A set bit in mask keeps the source's value for that
     * argument: bit 1 the summary, bit 7 the order id (509 replaces only the summary, 381 both).
     */
    public static OrderState copy(OrderState source, String summary, String orderId, int mask) {
        return new OrderState(source.title, (mask & 2) != 0 ? source.summary : summary, source.number,
                source.source, source.pickup, source.destination, source.stage,
                (mask & 128) != 0 ? source.orderId : orderId, source.stops);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OrderState)) return false;
        OrderState that = (OrderState) o;
        return number == that.number && Objects.equals(title, that.title) && Objects.equals(summary, that.summary)
                && Objects.equals(source, that.source) && Objects.equals(pickup, that.pickup)
                && Objects.equals(destination, that.destination) && Objects.equals(stage, that.stage)
                && Objects.equals(orderId, that.orderId) && Objects.equals(stops, that.stops);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, summary, number, source, pickup, destination, stage, orderId, stops);
    }
}
