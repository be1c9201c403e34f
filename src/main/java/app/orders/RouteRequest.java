package app.orders;

import java.util.List;

import B2.i_2;
import app.support.HashUtils;

/**
 * Value object for a route request. attemptId is part of its identity, so two requests differing
 * only in attemptId are not equal.
 */
public final class RouteRequest {
    public final String key;
    public final String from;
    public final String to;
    public final String tariff;
    public final List stops;
    public final RouteFacts facts;
    public final String attemptId;

    public RouteRequest(String key, String from, String to, String tariff,
                        List stops, RouteFacts facts, String attemptId) {
        this.key = key;
        this.from = from;
        this.to = to;
        this.tariff = tariff;
        this.stops = stops;
        this.facts = facts;
        this.attemptId = attemptId;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RouteRequest)) {
            return false;
        }
        RouteRequest other = (RouteRequest) o;
        return i_2.b(key, other.key)
            && i_2.b(from, other.from)
            && i_2.b(to, other.to)
            && i_2.b(tariff, other.tariff)
            && i_2.b(stops, other.stops)
            && i_2.b(facts, other.facts)
            && i_2.b(attemptId, other.attemptId);
    }

    @Override
    public final int hashCode() {
        // hashCode dereferences key, stops, facts and attemptId directly, so these must be
        // non-null before hashing. equals has no such requirement.
        int result = key.hashCode() * 31;
        result = HashUtils.combineHash(from, result, 31);
        result = HashUtils.combineHash(to, result, 31);
        result = HashUtils.combineHash(tariff, result, 31);
        // Each field is folded in as (hash + result) * 31, in declaration order. The last field is
        // added without the multiply.
        result = (stops.hashCode() + result) * 31;
        result = (facts.hashCode() + result) * 31;
        return attemptId.hashCode() + result;
    }

    @Override
    public final String toString() {
        // The helper appends attemptId and then the closing ")".
        return HashUtils.appendAndBuild(new StringBuilder("Request(key=").append(key).append(", from=").append(from)
                .append(", to=").append(to).append(", tariff=").append(tariff).append(", stops=").append(stops)
                .append(", facts=").append(facts).append(", attemptId="), attemptId, ")");
    }
}
