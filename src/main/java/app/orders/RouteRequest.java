/*
 * Value type describing one route lookup: key, endpoints, tariff, stops, facts and attempt id.
 * Equality, hashing and toString cover all seven fields.
 */
package app.orders;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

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
        // Intrinsics.areEqual is null-safe, so equals tolerates null in any field.
        return Intrinsics.areEqual(key, other.key)
            && Intrinsics.areEqual(from, other.from)
            && Intrinsics.areEqual(to, other.to)
            && Intrinsics.areEqual(tariff, other.tariff)
            && Intrinsics.areEqual(stops, other.stops)
            && Intrinsics.areEqual(facts, other.facts)
            && Intrinsics.areEqual(attemptId, other.attemptId);
    }

    @Override
    public final int hashCode() {
        // hashCode calls hashCode directly on key, stops, facts and attemptId, so those four must
        // be non-null. from, to and tariff may be null and then contribute 0.
        int result = key.hashCode() * 31;
        result = ((from == null ? 0 : from.hashCode()) + result) * 31;
        result = ((to == null ? 0 : to.hashCode()) + result) * 31;
        result = ((tariff == null ? 0 : tariff.hashCode()) + result) * 31;
        result = (stops.hashCode() + result) * 31;
        result = (facts.hashCode() + result) * 31;
        return attemptId.hashCode() + result;
    }

    @Override
    public final String toString() {
        // Produces text such as Request(key=k, from=A, to=B, tariff=null, stops=[], facts=...,
        // attemptId=x), with nulls printed as null.
        return new StringBuilder("Request(key=").append(key).append(", from=").append(from)
                .append(", to=").append(to).append(", tariff=").append(tariff).append(", stops=").append(stops)
                .append(", facts=").append(facts).append(", attemptId=").append(attemptId).append(")").toString();
    }
}
