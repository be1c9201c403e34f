package app.orders

/** A point of a route, as the published-tariff price names it. */
typealias Waypoint = Point
