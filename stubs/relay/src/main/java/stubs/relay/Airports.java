package stubs.relay;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The relay's airport boards (GET /api/timetables/nearest): the airports it knows with their
 * arriving flights, and the board of the one nearest to a point, as the app reads it.
 */
public final class Airports {
    /** An airport and its arrivals board, in the airport's own offset. */
    public static final class Airport {
        final String name;
        final double lat, lon;
        final ZoneOffset offset;
        final JSONArray flights = new JSONArray();

        Airport(String name, double lat, double lon, ZoneOffset offset) {
            this.name = name;
            this.lat = lat;
            this.lon = lon;
            this.offset = offset;
        }

        /** A flight from origin (IATA code) that arrives minutes from now, with its status. */
        public JSONObject arrival(String number, String origin, int minutes, String status) throws JSONException {
            OffsetDateTime at = OffsetDateTime.now(offset).plusMinutes(minutes).withSecond(0).withNano(0);
            JSONObject flight = new JSONObject().put("number", number).put("status", new JSONObject().put("status", status))
                    .put("eventDt", new JSONObject().put("datetime", at.toString()).put("time", at.format(DateTimeFormatter.ofPattern("HH:mm"))))
                    .put("routeStations", new JSONArray().put(new JSONObject().put("iataCode", origin)))
                    .put("codeshares", new JSONArray());
            flights.put(flight);
            return flight;
        }
    }

    public final List<Airport> airports = new ArrayList<>();

    public Airport add(String name, double lat, double lon, String offset) {
        Airport airport = new Airport(name, lat, lon, ZoneOffset.of(offset));
        airports.add(airport);
        return airport;
    }

    public JSONObject nearest(double lat, double lon) throws JSONException {
        Airport best = null;
        for (Airport airport : airports)
            if (best == null || PublishedTariffs.km(new double[]{lat, lon}, new double[]{airport.lat, airport.lon})
                    < PublishedTariffs.km(new double[]{lat, lon}, new double[]{best.lat, best.lon}))
                best = airport;
        if (best == null) return new JSONObject().put("airport", "Ближайший аэропорт").put("distance_km", 0).put("unavailable", true);
        return new JSONObject().put("airport", best.name).put("unavailable", best.flights.length() == 0)
                .put("distance_km", PublishedTariffs.km(new double[]{lat, lon}, new double[]{best.lat, best.lon}))
                .put("board", new JSONObject().put("now", OffsetDateTime.now(best.offset).toString()).put("threads", best.flights));
    }
}
