/*
 * Decides whether two free-text addresses, or two routes made of such addresses, name the same
 * places. parseAddress turns one comma-separated address into a pair of a street key and a city.
 * sameAddress compares two such pairs, and sameRoute applies sameAddress to the start, the end and
 * each stop in turn. The street key is lowercased, has some abbreviations expanded and house
 * prefixes dropped, and has its words sorted. An address that yields no street with a digit gets
 * no pair and never matches.
 */
package app.orders;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class AddressMatcher {
    /**
     * Case-insensitive. A street-type word counts only as a separate token: it must follow the
     * start or whitespace and be followed by whitespace or the end. So "ул.ленина", written
     * without a space, is not recognised as naming a street type.
     */
    public static final Regex streetTypePattern = new Regex("(?i)(?:^|\\s)(улица|ул\\.?|проспект|просп\\.?|пр-т|переулок|пер\\.?|шоссе|набережная|наб\\.?|бульвар|бул\\.?|площадь|пл\\.?)(?:\\s|$)");

    // Streets must match; cities only where both addresses name one
    public static boolean sameAddress(String a, String b) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        Pair pa = parseAddress(a);
        // An address that cannot be parsed never matches, not even an identical string.
        if (pa == null) {
            return false;
        }
        Pair pb = parseAddress(b);
        if (pb == null) {
            return false;
        }
        if (Intrinsics.areEqual(pa.getFirst(), pb.getFirst())) {
            if (StringsKt.isBlank((CharSequence) pa.getSecond()) || StringsKt.isBlank((CharSequence) pb.getSecond())) {
                return true;
            }
            if (Intrinsics.areEqual(pa.getSecond(), pb.getSecond())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both ends must match by sameAddress, and the stops must match one to one in the same order.
     * A different number of stops fails at once, and the same stops in another order do not match.
     */
    public static boolean sameRoute(String from, String to, List<String> stops, String apiFrom, String apiTo, List<String> apiStops) {
        Intrinsics.checkNotNullParameter(from, "from");
        Intrinsics.checkNotNullParameter(to, "to");
        Intrinsics.checkNotNullParameter(stops, "stops");
        if (sameAddress(from, apiFrom) && sameAddress(to, apiTo)) {
            if (stops.size() != apiStops.size()) {
                return false;
            }
            List pairs = CollectionsKt.zip(stops, apiStops);
            // With no stops, the two ends alone decide the result.
            if (!pairs.isEmpty()) {
                Iterator it = pairs.iterator();
                while (it.hasNext()) {
                    Pair pair = (Pair) it.next();
                    if (!sameAddress((String) pair.getFirst(), (String) pair.getSecond())) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    // Splits an address into its normalized street and its city
    public static Pair parseAddress(String address) {
        // Locale.ROOT keeps lowercasing independent of the device language.
        String lower = address.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
        // Folding ё into е gives both spellings the same key before the address is cut at commas.
        Iterable parts = StringsKt.split(lower.replace('ё', 'е'), new char[]{','}, false, 0);
        ArrayList allParts = new ArrayList();
        for (String part : (Iterable<String>) parts) {
            allParts.add(StringsKt.trim((CharSequence) part).toString());
        }
        ArrayList sourceList = new ArrayList();
        for (Object part : allParts) {
            if (!StringsKt.isBlank((String) part)) {
                sourceList.add(part);
            }
        }
        // Empty or comma-only input leaves no parts and yields null.
        if (sourceList.isEmpty()) {
            return null;
        }
        // The street starts at the first part naming a street type, else at the first part
        Iterator namedParts = sourceList.iterator();
        int streetStart = 0;
        while (true) {
            if (!namedParts.hasNext()) {
                streetStart = -1;
                break;
            }
            String part = (String) namedParts.next();
            if (streetTypePattern.containsMatchIn(part)) {
                break;
            }
            streetStart++;
        }
        // When no part names a street type, the street is taken to start at the first part.
        if (streetStart < 0) {
            streetStart = 0;
        }
        // ...and ends at the first part from there that holds a digit
        Integer streetEnd = null;
        // Example: "г. Москва, ул. Ленина, д. 5" gives the parts "г. москва", "ул. ленина" and "д.
        // 5". streetStart is 1, and the first part from there with a digit is at index 2.
        for (int index = streetStart; index < sourceList.size(); index++) {
            if (Pattern.compile("\\d").matcher((CharSequence) sourceList.get(index)).find()) {
                streetEnd = index;
                break;
            }
        }
        // Without a digit at or after the street start there is no house number, and the address
        // is rejected.
        if (streetEnd == null) {
            return null;
        }
        int afterStreet = streetEnd.intValue() + 1;
        List rest = CollectionsKt.drop(sourceList, afterStreet);
        ArrayList buildingParts = new ArrayList();
        for (Object item : rest) {
            String text = (String) item;
            Intrinsics.checkNotNullParameter(text, "input");
            // Only the unbroken run of parts right after the house number that begin with a
            // building word from this pattern joins the street. The first other part ends the run
            // and becomes the city candidate.
            if (!Pattern.compile("^(корпус|корп\\.?|к\\.|строение|стр\\.?|литера|лит\\.)(?:\\s|$)").matcher(text).find()) {
                break;
            }
            buildingParts.add(item);
        }
        List streetParts = CollectionsKt.plus(sourceList.subList(streetStart, afterStreet), buildingParts);
        String normalized = String.join(" ", streetParts);
        // Street, avenue, lane and embankment abbreviations are expanded to full words, so
        // written-out and short forms can give the same key. Each abbreviation is replaced only
        // when whitespace follows it.
        Pattern streetAbbr = Pattern.compile("\\bул\\.?\\s");
        Intrinsics.checkNotNullExpressionValue(streetAbbr, "compile(...)");
        String withStreet = streetAbbr.matcher(normalized).replaceAll("улица ");
        Intrinsics.checkNotNullExpressionValue(withStreet, "replaceAll(...)");
        Pattern avenueAbbr = Pattern.compile("\\bпросп\\.?\\s|пр-т\\s");
        Intrinsics.checkNotNullExpressionValue(avenueAbbr, "compile(...)");
        String withAvenue = avenueAbbr.matcher(withStreet).replaceAll("проспект ");
        Intrinsics.checkNotNullExpressionValue(withAvenue, "replaceAll(...)");
        Pattern laneAbbr = Pattern.compile("\\bпер\\.?\\s");
        Intrinsics.checkNotNullExpressionValue(laneAbbr, "compile(...)");
        String withLane = laneAbbr.matcher(withAvenue).replaceAll("переулок ");
        Intrinsics.checkNotNullExpressionValue(withLane, "replaceAll(...)");
        Pattern embankmentAbbr = Pattern.compile("\\bнаб\\.?\\s");
        Intrinsics.checkNotNullExpressionValue(embankmentAbbr, "compile(...)");
        String withEmbankment = embankmentAbbr.matcher(withLane).replaceAll("набережная ");
        Intrinsics.checkNotNullExpressionValue(withEmbankment, "replaceAll(...)");
        // House prefixes are removed together with the spaces after them, leaving only the number.
        Pattern housePrefix = Pattern.compile("\\b(?:дом|д\\.)\\s*");
        Intrinsics.checkNotNullExpressionValue(housePrefix, "compile(...)");
        String withoutHouse = housePrefix.matcher(withEmbankment).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(withoutHouse, "replaceAll(...)");
        // Dots and runs of whitespace collapse to one space, so "ленина  5." and "ленина 5" agree
        // after the trim.
        Pattern separators = Pattern.compile("[.\\s]+");
        Intrinsics.checkNotNullExpressionValue(separators, "compile(...)");
        String collapsed = separators.matcher(withoutHouse).replaceAll(" ");
        Intrinsics.checkNotNullExpressionValue(collapsed, "replaceAll(...)");
        String street = StringsKt.trim((CharSequence) collapsed).toString();
        // A key shorter than five characters is rejected as null.
        if (street.length() < 5) {
            return null;
        }
        // The city is first looked for in the first part after the building parts.
        String city = (String) CollectionsKt.firstOrNull(CollectionsKt.drop(rest, buildingParts.size()));
        if (city == null) {
            // Otherwise the city is the part just before the street start: "г. москва" in the
            // example above, which the prefix strip turns into "москва". With streetStart 0 and
            // nothing after the street, the city stays empty.
            List reversed = CollectionsKt.take(sourceList, streetStart);
            city = (String) (!reversed.isEmpty() ? reversed.get(reversed.size() - 1) : null);
        }
        String safeCity = city == null ? "" : city;
        Pattern cityPrefix = Pattern.compile("^г(?:\\.\\s*|\\s+)");
        Intrinsics.checkNotNullExpressionValue(cityPrefix, "compile(...)");
        // Strips a leading city-abbreviation prefix, which a dot or a space ends, so a city name
        // that starts with the same letter keeps it.
        String withoutCityPrefix = cityPrefix.matcher(safeCity).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(withoutCityPrefix, "replaceAll(...)");
        String cleanCity = StringsKt.trim((CharSequence) withoutCityPrefix).toString();
        // Sorting the words makes "ленина улица 5" and "улица ленина 5" give the same key.
        Iterable words = CollectionsKt.sorted(StringsKt.split(street, new char[]{' '}, false, 0));
        String streetNorm = String.join(" ", words);
        return new Pair(streetNorm, cleanCity);
    }
}
