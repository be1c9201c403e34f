/*
 * A latitude and longitude pair with value equality, so equal points match as map keys or set
 * members.
 */
package app.orders;

/** A point of a route. */
public final class Point {
    public final double lat;
    public final double lon;

    public Point(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && ((Point) o).lat == lat && ((Point) o).lon == lon;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(lat) * 31 + Double.hashCode(lon);
    }
}
