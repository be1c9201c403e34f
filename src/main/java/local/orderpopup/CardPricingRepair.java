/*
 * Reads three pricing facts from the text lines of an order card: a multiplier coefficient, a
 * pickup fee and a surge amount. It folds them into an existing PricingFacts, and it also overlays
 * fleet-supplied pricing taken from an order JSON. parse normalizes the lines and runs the
 * patterns over each one, collecting every distinct candidate per fact into a set. A fact keeps a
 * value only when exactly one distinct candidate was seen, and becomes null when several disagree.
 * Facts with no candidates keep what current held. mergeFleet applies only when the fleet block
 * names the same order id as the order itself.
 */
package local.orderpopup;

import app.orders.PricingFacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class CardPricingRepair {
    /**
     * Spaces are allowed as thousands separators and either comma or dot as the decimal mark, e.g.
     * "1 250,50"; number() strips the spaces before parsing.
     */
    private static final String MONEY = "(\\d[\\d ]*(?:[.,]\\d+)?)";
    private static final String NUMBER = "(\\d+(?:[.,]\\d+)?)";
    private static final String CURRENCY = "(?:₽|руб\\.?|рублей|рубля|рубль|р\\.?)";
    /**
     * Accepts both "x1.5" and "1.5x" with a Latin x, a Cyrillic х or ×, optionally after the
     * coefficient word; exactly one of groups 1 and 2 is set on a match.
     */
    private static final Pattern MULTIPLIER =
            Pattern.compile("^(?:(?:повышающий )?коэффициент\\s*:?\\s*)?(?:[xх×]\\s*" + NUMBER + "|" + NUMBER + "\\s*[xх×])$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Covers the coefficient word followed by a bare number with no multiplication sign.
     */
    private static final Pattern NAMED_MULTIPLIER = Pattern.compile("^(?:повышающий )?коэффициент\\s*:?\\s*" + NUMBER + "$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Requires a leading plus, then an optional currency and an optional trailing accept word,
     * e.g. "+120 ₽ принять" gives group 1 "120".
     */
    private static final Pattern PLUS = Pattern.compile("^\\+\\s*" + MONEY + "\\s*" + CURRENCY + "?(?:\\s+принять)?$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Same shape as PLUS but the plus sign is optional, so a plain "350 р." also matches.
     */
    private static final Pattern PRICE = Pattern.compile("^\\+?\\s*" + MONEY + "\\s*" + CURRENCY + "?$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Group 1 holds the text after the label and is null when the label stands alone. No case flag
     * is needed here because normalize already lowercased the line.
     */
    private static final Pattern PICKUP = Pattern.compile("^(?:платная|дальняя) подача(?:\\s*[:—–-]?\\s*(.*))?$");
    private static final Pattern SURGE = Pattern.compile("^(?:надбавка к поездке|надбавка к стоимости|надбавка за спрос|надбавка|доплата за спрос)(?:\\s*[:—–-]?\\s*(.*))?$");
    /**
     * Only records that some coefficient appeared, even one that failed to parse, so parse does
     * not invent a default of 1.0 in that case.
     */
    private static final Pattern COEFFICIENT_MARKER = Pattern.compile("коэффициент|^[xх×](?:\\s|\\d|$)|\\d\\s*[xх×]$");
    /**
     * Compared against whole normalized lines, so these must stay lowercase with ё already folded
     * to е.
     */
    private static final Set<String> OPTION_LABELS = new HashSet<>(Arrays.asList(
            "детское кресло", "с детским креслом", "бустер", "с бустером",
            "2 детских кресла", "два детских кресла", "с питомцем", "перевозка животного",
            "перевозка домашнего животного", "с лыжами", "с лыжами или сноубордом",
            "перевозка лыж или сноуборда"));

    /**
     * Lowercases, folds ё to е, maps no-break, narrow and zero-width spaces to plain spaces and
     * the minus sign to a hyphen. It then splits on line breaks and bullet dots and collapses
     * whitespace. Non-text items and empty pieces are dropped, e.g. "Подача · 50 ₽" becomes
     * "подача" and "50 ₽".
     */
    private static List<String> normalize(List<?> texts) {
        List<String> lines = new ArrayList<>();
        for (Object item : texts) {
            if (!(item instanceof CharSequence)) continue;
            String merged = item.toString().toLowerCase(Locale.ROOT)
                    .replace('ё', 'е')
                    .replace('\u00A0', ' ')
                    .replace('\u202F', ' ')
                    .replace('\u2212', '-')
                    .replace('\u200B', ' ');
            for (String part : merged.split("[\\r\\n·•]+")) {
                String line = part.trim().replaceAll("\\s+", " ");
                if (!line.isEmpty()) lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Returns null for unparseable text, NaN, infinity, or a value outside the inclusive [min,
     * max]; e.g. "1 250,5" gives 1250.5.
     */
    private static Double number(String raw, double min, double max) {
        try {
            double value = Double.parseDouble(raw.replace(" ", "").replace(',', '.'));
            return !Double.isNaN(value) && !Double.isInfinite(value) && value >= min && value <= max
                    ? value : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The whole string must be one price, so "50 ₽ за км" yields null.
     */
    private static Double money(String raw) {
        Matcher match = PRICE.matcher(raw);
        return match.matches() ? number(match.group(1), 0, 100000) : null;
    }

    /**
     * Null when the set is empty or holds two or more distinct values.
     */
    private static Double unique(Set<Double> values) {
        return values.size() == 1 ? values.iterator().next() : null;
    }

    /** A pickup or surge label whose amount is on the next line, or an option label. */
    private static boolean feeLabel(String line) {
        Matcher fee = PICKUP.matcher(line);
        if (!fee.matches()) fee = SURGE.matcher(line);
        return fee.matches() && (fee.group(1) == null || fee.group(1).trim().isEmpty())
                || OPTION_LABELS.contains(line);
    }

    /**
     * Returns current unchanged when either argument is null.
     */
    public static PricingFacts parse(List<?> texts, PricingFacts current) {
        if (texts == null || current == null) return current;
        List<String> lines = normalize(texts);
        String tariff = null;
        // The last line that canonicalizes to this one tariff wins; no other tariff name changes
        // field a here.
        for (String line : lines) {
            String candidate = TariffAliasRepair.canonical(line);
            if ("Вместе".equals(candidate)) tariff = candidate;
        }
        if (tariff != null) current = new PricingFacts(tariff, current.b, current.c,
                current.d, current.e, current.f, current.g, current.h);

        // Sets keep distinct values only, so the same amount shown twice is not treated as
        // ambiguous.
        Set<Double> coefficients = new LinkedHashSet<>();
        Set<Double> pickups = new LinkedHashSet<>();
        Set<Double> surges = new LinkedHashSet<>();
        Set<Double> explicitSurges = new LinkedHashSet<>();
        boolean hasPickup = false;
        boolean hasSurge = false;
        boolean mentionsCoefficient = false;

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (COEFFICIENT_MARKER.matcher(line).find()) mentionsCoefficient = true;

            // A lone sign or coefficient word takes its number from the next line, e.g. "х" then
            // "1,4" becomes "х 1,4", which gives 1.4. That next line is scanned again on its own
            // turn, where a bare number does not match.
            String combined = line;
            if (Arrays.asList("×", "x", "х", "коэффициент", "коэффициент:", "повышающий коэффициент")
                    .contains(line) && i + 1 < lines.size()) {
                combined = line + " " + lines.get(i + 1);
            }
            Matcher multiplier = MULTIPLIER.matcher(combined);
            Double coefficient = null;
            if (multiplier.matches()) {
                String raw = multiplier.group(1) != null ? multiplier.group(1) : multiplier.group(2);
                // Values below 1 or above 100 are rejected and leave coefficient null.
                coefficient = number(raw, 1, 100);
            } else {
                Matcher named = NAMED_MULTIPLIER.matcher(combined);
                if (named.matches()) coefficient = number(named.group(1), 1, 100);
            }
            if (coefficient != null) coefficients.add(coefficient);

            // Free or near pickup, optionally shown as 0 in any currency form, counts as a pickup
            // of zero.
            if (line.matches("^(?:бесплатная|ближняя) подача(?:\\s*[:—–-]?\\s*0\\s*(?:₽|руб\\.?|рублей|рубля|рубль|р\\.?)?)?$")) {
                pickups.add(0.0);
                hasPickup = true;
            }
            Matcher pickup = PICKUP.matcher(line);
            if (pickup.matches()) {
                String valueText = pickup.group(1);
                // A label with no amount takes it from the next line. On the last line the empty
                // string fails money(), so nothing is added.
                if (valueText == null || valueText.trim().isEmpty()) {
                    valueText = i + 1 < lines.size() ? lines.get(i + 1) : "";
                }
                Double value = money(valueText);
                if (value != null) {
                    pickups.add(value);
                    hasPickup = true;
                }
            }

            Matcher surge = SURGE.matcher(line);
            if (surge.matches()) {
                String valueText = surge.group(1);
                if (valueText == null || valueText.trim().isEmpty()) {
                    valueText = i + 1 < lines.size() ? lines.get(i + 1) : "";
                }
                Double value = money(valueText);
                if (value != null) {
                    surges.add(value);
                    hasSurge = true;
                }
            }

            Matcher plus = PLUS.matcher(line);
            // A "+N" right after a pickup or surge label without its amount, or after an option
            // label, is that fee's amount, not a surge.
            if (plus.matches() && !feeLabel(i > 0 ? lines.get(i - 1) : "")) {
                // Only a "+N" whose previous line is not a fee or option label reaches here; on
                // the first line the empty previous text is never a label.
                Double value = number(plus.group(1), 0, 100000);
                if (value != null) {
                    surges.add(value);
                    // a "+N" amount next to the accept button is the offered surge
                    boolean explicit = line.endsWith("принять")
                            || (i + 1 < lines.size() && "принять".equals(lines.get(i + 1)))
                            || (i + 2 < lines.size() && lines.get(i + 1).matches("(?:₽|руб\\.?|рублей|рубля|рубль|р\\.?)")
                            && "принять".equals(lines.get(i + 2)));
                    if (explicit) explicitSurges.add(value);
                    hasSurge = true;
                }
            }
        }

        // Facts start from current, so anything not seen on this card keeps its earlier value.
        Double coefficient = current.b;
        Double pickup = current.c;
        Double surge = current.d;
        boolean coefficientDefaulted = current.g;
        boolean pickupDefaulted = current.h;
        // Any coefficient candidate replaces the old value, even when the candidates disagree and
        // unique gives null.
        if (!coefficients.isEmpty()) {
            coefficient = unique(coefficients);
            coefficientDefaulted = false;
        }
        if (hasPickup) {
            pickup = unique(pickups);
            pickupDefaulted = false;
        }
        // Amounts next to the accept button take priority, e.g. "+50" and "+80 принять" give
        // surges {50, 80} but explicit {80}, so surge is 80.
        if (hasSurge) surge = unique(!explicitSurges.isEmpty() ? explicitSurges : surges);
        // A surge with no coefficient text anywhere on the card implies a plain 1.0 multiplier,
        // flagged as defaulted.
        if (coefficient == null && !mentionsCoefficient && hasSurge && surge != null) {
            coefficient = 1.0;
            coefficientDefaulted = true;
        }

        // When nothing differs, the same instance comes back instead of an equal copy.
        if (Objects.equals(coefficient, current.b)
                && Objects.equals(pickup, current.c)
                && Objects.equals(surge, current.d)
                && coefficientDefaulted == current.g
                && pickupDefaulted == current.h) {
            return current;
        }
        return new PricingFacts(current.a, coefficient, pickup, surge, current.e, current.f,
                coefficientDefaulted, pickupDefaulted);
    }

    /**
     * Returns current untouched unless pricing_facts has the fleet source and a non-empty order_id
     * equal to the order's own.
     */
    public static PricingFacts mergeFleet(JSONObject order, PricingFacts current) {
        if (order == null || current == null) return current;
        JSONObject fleet = order.optJSONObject("pricing_facts");
        if (fleet == null
                || !"fleet_order_pricing".equals(fleet.optString("source"))
                || order.optString("order_id").isEmpty()
                || !order.optString("order_id").equals(fleet.optString("order_id"))) {
            return current;
        }
        Double coefficient = current.b;
        Double surge = current.d;
        boolean coefficientDefaulted = current.g;
        // Missing, non-numeric or out-of-range values come back null and leave the current fact as
        // it is.
        Double fleetCoefficient = jsonNumber(fleet, "coefficient", 1, 100);
        Double fleetSurge = jsonNumber(fleet, "surge", 0, 100000);
        if (fleetCoefficient != null) {
            // An absent flag counts as not defaulted.
            coefficientDefaulted = fleet.optBoolean("coefficient_defaulted", false);
            // a defaulted fleet coefficient does not replace one read from the card
            if (coefficientDefaulted && coefficient != null && !current.g) {
                coefficientDefaulted = current.g;
            } else {
                coefficient = fleetCoefficient;
            }
        }
        // Pickup, options and attributes always come from current; fleet data only touches
        // coefficient and surge.
        if (fleetSurge != null) surge = fleetSurge;
        return new PricingFacts(current.a, coefficient, current.c, surge,
                current.e, current.f, coefficientDefaulted, current.h);
    }

    /**
     * Only JSON numbers count; a string such as "1.5" is ignored.
     */
    private static Double jsonNumber(JSONObject data, String key, double min, double max) {
        Object value = data.opt(key);
        return value instanceof Number ? number(value.toString(), min, max) : null;
    }
}
