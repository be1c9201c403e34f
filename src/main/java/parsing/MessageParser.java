package parsing;

import orders.PriceItem;

import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import local.orderpopup.MainActivity;
import local.orderpopup.YandexProAccessibilityService;

/**
 * Single function object whose behaviour is chosen by kind. Each case casts its argument, so an
 * argument of the wrong type throws ClassCastException. Any kind above 28 runs the default case.
 */
public final class MessageParser implements A2.l_2 {
    public final int kind;

    public MessageParser(int i) {
        this.kind = i;
    }

    @Override
    public final Object g(Object obj) {
        switch (kind) {
            // Safe cast used by Dispatcher.Key: yields the element only when it is a Dispatcher,
            // otherwise null.
            case 0:
                s2.g element = (s2.g) obj;
                if (element instanceof Dispatcher) {
                    return (Dispatcher) element;
                }
                return null;
            // Cases 1 and 26 test lines against the same marker string and should be changed
            // together.
            case 1:
                String str = (String) obj;
                B2.i_2.f(str, "line");
                return Boolean.valueOf(I2.s_2.M(str, "Пробки:", false));
            case 2:
                String line = (String) obj;
                int mainState = MainActivity.state;
                B2.i_2.f(line, "it");
                return Boolean.valueOf(I2.k_2.N(line, "Наш расчёт:", false) || I2.k_2.N(line, "Поездка:", false));
            // Cases 3, 4, 7 and 13 are identical. Masking with 255 turns the signed byte into
            // 0..255 before formatting, so byte -1 prints as "ff" and not as a negative value. The
            // %02x pads to two digits, so 10 prints as "0a".
            case 3:
                Object[] objArr = new Object[1];
                byte byteValue = ((Byte) obj).byteValue();
                objArr[0] = Integer.valueOf(byteValue & 255);
                return String.format("%02x", Arrays.copyOf(objArr, 1));
            case 4:
                Object[] objArr2 = new Object[1];
                byte byteValue2 = ((Byte) obj).byteValue();
                objArr2[0] = Integer.valueOf(byteValue2 & 255);
                return String.format("%02x", Arrays.copyOf(objArr2, 1));
            case 5:
                String str2 = (String) obj;
                B2.i_2.f(str2, "it");
                return I2.s_2.K(str2, '\n', ',');
            case 6:
                String str3 = (String) obj;
                B2.i_2.f(str3, "it");
                String obj2 = I2.k_2.n0(str3).toString();
                // The four labels include their leading emoji characters as part of the string.
                return B2.i_2.b(obj2, "🏢 Корпоративный заказ") || B2.i_2.b(obj2, "👤 Обычный заказ") || B2.i_2.b(obj2, "👥 Тип заказа: не определён") || B2.i_2.b(obj2, "👥 Тип заказа: уточняется");
            case 7:
                Object[] objArr3 = new Object[1];
                byte byteValue3 = ((Byte) obj).byteValue();
                objArr3[0] = Integer.valueOf(byteValue3 & 255);
                return String.format("%02x", Arrays.copyOf(objArr3, 1));
            case 8:
                String str4 = (String) obj;
                B2.i_2.f(str4, "it");
                return I2.s_2.L(I2.k_2.n0(str4).toString(), "ТЕСТ · ", "");
            // Cases 9 to 12 each return one PriceItem field: label, value, extra and note, in that
            // order.
            case 9:
                PriceItem priceItem = (PriceItem) obj;
                B2.i_2.f(priceItem, "it");
                return priceItem.label;
            case 10:
                PriceItem priceItem2 = (PriceItem) obj;
                B2.i_2.f(priceItem2, "it");
                return priceItem2.value;
            case 11:
                PriceItem priceItem3 = (PriceItem) obj;
                B2.i_2.f(priceItem3, "it");
                return priceItem3.extra;
            case 12:
                PriceItem priceItem4 = (PriceItem) obj;
                B2.i_2.f(priceItem4, "it");
                return priceItem4.note;
            case 13:
                Object[] objArr4 = new Object[1];
                byte byteValue4 = ((Byte) obj).byteValue();
                objArr4[0] = Integer.valueOf(byteValue4 & 255);
                return String.format("%02x", Arrays.copyOf(objArr4, 1));
            case 14:
                String str5 = (String) obj;
                YandexProAccessibilityService yandexProAccessibilityService = YandexProAccessibilityService.instance;
                B2.i_2.f(str5, "it");
                // Locale.ROOT keeps the result the same on every device. Under a Turkish locale,
                // "I" would otherwise lower to a dotless i.
                String lowerCase = str5.toLowerCase(Locale.ROOT);
                B2.i_2.e(lowerCase, "toLowerCase(...)");
                return lowerCase;
            case 15:
                String str6 = (String) obj;
                YandexProAccessibilityService yandexProAccessibilityService2 = YandexProAccessibilityService.instance;
                B2.i_2.f(str6, "it");
                return I2.h_2.b(YandexProAccessibilityService.excludeRuleC, str6);
            case 16:
                I2.e_2 regexMatch = (I2.e_2) obj;
                YandexProAccessibilityService yandexProAccessibilityService3 = YandexProAccessibilityService.instance;
                B2.i_2.f(regexMatch, "it");
                return I2.r_2.F(I2.s_2.L((String) ((I2.d_2) regexMatch.a()).get(1), " ", ""));
            case 17:
                int intValue = ((Integer) obj).intValue();
                YandexProAccessibilityService yandexProAccessibilityService4 = YandexProAccessibilityService.instance;
                // Only strictly positive values pass; zero and negatives are rejected.
                return Boolean.valueOf(intValue > 0);
            case 18:
                String str7 = (String) obj;
                YandexProAccessibilityService yandexProAccessibilityService5 = YandexProAccessibilityService.instance;
                B2.i_2.f(str7, "it");
                // Case 25 is the mapper here, so an entry that does not parse counts as 0 rather
                // than being dropped.
                return new H2.e_2((H2.g) I2.h_2.b(YandexProAccessibilityService.excludeRuleC, str7), (A2.l_2) new MessageParser(25));
            case 19:
                String str8 = (String) obj;
                YandexProAccessibilityService yandexProAccessibilityService6 = YandexProAccessibilityService.instance;
                B2.i_2.f(str8, "it");
                I2.h_2 compiledRegex = YandexProAccessibilityService.excludeRuleD;
                compiledRegex.getClass();
                Matcher matcher = compiledRegex.g_2.matcher(str8);
                B2.i_2.e(matcher, "matcher(...)");
                return z0.f.b(matcher, 0, str8);
            case 20:
                I2.e_2 regexMatch2 = (I2.e_2) obj;
                YandexProAccessibilityService yandexProAccessibilityService7 = YandexProAccessibilityService.instance;
                B2.i_2.f(regexMatch2, "m");
                // Takes the first number in the match text. A dot or a comma may separate the
                // fractional part.
                Pattern compile = Pattern.compile("\\d+(?:[.,]\\d+)?");
                B2.i_2.e(compile, "compile(...)");
                String value = regexMatch2.b();
                Matcher matcher2 = compile.matcher(value);
                B2.i_2.e(matcher2, "matcher(...)");
                I2.e_2 findMatch = z0.f.b(matcher2, 0, value);
                Double parseDoubleOrNull = findMatch != null ? I2.q_2.E(I2.s_2.K(findMatch.b(), ',', '.')) : null;
                // No number, or one that fails to parse, yields null.
                if (parseDoubleOrNull == null) {
                    return null;
                }
                double doubleValue = parseDoubleOrNull.doubleValue();
                String value2 = regexMatch2.b();
                // Flag 66 is CASE_INSENSITIVE (2) plus UNICODE_CASE (64), so a capital Cyrillic
                // "М" also matches. A value ending in whitespace and "м" is divided by 1000, so
                // "850 м" gives 0.85.
                Pattern compile2 = Pattern.compile("\\sм$", 66);
                B2.i_2.e(compile2, "compile(...)");
                return compile2.matcher(value2).find() ? Double.valueOf(doubleValue / 1000.0d) : Double.valueOf(doubleValue);
            case 21:
                I2.e_2 regexMatch3 = (I2.e_2) obj;
                YandexProAccessibilityService yandexProAccessibilityService8 = YandexProAccessibilityService.instance;
                B2.i_2.f(regexMatch3, "m");
                Pattern compile3 = Pattern.compile("\\d+");
                B2.i_2.e(compile3, "compile(...)");
                String value3 = regexMatch3.b();
                Matcher matcher3 = compile3.matcher(value3);
                B2.i_2.e(matcher3, "matcher(...)");
                // Only the first run of digits is used, so in "12 и 30" the 30 is ignored.
                I2.e_2 findMatch2 = z0.f.b(matcher3, 0, value3);
                if (findMatch2 != null) {
                    return I2.r_2.F(findMatch2.b());
                }
                return null;
            case 22:
                I2.e_2 regexMatch4 = (I2.e_2) obj;
                YandexProAccessibilityService yandexProAccessibilityService9 = YandexProAccessibilityService.instance;
                B2.i_2.f(regexMatch4, "match");
                Double parseDoubleOrNull2 = I2.q_2.E(I2.s_2.K((String) ((I2.d_2) regexMatch4.a()).get(1), ',', '.'));
                if (parseDoubleOrNull2 == null) {
                    return null;
                }
                double doubleValue2 = parseDoubleOrNull2.doubleValue();
                // When the check of group 2 against "м" passes, group 1 is divided by 1000, as in
                // case 20.
                if (I2.s_2.I((String) ((I2.d_2) regexMatch4.a()).get(2), "м")) {
                    doubleValue2 /= 1000.0d;
                }
                Integer parseIntOrNull = I2.r_2.F((String) ((I2.d_2) regexMatch4.a()).get(3));
                // Group 1 and group 3 must both parse. A missing or unparsable group 3 drops the
                // whole pair.
                if (parseIntOrNull != null) {
                    return new n2.d_2(Double.valueOf(doubleValue2), parseIntOrNull);
                }
                return null;
            case 23:
                n2.d_2 pair = (n2.d_2) obj;
                YandexProAccessibilityService yandexProAccessibilityService14 = YandexProAccessibilityService.instance;
                B2.i_2.f(pair, "it");
                // A pair passes only when both the number and the count are above zero.
                return Boolean.valueOf(((Number) pair.g).doubleValue() > 0.0d && ((Number) pair.h).intValue() > 0);
            case 24:
                String str9 = (String) obj;
                YandexProAccessibilityService yandexProAccessibilityService15 = YandexProAccessibilityService.instance;
                B2.i_2.f(str9, "it");
                return Boolean.valueOf(I2.k_2.N(str9, "Тип заказа", true) || I2.k_2.N(str9, "Обычный заказ", true) || I2.k_2.N(str9, "Корпоративный заказ", true) || I2.k_2.N(str9, "Оплата:", true));
            case 25:
                I2.e_2 regexMatch5 = (I2.e_2) obj;
                YandexProAccessibilityService yandexProAccessibilityService16 = YandexProAccessibilityService.instance;
                B2.i_2.f(regexMatch5, "m");
                Integer parseIntOrNull2 = I2.r_2.F(I2.s_2.L((String) ((I2.d_2) regexMatch5.a()).get(1), " ", ""));
                // Falls back to 0 instead of null, so the mapper in case 18 never yields null.
                if (parseIntOrNull2 != null) {
                    return Integer.valueOf(parseIntOrNull2.intValue());
                }
                return Integer.valueOf(0);
            case 26:
                String str10 = (String) obj;
                YandexProAccessibilityService yandexProAccessibilityService10 = YandexProAccessibilityService.instance;
                B2.i_2.f(str10, "it");
                return Boolean.valueOf(I2.s_2.M(str10, "Пробки:", false));
            case 27:
                AccessibilityWindowInfo accessibilityWindowInfo = (AccessibilityWindowInfo) obj;
                YandexProAccessibilityService yandexProAccessibilityService11 = YandexProAccessibilityService.instance;
                // getRoot may return null when the window's content is not available.
                return accessibilityWindowInfo.getRoot();
            case 28:
                String str11 = (String) obj;
                YandexProAccessibilityService yandexProAccessibilityService12 = YandexProAccessibilityService.instance;
                B2.i_2.f(str11, "it");
                return Boolean.valueOf(I2.k_2.N(str11, "платная подача", true));
            default:
                String str12 = (String) obj;
                YandexProAccessibilityService yandexProAccessibilityService13 = YandexProAccessibilityService.instance;
                B2.i_2.f(str12, "it");
                // Captures the amount between "+" and "₽". For "+ 1 200 ₽", group 1 is "1 200 "
                // with its trailing space, because [\d ]* is greedy. That is why spaces are
                // handled before parsing.
                Pattern compile4 = Pattern.compile("\\+\\s*(\\d[\\d ]*)\\s*₽");
                B2.i_2.e(compile4, "compile(...)");
                Matcher matcher4 = compile4.matcher(str12);
                B2.i_2.e(matcher4, "matcher(...)");
                I2.e_2 findMatch3 = z0.f.b(matcher4, 0, str12);
                // No match, or no group 1, yields null.
                if (findMatch3 == null) {
                    return null;
                }
                String str13 = (String) o2.h_2.E0(1, findMatch3.a());
                if (str13 != null) {
                    return I2.r_2.F(I2.s_2.L(str13, " ", ""));
                }
                return null;
        }
    }
}
