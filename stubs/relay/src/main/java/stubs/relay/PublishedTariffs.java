/*
 * Prices come from fixed rules rather than a live map or live demand: legs are great-circle
 * distance times 1.3, time assumes 25 km/h, the zone is always moscow, and demand figures come
 * only from the surge and coefficients tables the test fills.
 */
package stubs.relay;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the relay's published-tariff price server (POST /api/orders/quote): it places each
 * address by its street from a small street table, measures the route and prices it with the
 * tariff's rates, the card's coefficient, paid pickup, surge and options.
 */
public final class PublishedTariffs {
    /** Street → latitude, longitude of its first house; each house number moves 0.0005° north. */
    public final Map<String, double[]> streets = new LinkedHashMap<>();
    /** Street → the city it is in; a street with none is in Москва. */
    public final Map<String, String> cities = new LinkedHashMap<>();
    /** Tariff code → minimum, included km, included minutes, per km, per minute. */
    public final Map<String, double[]> rates = new LinkedHashMap<>();
    public final Map<String, Double> options = new LinkedHashMap<>();
    /** Yandex tariff code → the Fasten tariff priced beside it, at fastenShare of the base. */
    public final Map<String, String> fasten = new LinkedHashMap<>();
    public double fastenShare = 0.9;
    /** How long after a route is first asked for its Fasten price is still being estimated (pending). */
    public long fastenDelayMs;
    /** Answer as Yandex Go prices a route (schema 3, source yandex_go) instead of by the published tariff (schema 2). */
    public boolean yandexGo;
    /** Street → tariff code → the surcharge in rubles that demand adds there now. */
    public final Map<String, Map<String, Double>> surge = new LinkedHashMap<>();
    /** Street → tariff code → the demand coefficient there now, for the city screen. */
    public final Map<String, Map<String, Double>> coefficients = new LinkedHashMap<>();
    private final Map<String, Long> firstAsked = new java.util.concurrent.ConcurrentHashMap<>();

    public PublishedTariffs() {
        streets.put("садовая улица", new double[]{55.7700, 37.6250});
        streets.put("ленина улица", new double[]{55.7450, 37.6000});
        streets.put("мира улица", new double[]{55.7900, 37.6400});
        streets.put("школьная улица", new double[]{55.7350, 37.6600});
        rates.put("econom", new double[]{99, 2, 5, 12, 8});
        rates.put("business", new double[]{159, 2, 5, 16, 11});
        rates.put("comfortplus", new double[]{229, 2, 5, 21, 14});
        rates.put("vip", new double[]{399, 2, 5, 32, 20});
        rates.put("child_tariff", new double[]{199, 2, 5, 16, 11});
        rates.put("combo", new double[]{89, 2, 5, 10, 7});
        String[] pairs = {"econom", "fastenx", "business", "fastenselect", "comfortplus", "fastenselectplus", "vip", "fastenblack", "child_tariff", "fastenkids", "combo", "fastenpool"};
        for (int i = 0; i < pairs.length; i += 2) fasten.put(pairs[i], pairs[i + 1]);
        options.put("childchair", 200.0);
        options.put("second_childchair", 200.0);
        options.put("booster", 150.0);
        options.put("pet", 150.0);
        options.put("skis", 150.0);
    }

    /**
     * Only the street before the first comma is looked up, after lower-casing and turning ё into
     * е; an unparsable house number counts as 0.
     */
    double[] place(String address) {
        String[] parts = address.toLowerCase(Locale.ROOT).replace('ё', 'е').split(",");
        double[] street = streets.get(parts[0].trim());
        if (street == null) return null;
        double house = 0;
        try {
            house = parts.length > 1 ? Double.parseDouble(parts[1].trim()) : 0;
        } catch (NumberFormatException ignored) {
        }
        return new double[]{street[0] + house * 0.0005, street[1]};
    }

    /** The demand surcharges at an address (GET /api/surge/destination), stamped now in UTC. */
    public JSONObject destinationSurge(String address) throws JSONException {
        Map<String, Double> here = surge.get(address.toLowerCase(Locale.ROOT).replace('ё', 'е').split(",")[0].trim());
        if (here == null) return new JSONObject().put("available", false).put("reason", "no_data");
        JSONObject tariffs = new JSONObject();
        for (Map.Entry<String, Double> entry : here.entrySet()) tariffs.put(entry.getKey(), entry.getValue());
        return new JSONObject().put("available", true).put("currency", "RUB").put("ruble_tariffs", tariffs).put("updating", false)
                .put("at", java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).withNano(0).toString());
    }

    /**
     * The coefficients of one tariff at the streets within 30 km of the point (GET /api/surge/city),
     * each stamped now in UTC, and the highest of them; the city is the nearest street's, and only its streets are
     * listed; it is unknown when no street is near.
     */
    public JSONObject citySurge(double lat, double lon, String tariff) throws JSONException {
        String at = java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).withNano(0).toString();
        JSONArray points = new JSONArray();
        JSONObject best = null;
        String nearest = null;
        for (Map.Entry<String, double[]> street : streets.entrySet())
            if (nearest == null || km(street.getValue(), new double[]{lat, lon}) < km(streets.get(nearest), new double[]{lat, lon}))
                nearest = street.getKey();
        String city = cities.getOrDefault(nearest, "Москва");
        for (Map.Entry<String, double[]> street : streets.entrySet()) {
            if (km(street.getValue(), new double[]{lat, lon}) > 30 || !cities.getOrDefault(street.getKey(), "Москва").equals(city)) continue;
            Double value = coefficients.getOrDefault(street.getKey(), Map.of()).get(tariff);
            String name = Character.toUpperCase(street.getKey().charAt(0)) + street.getKey().substring(1);
            JSONObject point = new JSONObject().put("name", name).put("lat", street.getValue()[0]).put("lon", street.getValue()[1])
                    .put("coefficient", value == null ? JSONObject.NULL : value).put("at", at);
            points.put(point);
            // A street with no coefficient for the tariff is still listed, with a null
            // coefficient, but is never chosen as best.
            if (value != null && (best == null || value > best.getDouble("coefficient"))) best = point;
        }
        if (points.length() == 0) return new JSONObject().put("available", false).put("reason", "city_unknown");
        return new JSONObject().put("available", true).put("city", city).put("updating", false).put("points", points)
                .put("best", best == null ? JSONObject.NULL : best);
    }

    /**
     * The demand surcharges where the driver is (GET /api/surge/point): those of the nearest street
     * within 1 km, for the point asked, stamped now.
     */
    public JSONObject pointSurge(double lat, double lon) throws JSONException {
        String nearest = null;
        for (Map.Entry<String, double[]> street : streets.entrySet())
            if (km(street.getValue(), new double[]{lat, lon}) <= 1
                    && (nearest == null || km(street.getValue(), new double[]{lat, lon}) < km(streets.get(nearest), new double[]{lat, lon})))
                nearest = street.getKey();
        if (nearest == null || !surge.containsKey(nearest)) return new JSONObject().put("available", false).put("reason", "no_data");
        return new JSONObject().put("available", true).put("currency", "RUB").put("ruble_tariffs", new JSONObject(surge.get(nearest)))
                .put("lat", lat).put("lon", lon).put("updating", false).put("at", java.time.Instant.now().toString());
    }

    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    static double round(double value, double step) {
        return Math.round(value / step) * step;
    }

    public JSONObject quote(JSONObject body) throws JSONException {
        JSONObject tariff = body.getJSONObject("tariff");
        JSONObject reply = new JSONObject().put("schema_version", 2).put("request_id", body.getString("request_id"))
                .put("source", "published_tariffs_server_v2");
        double[] rate = rates.get(tariff.getString("code"));
        if (rate == null) return reply.put("available", false).put("reason", "tariff_unavailable");
        java.util.List<String> addresses = new java.util.ArrayList<>();
        addresses.add(body.getString("address_from"));
        JSONArray stops = body.optJSONArray("stops");
        for (int i = 0; stops != null && i < stops.length(); i++) addresses.add(stops.getString(i));
        addresses.add(body.getString("address_to"));
        JSONArray points = new JSONArray();
        double distance = 0;
        double[] previous = null;
        for (String address : addresses) {
            if (address.isEmpty()) return reply.put("available", false).put("reason", "addresses_required");
            double[] point = place(address);
            if (point == null) return reply.put("available", false).put("reason", "geocode_failed");
            if (previous != null) distance += km(previous, point) * 1.3;
            points.put(new JSONArray().put(point[0]).put(point[1]));
            previous = point;
        }
        // Distance is rounded to 0.1 km and never drops below 0.1, so two addresses on the same
        // spot still give a 0.1 km, 0.2 min trip.
        distance = Math.max(0.1, round(distance, 0.1));
        double duration = round(distance / 25 * 60, 0.1);
        JSONObject facts = body.getJSONObject("pricing_facts");
        JSONObject chosen = new JSONObject();
        double optionSum = 0;
        JSONArray asked = facts.getJSONArray("options");
        for (int i = 0; i < asked.length(); i++) {
            String option = asked.getString(i);
            // A price the request sends for an option wins over the options table; an option in
            // neither makes the whole quote unavailable.
            Double price = facts.getJSONObject("option_prices").has(option) ? facts.getJSONObject("option_prices").getDouble(option) : options.get(option);
            if (price == null) return reply.put("available", false).put("reason", "unknown_options");
            chosen.put(option, price);
            optionSum += price;
        }
        double base = Math.round(rate[0] + rate[3] * Math.max(0, distance - rate[1]) + rate[4] * Math.max(0, duration - rate[2]));
        double coefficient = facts.isNull("coefficient") ? 1 : facts.getDouble("coefficient");
        double pickup = facts.isNull("pickup") ? 0 : facts.getDouble("pickup");
        double surge = facts.isNull("surge") ? 0 : facts.getDouble("surge");
        String zone = "moscow", code = tariff.getString("code");
        JSONObject tariffOptions = new JSONObject();
        for (Map.Entry<String, Double> option : options.entrySet()) tariffOptions.put(option.getKey(), option.getValue());
        // With 10.0 km and 24.0 min, econom's base is 99 + 12×8 + 8×19 = 347, and at fastenShare
        // 0.9 the Fasten base is round(312.3) = 312.
        double fastenBase = Math.round(base * fastenShare);
        double fastenPrice = round(fastenBase * coefficient, 0.01) + optionSum + pickup + surge;
        // Asked in the published-tariff mode (FastenArrivalMode): the price comes from the map route, and the Fasten
        // estimate from its published tariff model.
        boolean published = "published_tariff".equals(body.optString("fasten_mode")) || "published_tariff".equals(body.optString("yandex_mode"));
        // The first ask for an address list and tariff code starts its clock; until fastenDelayMs
        // has passed, that first ask included when the delay is above zero, only a pending
        // estimate is returned, and with a delay of 0 the comparison comes at once.
        Long since = firstAsked.putIfAbsent(String.join("|", addresses) + "|" + code, System.currentTimeMillis());
        if (since != null && System.currentTimeMillis() - since < fastenDelayMs || since == null && fastenDelayMs > 0)
            reply.put("fasten_estimate", new JSONObject().put("schema_version", 1).put("request_id", body.getString("request_id"))
                    .put("native_pending", true).put("available", false));
        else if (fasten.containsKey(code)) reply.put("calibration_city_confirmed", true).put("service_comparison", new JSONObject()
                .put("available", true).put("schema_version", 1).put("request_id", body.getString("request_id")).put("zone_id", zone)
                .put("code", fasten.get(code)).put("source_url", "https://fasten.ru/" + zone + "/tariff/" + fasten.get(code))
                .put("valid_until", LocalDate.now().plusDays(30).toString()).put("distance_km", distance).put("duration_min", duration)
                .put("price", fastenPrice)
                .put("breakdown", new JSONObject().put("unknown", new JSONArray()).put("base", fastenBase).put("options", chosen)
                        .put("coefficient", coefficient).put("pickup", pickup).put("surge", surge)))
                .put("fasten_estimate", published ? new JSONObject().put("available", true).put("schema_version", 1).put("currency", "RUB")
                        .put("source", "fasten_published_tariff_model").put("request_id", body.getString("request_id")).put("price", fastenPrice) : null);
        if (published) reply.put("quote_source", "published_tariff_map_route");
        if (yandexGo) {
            // The Go form (schema 3): its own price for the route, with the Fasten estimate beside it.
            JSONObject go = new JSONObject().put("schema_version", 3).put("source", "yandex_go").put("available", true).put("currency", "RUB")
                    .put("request_id", body.getString("request_id")).put("addresses", new JSONArray(addresses)).put("points", points)
                    .put("selection", new JSONObject().put("provider", tariff.getString("provider")).put("code", code))
                    .put("quoted_at", java.time.Instant.now().toString()).put("distance_km", distance).put("duration_min", duration)
                    .put("price", round(base * coefficient, 0.01) + optionSum + pickup + surge);
            if (fasten.containsKey(code)) go.put("fasten_estimate", new JSONObject().put("available", true).put("schema_version", 1).put("currency", "RUB")
                    .put("source", "fasten_published_tariff_model").put("request_id", body.getString("request_id")).put("code", fasten.get(code))
                    .put("zone_id", zone).put("source_url", "https://fasten.ru/" + zone + "/tariff/" + fasten.get(code))
                    .put("valid_until", LocalDate.now().plusDays(30).toString()).put("distance_km", distance).put("duration_min", duration)
                    .put("mode", coefficient == 1 ? "base_tariff" : "card_facts").put("coefficient", coefficient)
                    .put("price", fastenPrice));
            return go;
        }
        // The breakdown echoes the request's coefficient, pickup and surge as sent, nulls
        // included, while the price uses 1, 0 and 0 for them.
        return reply.put("available", true).put("selection", tariff).put("city", "Москва").put("zone_id", zone)
                .put("source_url", ("fasten".equals(tariff.getString("provider")) ? "https://fasten.ru/" : "https://taxi.yandex.ru/") + zone + "/tariff/" + code)
                .put("points", points).put("distance_km", distance).put("duration_min", duration)
                .put("price", round(base * coefficient, 0.01) + optionSum + pickup + surge)
                .put("rates", new JSONObject().put("valid_until", LocalDate.now().plusDays(30).toString()).put("minimum", rate[0])
                        .put("included_km", rate[1]).put("included_min", rate[2]).put("per_km", rate[3]).put("per_min", rate[4])
                        .put("options", tariffOptions).put("outside_km", JSONObject.NULL).put("outside_min", JSONObject.NULL)
                        .put("free_waiting", 3).put("waiting_per_min", rate[4]))
                .put("breakdown", new JSONObject().put("unknown", new JSONArray()).put("base", base).put("options", chosen)
                        .put("coefficient", facts.get("coefficient")).put("pickup", facts.get("pickup")).put("surge", facts.get("surge")));
    }
}
