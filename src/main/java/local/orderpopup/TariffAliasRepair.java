/*
 * Maps tariff names to one label. After trimming, lowercasing, replacing ё with е, collapsing
 * whitespace and dropping a leading "тариф:", any listed spelling becomes "Вместе".
 */
package local.orderpopup;

import java.util.Locale;

public final class TariffAliasRepair {
    public static String canonical(String value) {
        if (value == null) return null;
        String normalized = value.trim().toLowerCase(Locale.ROOT)
                .replace('ё', 'е')
                .replaceAll("\\s+", " ");
        if (normalized.startsWith("тариф:")) normalized = normalized.substring(6).trim();
        if (normalized.equals("попутчик")
                || normalized.equals("попутчики")
                || normalized.equals("попутчик!")
                || normalized.equals("попутчики!")
                || normalized.equals("попутчик (вместе)")
                || normalized.equals("попутчики (вместе)")
                || normalized.equals("вместе")
                || normalized.equals("pool")
                || normalized.equals("combo")
                || normalized.equals("poputchik")) {
            return "Вместе";
        }
        // Unmatched names and null come back as given, not normalized; e.g. " Эконом " keeps its
        // spaces.
        return value;
    }
}
