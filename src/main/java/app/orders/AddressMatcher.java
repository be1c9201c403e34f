package app.orders;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

/**
 * Compares addresses and routes by a normalized street and city, not by raw text.
 */
public abstract class AddressMatcher {
    /**
     * Street-type words count only as whole words, bounded by whitespace or the ends of a
     * comma-separated part.
     */
    public static final I2.h_2 streetTypePattern = new I2.h_2("(?i)(?:^|\\s)(улица|ул\\.?|проспект|просп\\.?|пр-т|переулок|пер\\.?|шоссе|набережная|наб\\.?|бульвар|бул\\.?|площадь|пл\\.?)(?:\\s|$)");

    // Streets must match; cities only where both addresses name one
    public static boolean sameAddress(String a, String b) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        Pair pa = parseAddress(a);
        if (pa == null) {
            return false;
        }
        Pair pb = parseAddress(b);
        if (pb == null) {
            return false;
        }
        if (Intrinsics.areEqual(pa.getFirst(), pb.getFirst())) {
            // An empty city on either side leaves the street alone to decide.
            if (I2.k_2.V((CharSequence) pa.getSecond()) || I2.k_2.V((CharSequence) pb.getSecond())) {
                return true;
            }
            if (Intrinsics.areEqual(pa.getSecond(), pb.getSecond())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both endpoints must match, and the stop lists must have equal length before any stop is
     * compared.
     */
    public static boolean sameRoute(String from, String to, List<String> stops, String apiFrom, String apiTo, List<String> apiStops) {
        Intrinsics.checkNotNullParameter(from, "from");
        Intrinsics.checkNotNullParameter(to, "to");
        Intrinsics.checkNotNullParameter(stops, "stops");
        if (sameAddress(from, apiFrom) && sameAddress(to, apiTo)) {
            if (stops.size() != apiStops.size()) {
                return false;
            }
            ArrayList pairs = o2.h_2.Z0(stops, apiStops);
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
        // Locale.ROOT keeps lowercasing the same on every device locale.
        String lower = address.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
        Iterable parts = I2.k_2.f0(I2.s_2.K(lower, 'ё', 'е'), new char[]{','});
        ArrayList allParts = new ArrayList(o2.j_2.s0(parts));
        for (String part : (Iterable<String>) parts) {
            allParts.add(I2.k_2.n0(part).toString());
        }
        ArrayList sourceList = new ArrayList();
        for (Object part : allParts) {
            if (!I2.k_2.V((String) part)) {
                sourceList.add(part);
            }
        }
        // Null means the text gives no usable address, and sameAddress then reports no match.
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
            if (streetTypePattern.a(part)) {
                break;
            }
            streetStart++;
        }
        // With no street-type word, the street starts at the first part.
        if (streetStart < 0) {
            streetStart = 0;
        }
        // ...and ends at the first part from there that holds a digit
        Iterator streetIndexIt = q0.x_2.d0(streetStart, sourceList.size()).iterator();
        Object next;
        do {
            F2.b_2 indices = (F2.b_2) streetIndexIt;
            if (!indices.i) {
                next = null;
                break;
            }
            next = indices.next();
        } while (!Pattern.compile("\\d").matcher((CharSequence) sourceList.get(((Number) next).intValue())).find());
        Integer streetEnd = (Integer) next;
        // No part from the street onward holds a digit, so there is no house number and the
        // address is rejected.
        if (streetEnd == null) {
            return null;
        }
        int afterStreet = streetEnd.intValue() + 1;
        List rest = o2.h_2.z0(afterStreet, sourceList);
        ArrayList buildingParts = new ArrayList();
        for (Object item : rest) {
            String text = (String) item;
            Intrinsics.checkNotNullParameter(text, "input");
            // Only consecutive building-suffix parts right after the house number join the street.
            // The first other part ends the scan, and that part and later ones are left for the
            // city.
            if (!Pattern.compile("^(корпус|корп\\.?|к\\.|строение|стр\\.?|литера|лит\\.)(?:\\s|$)").matcher(text).find()) {
                break;
            }
            buildingParts.add(item);
        }
        List streetParts = o2.h_2.K0(sourceList.subList(streetStart, afterStreet), buildingParts);
        String normalized = o2.h_2.G0(streetParts, " ", null, null, null, 62);
        // Abbreviations expand only when whitespace follows them. This runs before the separator
        // collapse, which would otherwise alter the dots and spaces these patterns rely on.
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
        Pattern housePrefix = Pattern.compile("\\b(?:дом|д\\.)\\s*");
        Intrinsics.checkNotNullExpressionValue(housePrefix, "compile(...)");
        // The house prefix is removed, so "д. 5" and "5" normalize alike.
        String withoutHouse = housePrefix.matcher(withEmbankment).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(withoutHouse, "replaceAll(...)");
        Pattern separators = Pattern.compile("[.\\s]+");
        Intrinsics.checkNotNullExpressionValue(separators, "compile(...)");
        String collapsed = separators.matcher(withoutHouse).replaceAll(" ");
        Intrinsics.checkNotNullExpressionValue(collapsed, "replaceAll(...)");
        String street = I2.k_2.n0(collapsed).toString();
        // Streets shorter than 5 characters after normalization are rejected.
        if (street.length() < 5) {
            return null;
        }
        // The city comes from the parts left after the building parts. If none is found, the
        // fallback uses sourceList and streetStart.
        String city = (String) o2.h_2.D0(o2.h_2.z0(buildingParts.size(), rest));
        if (city == null) {
            List reversed = o2.h_2.Q0(sourceList, streetStart);
            city = (String) (!reversed.isEmpty() ? reversed.get(reversed.size() - 1) : null);
        }
        // A missing city becomes an empty string, so the returned pair never holds null.
        String safeCity = city == null ? "" : city;
        Pattern cityPrefix = Pattern.compile("^г\\.?\\s*");
        Intrinsics.checkNotNullExpressionValue(cityPrefix, "compile(...)");
        // Strips a leading city-abbreviation prefix, along with its optional dot and spaces.
        String withoutCityPrefix = cityPrefix.matcher(safeCity).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(withoutCityPrefix, "replaceAll(...)");
        String cleanCity = I2.k_2.n0(withoutCityPrefix).toString();
        Iterable words = o2.h_2.O0(I2.k_2.f0(street, new char[]{' '}));
        String streetNorm = o2.h_2.G0(words, " ", null, null, null, 62);
        return new Pair(streetNorm, cleanCity);
    }
}
