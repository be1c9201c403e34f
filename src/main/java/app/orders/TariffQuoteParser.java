/*
 * Validates a JSON price quote returned by a tariff server against the Request that asked for it,
 * and turns it into a Response holding a Quote and the route points. parseAndTrack runs originalD
 * first, then passes its result through GoResponseRepair.enrich and two trackers. originalD checks
 * the response in a fixed order: size, schema, identity, availability, tariff, route, rates, fare
 * breakdown and price sum. It then checks the optional traffic estimate and the optional
 * comparison block. Malformed or mismatched data throws IllegalArgumentException, while a
 * server-reported unavailability throws IllegalStateException. The static helpers below enforce
 * types and numeric ranges for every field read.
 */
package app.orders;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;

import comparison.ComparisonRules;
import helpers.ActivityHelper;
import app.registry.OrderRegistry;

import local.orderpopup.FastenPendingRepair;
import local.orderpopup.FastenSourceLabel;
import local.orderpopup.GoResponseRepair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TariffQuoteParser {
    /**
     * The class has no instance fields, so this one instance can serve every caller.
     */
    public static final TariffQuoteParser INSTANCE = new TariffQuoteParser();

    /**
     * Whitelist used by parseOptions for both rates.options and breakdown.options; one key outside
     * it rejects the whole response.
     */
    public static final Set<String> allowedOptions = new LinkedHashSet<>(Arrays.asList(
            "childchair", "second_childchair", "booster", "pet", "skis", "wheelchair",
            "help", "text", "silent", "own_childchair"));

    /**
     * Returns whatever enrich produces, cast to Response, so enrich must hand back a Response or
     * the cast throws ClassCastException.
     */
    public final Response parseAndTrack(String text, Request request)
            throws JSONException {
        // originalD runs before enrich, so any validation exception propagates here and neither
        // tracker sees the text.
        Object enriched = GoResponseRepair.enrich(text, request, originalD(text, request));
        FastenPendingRepair.track(text, enriched); FastenSourceLabel.track(text, enriched); return (Response) enriched;
    }

    public final Response originalD(String text, Request request) throws JSONException {
        // A non-null repaired result short-circuits every check below, the size limit included.
        Object repaired = GoResponseRepair.parse(text, request);
        if (repaired != null) return (Response) repaired;
        // The limit counts UTF-8 bytes, not characters: 262,144 bytes is 256 KiB, so 150,000
        // Cyrillic characters (two bytes each, 300,000 bytes) are rejected.
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        if (utf8.length > 262_144)
            throw new IllegalArgumentException("Ответ сервера расчёта слишком большой");
        JSONObject root = new JSONObject(text);
        // The version must be a JSON number equal to 2.0; 2 and 2.0 pass, but the string "2" fails
        // because opt returns a String.
        if (!(root.opt("schema_version") instanceof Number)
                || (root.getDouble("schema_version") != 2.0))
            throw new IllegalArgumentException("Неизвестная версия расчёта");
        if (!Objects.equals(root.opt("request_id"), request.id))
            throw new IllegalArgumentException("Ответ относится к другому заказу");
        if (!Objects.equals(root.opt("source"), "published_tariffs_server_v2"))
            throw new IllegalArgumentException("Неизвестный источник расчёта");
        // The instanceof check is needed because getBoolean alone would also accept the strings
        // "true" and "false".
        if (!(root.opt("available") instanceof Boolean))
            throw new IllegalArgumentException("Сервер не указал результат расчёта");
        boolean available = root.getBoolean("available");
        if (!available) {
            // optString yields an empty string for a missing reason, so the switch never sees null
            // and unknown reasons take the default message.
            String reason = root.optString("reason");
            String message;
            switch (reason) {
                case "ambiguous_address":
                    message = "Сервер не определил адрес однозначно"; break;
                case "addresses_required":
                    message = "Ожидаем полный маршрут А → Б"; break;
                case "geocode_failed":
                    message = "Сервер не определил адрес однозначно"; break;
                case "tariff_unavailable":
                case "tariff_expired":
                    message = "Нет актуальных ставок для города и тарифа"; break;
                case "route_service_unavailable":
                case "route_failed":
                    message = "Сервер не построил маршрут"; break;
                case "timeout":
                    message = "Сервер не успел рассчитать цену"; break;
                case "incomplete_price":
                case "unknown_options":
                    message = "Не удалось учесть все условия заказа"; break;
                case "location_required":
                    message = "Для определения города нужна геолокация"; break;
                default:
                    message = "Сервер пока не предоставил расчёт";
            }
            // IllegalStateException, unlike the IllegalArgumentException used elsewhere, lets
            // callers tell a refused quote from a malformed one.
            throw new IllegalStateException(message.toString());
        }
        JSONObject selection = root.getJSONObject("selection");
        // Provider, code and label must each echo request.selection exactly; one differing field
        // rejects the quote.
        if (!Objects.equals(selection.opt("provider"), request.selection.provider)
                || !Objects.equals(selection.opt("code"), request.selection.code)
                || !Objects.equals(selection.opt("label"), request.selection.label))
            throw new IllegalArgumentException("Сервер рассчитал другой тариф");
        String city = requireString(root, "city", 200);
        String zoneId = requireString(root, "zone_id", 100);
        // Only lower-case letters, digits, underscore and hyphen are allowed, so "Moscow" or
        // "spb.zone" fails before zoneId is used to build the expected source URL.
        if (!Pattern.compile("[a-z0-9_-]+").matcher(zoneId).matches())
            throw new IllegalArgumentException("Некорректный регион тарифа");
        String sourceUrl = requireString(root, "source_url", 1000);
        // The URL is not parsed; it must equal the string request.selection.sourceUrlFor derives
        // from the returned zone.
        if (!Objects.equals(sourceUrl, request.selection.sourceUrlFor(zoneId)))
            throw new IllegalArgumentException("Источник не соответствует тарифу и городу");
        JSONArray rawPoints = root.getJSONArray("points");
        // Exactly one point per requested address, kept in response order.
        if (rawPoints.length() != request.addresses.size())
            throw new IllegalArgumentException("Маршрут не содержит все остановки");
        ArrayList<Point> points = new ArrayList<>();
        for (int index = 0; index < rawPoints.length(); index++) {
            JSONArray point = rawPoints.getJSONArray(index);
            // Each point must be a two-element [lat, lon] array of JSON numbers; strings or a
            // third element reject it.
            if (point.length() != 2
                    || !(point.opt(0) instanceof Number)
                    || !(point.opt(1) instanceof Number))
                throw new IllegalArgumentException("Некорректные точки маршрута");
            double lat = point.getDouble(0), lon = point.getDouble(1);
            if (!isValidCoordinate(lat, lon))
                throw new IllegalArgumentException("Некорректные точки маршрута");
            points.add(new Point(lat, lon));
        }
        // Lower bounds above zero mean a zero price, distance or duration is rejected; the checks
        // are inclusive, so 0.01 passes.
        double price = requireNumber(root, "price", 0.01, 10_000_000.0);
        double distance = requireNumber(root, "distance_km", 0.001, 20_000.0);
        double duration = requireNumber(root, "duration_min", 0.001, 100_000.0);
        JSONObject rates = root.getJSONObject("rates");
        // valid_until must be at most 10 characters in ISO yyyy-MM-dd form, otherwise
        // LocalDate.parse throws; it is not compared with today here.
        LocalDate valid = LocalDate.parse(requireString(rates, "valid_until", 10));
        double minimum = requireNumber(rates, "minimum", 0.0, 1_000_000.0);
        double includedKm = requireNumber(rates, "included_km", 0.0, 20_000.0);
        double includedMin = requireNumber(rates, "included_min", 0.0, 100_000.0);
        double perKm = requireNumber(rates, "per_km", 0.0, 1_000_000.0);
        double perMin = requireNumber(rates, "per_min", 0.0, 1_000_000.0);
        // The four trailing rates must exist as keys but may be JSON null, which becomes a null
        // field in Rates.
        Rates tariffRates = new Rates(minimum, includedKm, includedMin, perKm, perMin, valid,
                parseOptions(rates.getJSONObject("options")),
                optionalNumber(rates, "outside_km", 0.0, 1_000_000.0),
                optionalNumber(rates, "outside_min", 0.0, 1_000_000.0),
                optionalNumber(rates, "free_waiting", 0.0, 1_000_000.0),
                optionalNumber(rates, "waiting_per_min", 0.0, 1_000_000.0));
        JSONObject breakdown = root.getJSONObject("breakdown");
        // The unknown array must be present and empty; any entry means part of the order was not
        // priced.
        if (breakdown.getJSONArray("unknown").length() != 0)
            throw new IllegalArgumentException("Не удалось учесть все условия заказа");
        double base = requireNumber(breakdown, "base", 0.0, 1_000_000.0);
        // When present, the coefficient must be at least 1.0.
        Double coefficient = optionalNumber(breakdown, "coefficient", 1.0, 100.0);
        Double pickup = optionalNumber(breakdown, "pickup", 0.0, 1_000_000.0);
        Double surge = optionalNumber(breakdown, "surge", 0.0, 1_000_000.0);
        // numbersEqual treats null as matching only null, so a 0.0 pickup does not match a null
        // one in request.facts.c.
        if (!numbersEqual(coefficient, request.facts.b)
                || !numbersEqual(pickup, request.facts.c)
                || !numbersEqual(surge, request.facts.d))
            throw new IllegalArgumentException("Сервер изменил доплаты из карточки");
        JSONObject quoteOptions = breakdown.getJSONObject("options");
        LinkedHashMap<String, Double> options = parseOptions(quoteOptions);
        // Every option price must match the card's price or, failing that, the tariff's rate.
        if (!options.keySet().equals(request.facts.e)
                || !options.isEmpty() && !options.entrySet().stream().allMatch(option -> {
                    // A key missing from request.facts.f falls back to tariffRates.childSeats; a
                    // key found in neither fails, and equality is exact, so 300.0 against 300.004
                    // fails.
                    Double expected = (Double) request.facts.f.get(option.getKey());
                    if (expected == null) expected = (Double) tariffRates.childSeats.get(option.getKey());
                    return expected != null && expected.doubleValue() == option.getValue();
                }))
            throw new IllegalArgumentException("Не все опции включены в цену");
        // BigDecimal.valueOf uses each double's shortest decimal form, so the sum avoids binary
        // noise. Example: base 400, coefficient 1.5, options 100, pickup 50, surge null gives 600
        // + 100 + 50 = 750; a price of 750.01 passes and 750.02 fails.
        BigDecimal sum = BigDecimal.valueOf(base)
                .multiply(BigDecimal.valueOf(coefficient != null ? coefficient : 1.0));
        for (double option : options.values()) sum = sum.add(BigDecimal.valueOf(option));
        sum = sum.add(BigDecimal.valueOf(pickup != null ? pickup : 0.0))
                .add(BigDecimal.valueOf(surge != null ? surge : 0.0));
        // has() is true even for a JSON null value, so either key present in any form rejects the
        // response.
        if (root.has("base_calibration") || root.has("calibration"))
            throw new IllegalArgumentException("Средняя поправка к цене отключена");
        if (sum.subtract(BigDecimal.valueOf(price)).abs().compareTo(new BigDecimal("0.01")) > 0)
            throw new IllegalArgumentException("Итог сервера не совпадает с составом цены");
        // The options map built here is reused below as the required key set of the comparison
        // block.
        FareBreakdown fareBreakdown = new FareBreakdown(base, coefficient, options, pickup, surge, CollectionsKt.emptyList());
        // Captured once as the reference time for the traffic freshness check.
        Instant fetchedAt = Instant.now();
        TrafficEstimate traffic = null;
        // Without traffic_estimate, traffic stays null and none of these checks run.
        if (root.has("traffic_estimate")) {
            JSONObject estimate = root.getJSONObject("traffic_estimate");
            if (!Objects.equals(estimate.optString("method"), "city_score_time_and_base_v2"))
                throw new IllegalArgumentException("Неизвестная поправка времени");
            // traffic must be exactly Boolean false, so a missing key or the string "false"
            // rejects the estimate.
            if (!Objects.equals(root.opt("traffic"), Boolean.FALSE))
                throw new IllegalArgumentException("Нельзя повторно учитывать пробки");
            if (!root.optBoolean("calibration_city_confirmed"))
                throw new IllegalArgumentException("Город пробок не подтверждён");
            // The estimate's zone must be non-blank and equal to the quote's own zone_id.
            if (isBlank(estimate.optString("zone_id"))
                    || !Objects.equals(estimate.optString("zone_id"), root.optString("zone_id")))
                throw new IllegalArgumentException("Пробки другого города");
            // After trimming, the source must be 1 to 200 characters long.
            int sourceLength = trim(estimate.optString("source")).length();
            if (1 > sourceLength || sourceLength >= 201)
                throw new IllegalArgumentException("Нет источника пробок");
            String observedAt = estimate.getString("observed_at");
            if (observedAt.length() > 40)
                throw new IllegalArgumentException("Failed requirement.");
            // The age is in whole seconds and must lie between -60 and 600 inclusive: an estimate
            // observed 600 seconds ago passes, 601 fails, and up to a minute in the future is
            // tolerated.
            long age = Duration.between(Instant.parse(observedAt), fetchedAt).getSeconds();
            if (-60L > age || age >= 601L)
                throw new IllegalArgumentException("Балл пробок устарел");
            // The score must be a whole number from 0 to 10, so 5.5 or 11 is rejected.
            double score = OrderRegistry.readNumber(estimate, "score");
            if (!(0.0 <= score && score <= 10.0) || score != (int) score)
                throw new IllegalArgumentException("Failed requirement.");
            // Scores 0–3 give 0%, 4–5 give 10%, 6–7 give 20%, 8–9 give 30% and 10 gives 40%.
            int scoreInt = (int) score;
            // Whole score 0..10 maps to a fixed delay percentage.
            int percent = scoreInt < 4 ? 0 : 4 <= scoreInt && scoreInt < 6 ? 10
                    : 6 <= scoreInt && scoreInt < 8 ? 20 : 8 <= scoreInt && scoreInt < 10 ? 30
                    : scoreInt == 10 ? 40 : -1;
            if (percent == -1) throw new IllegalStateException("Некорректный балл пробок");
            // The server's own percent must equal the derived one exactly.
            double estimatePercent = OrderRegistry.readNumber(estimate, "percent");
            if (estimatePercent != (double) percent)
                throw new IllegalArgumentException("Failed requirement.");
            double baseDuration = OrderRegistry.readNumber(estimate, "base_duration_min");
            double delay = OrderRegistry.readNumber(estimate, "delay_min");
            if (!(0.0 < baseDuration && baseDuration <= 100_000.0) || !(delay >= 0.0))
                throw new IllegalArgumentException("Failed requirement.");
            if (!(root.opt("duration_min") instanceof Number))
                throw new IllegalArgumentException("Failed requirement.");
            double responseDuration = root.getDouble("duration_min");
            // delay must equal baseDuration × percent / 100, and duration_min must equal
            // baseDuration + delay, both within 0.001. Example: 30 minutes at score 6 (20%) needs
            // a delay of 6 and a duration_min of 36.
            if (Double.isInfinite(responseDuration) || Double.isNaN(responseDuration)
                    || !(Math.abs(delay - baseDuration * estimatePercent / 100.0) <= 0.001)
                    || !(Math.abs(responseDuration - baseDuration - delay) <= 0.001))
                throw new IllegalArgumentException("Время не совпадает с поправкой");
            double openingBase = OrderRegistry.readNumber(estimate, "original_base");
            double originalPrice = OrderRegistry.readNumber(estimate, "original_price");
            // breakdown, coefficient and price are re-read from root here; a null coefficient
            // counts as 1.0.
            JSONObject quoteBreakdown = root.getJSONObject("breakdown");
            double adjustedBase = quoteBreakdown.getDouble("base");
            double coefficientValue = quoteBreakdown.isNull("coefficient") ? 1.0
                    : quoteBreakdown.getDouble("coefficient");
            double priceValue = root.getDouble("price");
            if (!(0.0 < openingBase && 0.0 < originalPrice)
                    || Double.isInfinite(adjustedBase) || Double.isNaN(adjustedBase)
                    || Double.isInfinite(coefficientValue) || Double.isNaN(coefficientValue)
                    || !(coefficientValue >= 1.0)
                    || Double.isInfinite(priceValue) || Double.isNaN(priceValue))
                throw new IllegalArgumentException("Failed requirement.");
            // Example: original_base 500 at 20% needs base 600; with coefficient 1.5 the price
            // must exceed original_price by (600 − 500) × 1.5 = 150, within 0.01.
            if (!(Math.abs(adjustedBase - openingBase * (1.0 + estimatePercent / 100.0)) <= 0.01))
                throw new IllegalArgumentException("Поправка базы не совпадает с пробками");
            if (!(Math.abs(priceValue - originalPrice
                    - (adjustedBase - openingBase) * coefficientValue) <= 0.01))
                throw new IllegalArgumentException("Пробки изменили доплаты");
            traffic = new TrafficEstimate(scoreInt, percent, baseDuration, delay);
        }
        // This runs outside the try below, so a failure here rejects the whole response.
        ChatInfo chatInfo = ChatNotifications.parse(root);
        // Taken from the system clock and default zone, and used only for the comparison's
        // valid_until check.
        LocalDate today = LocalDate.now();
        Double serviceComparisonPrice;
        // An invalid comparison block only drops the comparison price.
        try {
            JSONObject comparison = root.optJSONObject("service_comparison");
            // If any of these conditions is false, the comparison price is null without an error.
            if (comparison != null && comparison.optBoolean("available")
                    && request.selection.provider.equals("yandex")
                    && ComparisonRules.isComparable(request.facts)) {
                // The comparison needs calibration_city_confirmed, as the traffic block does.
                if (!root.optBoolean("calibration_city_confirmed"))
                    throw new IllegalArgumentException("Failed requirement.");
                String normalizedServiceCode = ActivityHelper.normalizeCode(request.selection.code);
                if (normalizedServiceCode == null) throw new IllegalArgumentException("Failed requirement.");
                String quoteZoneId = root.getString("zone_id");
                if (comparison.getInt("schema_version") != 1
                        || !Objects.equals(comparison.getString("request_id"), request.id))
                    throw new IllegalArgumentException("Failed requirement.");
                if (!Objects.equals(comparison.getString("zone_id"), quoteZoneId)
                        || !Objects.equals(comparison.getString("code"), normalizedServiceCode))
                    throw new IllegalArgumentException("Failed requirement.");
                // The URL must be a fixed prefix followed by the quote's zone and the normalized
                // service code.
                if (!Objects.equals(comparison.getString("source_url"),
                        "https://fasten.ru/" + quoteZoneId + "/tariff/" + normalizedServiceCode))
                    throw new IllegalArgumentException("Failed requirement.");
                // A valid_until equal to today still passes; yesterday fails.
                if (LocalDate.parse(comparison.getString("valid_until")).isBefore(today))
                    throw new IllegalArgumentException("Failed requirement.");
                // Distance and duration must equal the main quote exactly as doubles, with no
                // tolerance.
                if (ActivityHelper.numberOf(comparison, "distance_km") != root.getDouble("distance_km")
                        || ActivityHelper.numberOf(comparison, "duration_min") != root.getDouble("duration_min"))
                    throw new IllegalArgumentException("Failed requirement.");
                JSONObject comparisonBreakdown = comparison.getJSONObject("breakdown");
                if (comparisonBreakdown.getJSONArray("unknown").length() != 0)
                    throw new IllegalArgumentException("Failed requirement.");
                // A null coefficient, pickup or surge in the main quote must appear here as 1.0,
                // 0.0 and 0.0 respectively.
                if (ActivityHelper.numberOf(comparisonBreakdown, "coefficient") != (coefficient != null ? coefficient : 1.0)
                        || ActivityHelper.numberOf(comparisonBreakdown, "pickup") != (pickup != null ? pickup : 0.0)
                        || ActivityHelper.numberOf(comparisonBreakdown, "surge") != (surge != null ? surge : 0.0))
                    throw new IllegalArgumentException("Failed requirement.");
                JSONObject optionsJson = comparisonBreakdown.getJSONObject("options");
                Set<String> comparisonKeys = new LinkedHashSet<>();
                Iterator<String> keyIterator = optionsJson.keys();
                while (keyIterator.hasNext()) comparisonKeys.add(keyIterator.next());
                // The comparison must price exactly the same option keys as the main breakdown.
                if (!comparisonKeys.equals(options.keySet()))
                    throw new IllegalArgumentException("Failed requirement.");
                double optionsSum = 0.0;
                Iterator<String> optionKeys = optionsJson.keys();
                while (optionKeys.hasNext()) {
                    String option = optionKeys.next();
                    double amount = ActivityHelper.numberOf(optionsJson, option);
                    Double expected = (Double) request.facts.f.get(option);
                    // Only options with a value in request.facts.f are checked; unlike the main
                    // check, the tariff rates are not consulted.
                    if (expected != null && expected != amount)
                        throw new IllegalArgumentException("Failed requirement.");
                    optionsSum += amount;
                }
                // The total is computed in plain doubles and must match a positive price within
                // 0.01.
                double comparisonTotal = ActivityHelper.numberOf(comparisonBreakdown, "base")
                        * ActivityHelper.numberOf(comparisonBreakdown, "coefficient")
                        + ActivityHelper.numberOf(comparisonBreakdown, "pickup")
                        + ActivityHelper.numberOf(comparisonBreakdown, "surge") + optionsSum;
                serviceComparisonPrice = ActivityHelper.numberOf(comparison, "price");
                if (!(serviceComparisonPrice > 0.0)
                        || !(Math.abs(serviceComparisonPrice - comparisonTotal) <= 0.01))
                    throw new IllegalArgumentException("Failed requirement.");
            } else {
                serviceComparisonPrice = null;
            }
        } catch (Throwable invalidComparison) {
            // Any failure, whether a missing JSON key, a parse error or a failed check, discards
            // only the comparison price.
            serviceComparisonPrice = null;
        }
        // points are returned beside the quote rather than inside it.
        Quote quote = new Quote(price, distance, duration, city, sourceUrl, tariffRates,
                fareBreakdown, request.selection, traffic, chatInfo, serviceComparisonPrice);
        return new Response(quote, points);
    }

    /**
     * An empty object yields an empty map; the first key outside allowedOptions, or a value
     * outside 0 to 1,000,000, throws.
     */
    public static LinkedHashMap<String, Double> parseOptions(JSONObject options) throws JSONException {
        LinkedHashMap<String, Double> result = new LinkedHashMap<>();
        Iterator<String> keys = options.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!allowedOptions.contains(key))
                throw new IllegalArgumentException("Неизвестная опция в ответе");
            result.put(key, requireNumber(options, key, 0.0, 1_000_000.0));
        }
        return result;
    }

    public static double requireNumber(JSONObject object, String key, double minimum, double maximum)
            throws JSONException {
        // The type check comes first because getDouble would also convert a numeric string such as
        // "12".
        if (!(object.opt(key) instanceof Number))
            throw new IllegalArgumentException(
                    ("В ответе нет числа: " + key).toString());
        double value = object.getDouble(key);
        // NaN and infinities are rejected and both bounds are inclusive, so a value equal to
        // minimum or maximum passes.
        if (Double.isInfinite(value) || Double.isNaN(value) || !(minimum <= value)
                || !(value <= maximum))
            throw new IllegalArgumentException(("Некорректное число в ответе: " + key).toString());
        return value;
    }

    public static Double optionalNumber(JSONObject object, String key, double minimum, double maximum)
            throws JSONException {
        // A missing key throws, a JSON null returns null, and any other value must pass
        // requireNumber's range check.
        if (object.has(key))
            return object.isNull(key) ? null : requireNumber(object, key, minimum, maximum);
        throw new IllegalArgumentException(
                ("В ответе нет поля: " + key).toString());
    }

    public static String requireString(JSONObject object, String key, int maximumLength) {
        Object value = object.opt(key);
        // Non-strings, strings made only of whitespace (Unicode spaces included) and strings
        // longer than maximumLength UTF-16 units are rejected; a valid value is returned
        // untrimmed.
        if (!(value instanceof String) || isBlank((CharSequence) value)
                || ((String) value).length() > maximumLength)
            throw new IllegalArgumentException(
                    ("Некорректное поле ответа: " + key).toString());
        return (String) value;
    }

    public static boolean isValidCoordinate(double latitude, double longitude) {
        // Non-finite values are rejected first, then both ranges are inclusive, so (90, 180) and
        // (-90, -180) are valid.
        return Double.isInfinite(latitude) || Double.isNaN(latitude) || Double.isInfinite(longitude)
                || Double.isNaN(longitude) ? false
                : -90.0 <= latitude && latitude <= 90.0 && -180.0 <= longitude && longitude <= 180.0;
    }

    // Nullable numbers are equal when both are null or both hold the same value.
    private static boolean numbersEqual(Double first, Double second) {
        // Example: null against 0.0 is false, and 2.0 against 2.0 is true.
        return first == null ? second == null : second != null && first.doubleValue() == second.doubleValue();
    }

    // Whitespace as Kotlin defines it: Java whitespace or a Unicode space character.
    private static boolean isWhitespaceChar(char ch) {
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }

    private static boolean isBlank(CharSequence text) {
        // An empty sequence skips the loop and counts as blank.
        for (int i = 0; i < text.length(); i++) {
            if (!isWhitespaceChar(text.charAt(i))) return false;
        }
        return true;
    }

    private static String trim(CharSequence text) {
        int start = 0;
        // For an all-whitespace input such as "  ", start ends at 2 and end at 1, so
        // subSequence(2, 2) returns an empty string; an empty input gives subSequence(0, 0).
        int end = text.length() - 1;
        while (start <= end && isWhitespaceChar(text.charAt(start))) start++;
        while (end >= start && isWhitespaceChar(text.charAt(end))) end--;
        return text.subSequence(start, end + 1).toString();
    }
}
