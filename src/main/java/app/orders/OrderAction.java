/*
 * A value type for one order action: two instances are equal when all four fields match, nulls
 * included, and hashCode uses the same fields, so it works as a map key or set member.
 */
package app.orders;

import java.util.Objects;

/** One action on an order (arrive, start, complete, cancel), taken in a stage, for one driver. */
public final class OrderAction {
    public final String orderId;
    public final String action;
    public final String state;
    public final String token;

    public OrderAction(String orderId, String action, String state, String token) {
        this.orderId = orderId;
        this.action = action;
        this.state = state;
        this.token = token;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OrderAction)) return false;
        OrderAction that = (OrderAction) o;
        return Objects.equals(orderId, that.orderId) && Objects.equals(action, that.action)
                && Objects.equals(state, that.state) && Objects.equals(token, that.token);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orderId, action, state, token);
    }
}
