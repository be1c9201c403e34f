/*
 * Turns order-screen text into data in two ways. MessageParser is a one-argument function whose
 * kind, fixed at construction, picks one small transform: line tests, hex formatting of a byte,
 * PriceItem field reads, and regex-based extraction of ruble amounts, distances and minutes. Kind
 * 18 builds a lazy match sequence mapped through another instance of kind 25. The static parse
 * walks a list of lines once, collecting order-data lines, one FareItem per ruble amount and the
 * first amount into a Parsed result.
 */
package parsing;

import app.orders.PriceItem;
import model.FareItem;

import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util2.AppHelpers;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import local.orderpopup.YandexProAccessibilityService;

/**
 * Each instance is a stateless Function1; invoke casts its argument to the type its kind expects,
 * so an argument of another type throws ClassCastException.
 */
public final class MessageParser implements Function1 {
    /**
     * Selects the branch of invoke; 1 to 28 have their own case, and any other value, 0 included,
     * falls to the default surcharge parse.
     */
    public final int kind;

    public MessageParser(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 1:
                String str = (String) obj;
                Intrinsics.checkNotNullParameter(str, "line");
                // Case-sensitive prefix test; kind 26 does exactly the same.
                return Boolean.valueOf(StringsKt.startsWith(str, "Пробки:", false));
            case 2:
                String line = (String) obj;
                Intrinsics.checkNotNullParameter(line, "it");
                return Boolean.valueOf(StringsKt.contains(line, "Наш расчёт:", false) || StringsKt.contains(line, "Поездка:", false));
            case 3:
                Object[] objArr = new Object[1];
                byte byteValue = ((Byte) obj).byteValue();
                // The & 255 mask turns a negative byte into 0..255 so %02x prints two digits, e.g.
                // (byte) -1 gives "ff"; kinds 4, 7 and 13 repeat this.
                objArr[0] = Integer.valueOf(byteValue & 255);
                return String.format("%02x", Arrays.copyOf(objArr, 1));
            case 4:
                Object[] objArr2 = new Object[1];
                byte byteValue2 = ((Byte) obj).byteValue();
                objArr2[0] = Integer.valueOf(byteValue2 & 255);
                return String.format("%02x", Arrays.copyOf(objArr2, 1));
            case 5:
                String str2 = (String) obj;
                Intrinsics.checkNotNullParameter(str2, "it");
                // Puts multi-line text on one line, each newline becoming a comma.
                return StringsKt.replace(str2, '\n', ',', false);
            case 6:
                String str3 = (String) obj;
                Intrinsics.checkNotNullParameter(str3, "it");
                String obj2 = StringsKt.trim((CharSequence) str3).toString();
                // The trimmed text must equal one of the four labels exactly, so any extra words
                // make the test false.
                return Intrinsics.areEqual(obj2, "🏢 Корпоративный заказ") || Intrinsics.areEqual(obj2, "👤 Обычный заказ") || Intrinsics.areEqual(obj2, "👥 Тип заказа: не определён") || Intrinsics.areEqual(obj2, "👥 Тип заказа: уточняется");
            case 7:
                Object[] objArr3 = new Object[1];
                byte byteValue3 = ((Byte) obj).byteValue();
                objArr3[0] = Integer.valueOf(byteValue3 & 255);
                return String.format("%02x", Arrays.copyOf(objArr3, 1));
            case 8:
                String str4 = (String) obj;
                Intrinsics.checkNotNullParameter(str4, "it");
                // Trims first, then deletes every occurrence of the marker, not only a leading
                // one.
                return StringsKt.replace(StringsKt.trim((CharSequence) str4).toString(), "ТЕСТ · ", "", false);
            case 9:
                PriceItem priceItem = (PriceItem) obj;
                Intrinsics.checkNotNullParameter(priceItem, "it");
                // Kinds 9 to 12 each return one PriceItem field unchanged.
                return priceItem.label;
            case 10:
                PriceItem priceItem2 = (PriceItem) obj;
                Intrinsics.checkNotNullParameter(priceItem2, "it");
                return priceItem2.value;
            case 11:
                PriceItem priceItem3 = (PriceItem) obj;
                Intrinsics.checkNotNullParameter(priceItem3, "it");
                return priceItem3.extra;
            case 12:
                PriceItem priceItem4 = (PriceItem) obj;
                Intrinsics.checkNotNullParameter(priceItem4, "it");
                return priceItem4.note;
            case 13:
                Object[] objArr4 = new Object[1];
                byte byteValue4 = ((Byte) obj).byteValue();
                objArr4[0] = Integer.valueOf(byteValue4 & 255);
                return String.format("%02x", Arrays.copyOf(objArr4, 1));
            case 14:
                String str5 = (String) obj;
                Intrinsics.checkNotNullParameter(str5, "it");
                // Locale.ROOT keeps the result the same whatever the device language.
                String lowerCase = str5.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                return lowerCase;
            case 15:
                String str6 = (String) obj;
                Intrinsics.checkNotNullParameter(str6, "it");
                // Returns the lazy match sequence itself without consuming it.
                return YandexProAccessibilityService.excludeRuleC.findAll(str6, 0);
            case 16:
                MatchResult regexMatch = (MatchResult) obj;
                Intrinsics.checkNotNullParameter(regexMatch, "it");
                // Group 1 with spaces removed, e.g. "1 200" gives 1200; unparsable text gives null
                // here, not 0 as in kind 25.
                return StringsKt.toIntOrNull(StringsKt.replace((String) regexMatch.getGroupValues().get(1), " ", "", false));
            case 17:
                int intValue = ((Integer) obj).intValue();
                // Keeps only strictly positive values, so zero is dropped.
                return Boolean.valueOf(intValue > 0);
            case 18:
                String str7 = (String) obj;
                Intrinsics.checkNotNullParameter(str7, "it");
                // Each match goes through kind 25, so a bad number becomes 0 instead of leaving
                // the sequence.
                return SequencesKt.map(YandexProAccessibilityService.excludeRuleC.findAll(str7, 0), new MessageParser(25));
            case 19:
                String str8 = (String) obj;
                Intrinsics.checkNotNullParameter(str8, "it");
                Regex compiledRegex = YandexProAccessibilityService.excludeRuleD;
                compiledRegex.getClass();
                Matcher matcher = compiledRegex.toPattern().matcher(str8);
                Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                // Searches from index 0; the callers here treat a null result as no match.
                return AppHelpers.findNext(matcher, 0, str8);
            case 20:
                MatchResult regexMatch2 = (MatchResult) obj;
                Intrinsics.checkNotNullParameter(regexMatch2, "m");
                // Takes the first number inside the whole match, with a dot or comma as decimal
                // separator.
                Pattern compile = Pattern.compile("\\d+(?:[.,]\\d+)?");
                Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                String value = regexMatch2.getValue();
                Matcher matcher2 = compile.matcher(value);
                Intrinsics.checkNotNullExpressionValue(matcher2, "matcher(...)");
                MatchResult findMatch = AppHelpers.findNext(matcher2, 0, value);
                Double parseDoubleOrNull = findMatch != null ? StringsKt.toDoubleOrNull(StringsKt.replace(findMatch.getValue(), ',', '.', false)) : null;
                if (parseDoubleOrNull == null) {
                    return null;
                }
                double doubleValue = parseDoubleOrNull.doubleValue();
                String value2 = regexMatch2.getValue();
                // Flag 66 is CASE_INSENSITIVE plus UNICODE_CASE; whitespace then м at the end
                // means metres, so "850 м" gives 0.85, while "12,5 км" stays 12.5 because к, not
                // whitespace, precedes м.
                Pattern compile2 = Pattern.compile("\\sм$", 66);
                Intrinsics.checkNotNullExpressionValue(compile2, "compile(...)");
                return compile2.matcher(value2).find() ? Double.valueOf(doubleValue / 1000.0d) : Double.valueOf(doubleValue);
            case 21:
                MatchResult regexMatch3 = (MatchResult) obj;
                Intrinsics.checkNotNullParameter(regexMatch3, "m");
                Pattern compile3 = Pattern.compile("\\d+");
                Intrinsics.checkNotNullExpressionValue(compile3, "compile(...)");
                String value3 = regexMatch3.getValue();
                Matcher matcher3 = compile3.matcher(value3);
                Intrinsics.checkNotNullExpressionValue(matcher3, "matcher(...)");
                MatchResult findMatch2 = AppHelpers.findNext(matcher3, 0, value3);
                if (findMatch2 != null) {
                    // Only the first digit run counts, so "15 мин" gives 15; a run too large for
                    // an Int gives null.
                    return StringsKt.toIntOrNull(findMatch2.getValue());
                }
                return null;
            case 22:
                MatchResult regexMatch4 = (MatchResult) obj;
                Intrinsics.checkNotNullParameter(regexMatch4, "match");
                // Group 1 is the number, group 2 the unit, group 3 an integer: "1,5", "км", "7"
                // gives Pair(1.5, 7) and "800", "м", "5" gives Pair(0.8, 5).
                Double parseDoubleOrNull2 = StringsKt.toDoubleOrNull(StringsKt.replace((String) regexMatch4.getGroupValues().get(1), ',', '.', false));
                if (parseDoubleOrNull2 == null) {
                    return null;
                }
                double doubleValue2 = parseDoubleOrNull2.doubleValue();
                if (StringsKt.equals((String) regexMatch4.getGroupValues().get(2), "м", true)) {
                    doubleValue2 /= 1000.0d;
                }
                // An unparsable group 3 drops the whole match, even when the distance is valid.
                Integer parseIntOrNull = StringsKt.toIntOrNull((String) regexMatch4.getGroupValues().get(3));
                if (parseIntOrNull != null) {
                    return new Pair(Double.valueOf(doubleValue2), parseIntOrNull);
                }
                return null;
            case 23:
                Pair pair = (Pair) obj;
                Intrinsics.checkNotNullParameter(pair, "it");
                // Both parts must be positive for a pair to be kept.
                return Boolean.valueOf(((Number) pair.getFirst()).doubleValue() > 0.0d && ((Number) pair.getSecond()).intValue() > 0);
            case 24:
                String str9 = (String) obj;
                Intrinsics.checkNotNullParameter(str9, "it");
                // Case-insensitive substring tests, looser than the exact labels of kind 6.
                return Boolean.valueOf(StringsKt.contains(str9, "Тип заказа", true) || StringsKt.contains(str9, "Обычный заказ", true) || StringsKt.contains(str9, "Корпоративный заказ", true) || StringsKt.contains(str9, "Оплата:", true));
            case 25:
                MatchResult regexMatch5 = (MatchResult) obj;
                Intrinsics.checkNotNullParameter(regexMatch5, "m");
                Integer parseIntOrNull2 = StringsKt.toIntOrNull(StringsKt.replace((String) regexMatch5.getGroupValues().get(1), " ", "", false));
                if (parseIntOrNull2 != null) {
                    return Integer.valueOf(parseIntOrNull2.intValue());
                }
                // Falls back to 0 so a mapped sequence keeps one element per match.
                return Integer.valueOf(0);
            case 26:
                String str10 = (String) obj;
                Intrinsics.checkNotNullParameter(str10, "it");
                return Boolean.valueOf(StringsKt.startsWith(str10, "Пробки:", false));
            case 27:
                AccessibilityWindowInfo accessibilityWindowInfo = (AccessibilityWindowInfo) obj;
                // Returns the window's root node, which Android gives as null when none is
                // available.
                return accessibilityWindowInfo.getRoot();
            case 28:
                String str11 = (String) obj;
                Intrinsics.checkNotNullParameter(str11, "it");
                // Case-insensitive, so any capitalisation of the phrase matches.
                return Boolean.valueOf(StringsKt.contains(str11, "платная подача", true));
            default:
                String str12 = (String) obj;
                Intrinsics.checkNotNullParameter(str12, "it");
                // A plus sign, digits with optional spaces, then the ruble sign: "+ 1 200 ₽" gives
                // 1200, and text of another shape gives null.
                Pattern compile4 = Pattern.compile("\\+\\s*(\\d[\\d ]*)\\s*₽");
                Intrinsics.checkNotNullExpressionValue(compile4, "compile(...)");
                Matcher matcher4 = compile4.matcher(str12);
                Intrinsics.checkNotNullExpressionValue(matcher4, "matcher(...)");
                MatchResult findMatch3 = AppHelpers.findNext(matcher4, 0, str12);
                if (findMatch3 == null) {
                    return null;
                }
                // getOrNull guards the group index; spaces are stripped before the Int parse.
                String str13 = (String) CollectionsKt.getOrNull(findMatch3.getGroupValues(), 1);
                if (str13 != null) {
                    return StringsKt.toIntOrNull(StringsKt.replace(str13, " ", "", false));
                }
                return null;
        }
    }

    /** What parse found in order text: the order-data lines, the priced rows and the first price. */
    public static final class Parsed {
        /**
         * Order-data lines joined by newlines; empty when none matched.
         */
        public final String text;
        /**
         * One row per line holding an amount, in line order.
         */
        public final List<FareItem> items;
        /**
         * First amount found, or null when no line has one.
         */
        public final Long value;

        Parsed(String text, List<FareItem> items, Long value) {
            this.text = text;
            this.items = items;
            this.value = value;
        }
    }

    /**
     * Digits may be split by ordinary or no-break spaces; group 1 keeps them and parse strips
     * them.
     */
    private static final Pattern RUBLES = Pattern.compile("(\\d[\\d\\u00a0 ]*)\\s*₽");
    /**
     * Matched against the whole trimmed line, in any letter case: a label followed by a colon or
     * whitespace, a distance-and-time line such as "3,2 км · 8 мин", or a multiplier line such as
     * "×1,4" or "x 2".
     */
    private static final Pattern ORDER_DATA = Pattern.compile(
            "^(?:Тариф|Оплата|Тип заказа|Пробки|Цена|Цена Яндекса|Наш расчёт|Поездка|Предзаказ|Коэффициент|Надбавка|До клиента)(?::|\\s).*"
                    + "|.*\\d(?:[.,]\\d+)?\\s*(?:км|м)\\s*[·•]\\s*\\d+\\s*мин.*|^[×x]\\s*\\d.*",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Reads order text: lines that carry order data (labels, distance and time, a coefficient),
     * every line with a ruble amount as a row (highlighted when it is a surcharge, "+…"), and the
     * first amount. All three empty means the lines are not order data.
     */
    public static Parsed parse(List<String> lines) {
        StringBuilder text = new StringBuilder();
        List<FareItem> items = new ArrayList<>();
        Long value = null;
        for (String raw : lines) {
            // Null lines count as empty, and blank lines are skipped before any test.
            String line = raw == null ? "" : raw.trim();
            if (line.isEmpty()) continue;
            // A newline goes only between lines, so the text never starts with one.
            if (ORDER_DATA.matcher(line).matches()) text.append(text.length() == 0 ? "" : "\n").append(line);
            Matcher amount = RUBLES.matcher(line);
            // Only the first amount on a line counts, and a line can become a row without being
            // order data.
            if (amount.find()) {
                // Removes every non-digit, e.g. "1 250" with a no-break space gives 1250; a digit
                // run too long for a long makes parseLong throw.
                long rubles = Long.parseLong(amount.group(1).replaceAll("[^0-9]", ""));
                // The row is highlighted only when the trimmed line begins with "+".
                items.add(new FareItem(rubles, line.startsWith("+")));
                // Later amounts never replace the first one.
                if (value == null) value = rubles;
            }
        }
        return new Parsed(text.toString(), items, value);
    }
}
