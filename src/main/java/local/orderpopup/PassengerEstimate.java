/*
 * Estimates how many people a flight carries from a table of seat capacities, and fills in
 * aircraft types read from an airport schedule page. schedule turns the page's HTML rows into
 * entries. enrich matches those entries to each flight by number, origin, time and date, and
 * stores one agreed aircraft in the flight's "_aircraft". estimate looks that model up among the
 * capacity entries of the flight's carrier and scales the seat range into a people range. detail
 * and summary render estimates for one flight, or for a list with duplicates and codeshare copies
 * removed, and flight numbers and aircraft names are only ever compared in normalized form.
 */
package local.orderpopup;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PassengerEstimate {
    /**
     * Capacity entries, scanned in array order; each is read for carrier, fleet, models,
     * valid_until, min_seats, max_seats, label and source, and the first entry that matches a
     * flight decides its estimate.
     */
    private final JSONArray capacities;

    public PassengerEstimate(JSONArray capacity) { capacities = capacity; }

    /**
     * Upper-cases the value and keeps only A–Z and 0–9, so numbers compare the same however they
     * are spaced, e.g. "su 1234" and "SU-1234" both become "SU1234".
     */
    static String number(String value) {
        return value.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    /**
     * Same normalization for aircraft names, after mapping the look-alike letters А and В to A and
     * B so they survive the filter; "Boeing 737-800" becomes "BOEING737800". Both sides of every
     * model comparison go through it.
     */
    static String model(String value) {
        return value.toUpperCase(Locale.ROOT).replace("А", "A").replace("В", "B").replaceAll("[^A-Z0-9]", "");
    }

    /**
     * Accepts the status either as a nested object's "status" field or as a plain string; only the
     * exact lower-case values cancelled, canceled and diverted exclude a flight, and a missing
     * status never does.
     */
    static boolean excluded(JSONObject flight) {
        JSONObject status = flight.optJSONObject("status");
        String value = status == null ? flight.optString("status") : status.optString("status");
        return "cancelled".equals(value) || "canceled".equals(value) || "diverted".equals(value);
    }

    /**
     * Takes the first two characters of the normalized number as the carrier when digits follow
     * them, and returns "" otherwise, e.g. for an empty number.
     */
    private String carrier(JSONObject flight) {
        String flightNumber = number(flight.optString("number"));
        Matcher matcher = Pattern.compile("^([A-Z0-9]{2})[0-9]+").matcher(flightNumber);
        if (!matcher.find()) {
            return "";
        }
        String value = matcher.group(1);
        // SU numbers 6001–6999 are counted as carrier FV
        if ("SU".equals(value)) {
            try {
                // Everything after the two carrier characters must be digits here; "SU6123" gives
                // 6123 and becomes FV, while a parse failure just keeps SU.
                int suffix = Integer.parseInt(flightNumber.substring(2));
                if (suffix >= 6001 && suffix <= 6999) {
                    value = "FV";
                }
            } catch (Exception ignored) {
            }
        }
        return value;
    }

    /**
     * Returns null whenever no figure can be given: for an excluded flight, an unparseable
     * eventDt.datetime, no entry for the carrier and model, an expired entry, a bad seat range, or
     * a missing field.
     */
    public JSONObject estimate(JSONObject flight) {
        if (excluded(flight)) {
            return null;
        }
        String carrierCode = carrier(flight);
        String aircraftModel = model(flight.optString("_aircraft"));
        boolean inferred = false;
        // With no known aircraft, carrier DP is assumed to fly a 737-800 and the result is flagged
        // inferred; any other carrier falls back to its fleet-wide entry through the FLEET marker.
        if (aircraftModel.isEmpty() && "DP".equals(carrierCode)) {
            aircraftModel = "B737800";
            inferred = true;
        }
        if (aircraftModel.isEmpty()) {
            aircraftModel = "FLEET";
        }
        LocalDate serviceDate;
        try {
            // Only the local date of the event, in its own offset, is kept, for the valid_until
            // check.
            serviceDate = OffsetDateTime.parse(flight.getJSONObject("eventDt").getString("datetime")).toLocalDate();
        } catch (Exception exception) {
            return null;
        }
        for (int index = 0; index < capacities.length(); index++) {
            JSONObject entry = capacities.optJSONObject(index);
            if (entry == null || !carrierCode.equals(entry.optString("carrier"))) {
                continue;
            }
            // An entry matches either as the carrier's fleet entry when no model is known, or when
            // one of its listed models normalizes to the flight's model; inferred is raised only
            // by the fleet match, before the model list is read.
            boolean matched = "FLEET".equals(aircraftModel) && entry.optBoolean("fleet");
            inferred |= matched;
            JSONArray models = entry.optJSONArray("models");
            if (models != null) {
                for (int modelIndex = 0; modelIndex < models.length(); modelIndex++) {
                    if (aircraftModel.equals(model(models.optString(modelIndex)))) {
                        matched = true;
                    }
                }
            }
            if (!matched) {
                continue;
            }
            try {
                // The first matching entry settles the outcome: if the service date is past its
                // valid_until, the result is null, and no later entry is tried.
                if (serviceDate.isAfter(LocalDate.parse(entry.getString("valid_until")))) {
                    return null;
                }
                int min = entry.getInt("min_seats");
                int max = entry.getInt("max_seats");
                // Seat ranges must satisfy 1 ≤ min ≤ max ≤ 900, otherwise there is no estimate.
                if (min < 1 || max < min || max > 900) {
                    return null;
                }
                JSONObject result = new JSONObject();
                // People are taken as 70% of the lowest and 95% of the highest seat count, rounded
                // down and up respectively: seats 149–189 give floor(104.3)=104 and
                // ceil(179.55)=180.
                result.put("min", (int) Math.floor(min * 0.70));
                result.put("max", (int) Math.ceil(max * 0.95));
                result.put("seats_min", min);
                result.put("seats_max", max);
                result.put("model", entry.getString("label"));
                result.put("inferred", inferred);
                result.put("source", entry.getString("source"));
                return result;
            } catch (Exception exception) {
                return null;
            }
        }
        return null;
    }

    /**
     * Builds three lines: the entry label; the seat range with a note saying whether it came from
     * the carrier fleet (inferred) or from the airport schedule; and the ≈ people range. Excluded
     * flights yield "", and other misses give a no-confirmed-data line.
     */
    public String detail(JSONObject flight) {
        JSONObject value = estimate(flight);
        if (value == null) {
            return excluded(flight) ? "" : "Вместимость: нет подтверждённых данных";
        }
        String source = value.optBoolean("inferred")
            ? " · по флоту перевозчика"
            : " · по расписанию аэропорта";
        return value.optString("model") + "\nВместимость: " + value.optInt("seats_min") + "–"
            + value.optInt("seats_max") + " мест" + source + "\n≈"
            + value.optInt("min") + "–" + value.optInt("max") + " человек";
    }

    /**
     * Sums the people ranges of distinct, non-excluded flights into one line, or returns "" when
     * none of them has an estimate.
     */
    public String summary(List<JSONObject> flights) {
        int min = 0;
        int max = 0;
        int included = 0;
        int total = 0;
        Set<String> seen = new HashSet<>();
        Set<String> marketingEquivalents = new HashSet<>();
        // First pass collects every number|datetime key listed as a codeshare of any flight,
        // excluded ones included, so that the marketing copies of an operated flight can be
        // skipped below.
        for (JSONObject flight : flights) {
            JSONObject eventDt = flight.optJSONObject("eventDt");
            JSONArray codeshares = flight.optJSONArray("codeshares");
            if (eventDt == null || codeshares == null) {
                continue;
            }
            for (int index = 0; index < codeshares.length(); index++) {
                JSONObject codeshare = codeshares.optJSONObject(index);
                if (codeshare != null) {
                    marketingEquivalents.add(number(codeshare.optString("number")) + "|"
                        + eventDt.optString("datetime"));
                }
            }
        }
        for (JSONObject flight : flights) {
            if (excluded(flight)) {
                continue;
            }
            JSONObject eventDt = flight.optJSONObject("eventDt");
            if (eventDt == null) {
                continue;
            }
            String flightKey = number(flight.optString("number")) + "|"
                + eventDt.optString("datetime");
            // A flight is counted once per normalized number and event datetime, and not at all
            // when another flight lists it as a codeshare; total counts the flights that pass this
            // check, and included counts those that also got an estimate.
            if (marketingEquivalents.contains(flightKey) || !seen.add(flightKey)) {
                continue;
            }
            total++;
            JSONObject estimate = estimate(flight);
            if (estimate != null) {
                included++;
                min += estimate.optInt("min");
                max += estimate.optInt("max");
            }
        }
        if (included == 0) {
            return "";
        }
        // E.g. three counted flights, two with estimates 104–180 and 50–70, give "≈154–250 человек
        // · учтено 2 из 3 рейсов"; the count note is dropped when every counted flight was
        // estimated.
        return "≈" + min + "–" + max + " человек" + (included < total
            ? " · учтено " + included + " из " + total + " рейсов"
            : "");
    }

    /**
     * Replaces each tag with a space, decodes non-breaking spaces and &amp;, then collapses
     * whitespace so that cells compare as plain text.
     */
    private static String clean(String value) {
        return value.replaceAll("<[^>]+>", " ").replace("&nbsp;", " ").replace("&#160;", " ")
            .replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    /**
     * Reads every table row of the page and keeps those with exactly eight cells whose first two
     * cells start with HH:MM; cells 0 and 4 are not stored, and the flight number is normalized
     * for comparison in enrich.
     */
    static JSONArray schedule(String html) throws JSONException {
        JSONArray result = new JSONArray();
        Matcher rows = Pattern.compile("<tr\\b[^>]*>(.*?)</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
        while (rows.find()) {
            List<String> cells = new ArrayList<>();
            Matcher td = Pattern.compile("<td\\b[^>]*>(.*?)</td>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(rows.group(1));
            while (td.find()) {
                cells.add(clean(td.group(1)));
            }
            if (cells.size() == 8 && cells.get(0).matches("\\d{2}:\\d{2}.*")
                && cells.get(1).matches("\\d{2}:\\d{2}.*")) {
                JSONObject entry = new JSONObject();
                entry.put("arrival", cells.get(1));
                entry.put("days", cells.get(2));
                entry.put("period", cells.get(3));
                entry.put("number", number(cells.get(5)));
                entry.put("aircraft", cells.get(6));
                entry.put("origin", cells.get(7));
                result.put(entry);
            }
        }
        return result;
    }

    /**
     * Checks a schedule row against a date: the weekday rule in days and the period range must
     * both hold, and any parse failure means the row does not apply.
     */
    private static boolean valid(JSONObject entry, LocalDate departureDate) {
        try {
            // A "(+1)" mark in the time cell moves the checked date one day back from the given
            // date.
            LocalDate arrivalDate = entry.getString("arrival").contains("(+1)")
                ? departureDate.minusDays(1) : departureDate;
            String days = entry.getString("days");
            String[] weekdays = {"пн", "вт", "ср", "чт", "пт", "сб", "вс"};
            // getValue() runs from 1 for Monday to 7 for Sunday, so it indexes the пн…вс
            // abbreviations; "ежедневно" (daily) accepts every day.
            if (!days.contains("ежедневно") && !days.contains(weekdays[arrivalDate.getDayOfWeek().getValue() - 1])) {
                return false;
            }
            // The whole period text must read "day month / day month" in lower-case Cyrillic, e.g.
            // "15 ноя / 10 мар"; months are recognised by prefix, with "мая" for May.
            Matcher matcher = Pattern.compile("(\\d{1,2})\\s+([а-яё]+)\\s*/\\s*(\\d{1,2})\\s+([а-яё]+)")
                .matcher(entry.getString("period"));
            if (!matcher.matches()) {
                return false;
            }
            String[] months = {"янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг", "сен", "окт", "ноя", "дек"};
            int startMonth = 0;
            int endMonth = 0;
            for (int index = 0; index < months.length; index++) {
                if (matcher.group(2).startsWith(months[index])) {
                    startMonth = index + 1;
                }
                if (matcher.group(4).startsWith(months[index])) {
                    endMonth = index + 1;
                }
            }
            if (startMonth == 0 || endMonth == 0) {
                return false;
            }
            // A period may span the new year, so the previous year's period is checked as well
            for (int year = arrivalDate.getYear() - 1; year <= arrivalDate.getYear(); year++) {
                LocalDate start = LocalDate.of(year, startMonth, Integer.parseInt(matcher.group(1)));
                // An end month before the start month puts the end in the following year: for "15
                // ноя / 10 мар" and an arrival in February, only the window starting in the
                // previous November contains it.
                LocalDate end = LocalDate.of(year + (endMonth < startMonth ? 1 : 0), endMonth,
                    Integer.parseInt(matcher.group(3)));
                if (!arrivalDate.isBefore(start) && !arrivalDate.isAfter(end)) {
                    return true;
                }
            }
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Writes an aircraft name into each flight's "_aircraft", which estimate reads, when the
     * matching schedule rows agree on it. Flights without a parseable eventDt.datetime are left
     * untouched, and the objects in the array are changed in place.
     */
    static void enrich(JSONArray flights, JSONArray schedule) throws JSONException {
        for (int index = 0; index < flights.length(); index++) {
            JSONObject flight = flights.getJSONObject(index);
            JSONObject eventDt = flight.optJSONObject("eventDt");
            if (eventDt == null) {
                continue;
            }
            LocalDate departureDate;
            try {
                departureDate = OffsetDateTime.parse(eventDt.getString("datetime")).toLocalDate();
            } catch (Exception exception) {
                continue;
            }
            JSONArray routeStations = flight.optJSONArray("routeStations");
            // Origin is the first route station's iataCode; an empty origin or an empty
            // eventDt.time matches no row.
            String origin = routeStations == null || routeStations.optJSONObject(0) == null ? "" :
                routeStations.optJSONObject(0).optString("iataCode");
            String flightNumber = number(flight.optString("number"));
            String departureTime = eventDt.optString("time");
            String aircraft = "";
            boolean ambiguous = false;
            for (int row = 0; row < schedule.length(); row++) {
                JSONObject entry = schedule.getJSONObject(row);
                // A row applies when number, origin and date match and its second time cell starts
                // with the flight's eventDt time, e.g. "14:35" against "14:35 (+1)".
                if (!flightNumber.equals(entry.optString("number"))
                    || origin.isEmpty() || !origin.equals(entry.optString("origin"))
                    || departureTime.isEmpty() || !entry.optString("arrival").startsWith(departureTime)
                    || !valid(entry, departureDate)) {
                    continue;
                }
                String candidate = entry.optString("aircraft");
                // Rows whose aircraft normalize to different models make the flight ambiguous, and
                // then nothing is written, even though the last candidate is kept.
                if (!aircraft.isEmpty() && !model(aircraft).equals(model(candidate))) {
                    ambiguous = true;
                }
                aircraft = candidate;
            }
            if (!aircraft.isEmpty() && !ambiguous) {
                flight.put("_aircraft", aircraft);
                flight.put("_aircraft_source", "https://kuf.aero/schedule/");
            }
        }
    }
}
