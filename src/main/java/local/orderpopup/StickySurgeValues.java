package local.orderpopup;

import java.util.Locale;

/** The short labels of the tariffs in the surge icon ("Э 0\nК 0\nК+ 0"), by tariff code or name. */
public final class StickySurgeValues {
    private StickySurgeValues() {
    }

    public static String label(String tariff) {
        String value = tariff == null ? "" : tariff.trim();
        switch (value.toLowerCase(Locale.ROOT).replace('ё', 'е')) {
            case "econom": case "эконом": return "Э";
            case "business": case "комфорт": return "К";
            case "comfortplus": case "comfort_plus": case "комфорт+": return "К+";
            case "vip": case "бизнес": return "Б";
            case "combo": case "вместе": case "попутчик": return "В";
            case "child_tariff": case "детский": return "Д";
            case "minivan": case "минивэн": return "М";
            default: return value;
        }
    }
}
