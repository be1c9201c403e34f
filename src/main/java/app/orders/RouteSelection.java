package app.orders;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** The tariff a price is asked for: the price source (provider), its tariff code and label. */
public final class RouteSelection {
    /** The car classes that the price test offers first. */
    public static final List<String> carClasses = Arrays.asList("Эконом", "Комфорт", "Комфорт+", "Детский");

    public final String provider;
    public final String code;
    public final String label;

    public RouteSelection(String provider, String code, String label) {
        this.provider = provider;
        this.code = code;
        this.label = label;
    }

    /** The tariff that a card or code names, by its code; null when it is not a known tariff. */
    public static RouteSelection forTariff(String name) {
        // A tariff code is first named as the fleet names it, then read as a card label; a tariff
        // that cards don't name (Минивэн) keeps the fleet's name.
        String fleet = local.orderpopup.ArrivalPriceRepair.fleetTariff(name);
        String label = local.orderpopup.IncomingCardTextRepair.tariffLabel(local.orderpopup.TariffAliasRepair.canonical(fleet));
        if (label.isEmpty()) label = fleet;
        String[] codes = {"Эконом", "econom", "Комфорт", "business", "Комфорт+", "comfortplus", "Бизнес", "vip", "Детский", "child_tariff", "Вместе", "combo", "Минивэн", "minivan"};
        for (int i = 0; i < codes.length; i += 2)
            if (codes[i].equals(label)) return new RouteSelection("yandex", codes[i + 1], label);
        return null;
    }

    /**
     * Where the published tariff pages are: the platform's site, unless the tariff test points it
     * elsewhere (its "published_tariffs" "origin" setting, a stand-in in runs).
     */
    public static volatile String pages = "https://taxi.yandex.ru/";

    /** The page of the published tariff that a price for this selection must cite. */
    public String sourceUrlFor(String zoneId) {
        return ("fasten".equals(provider) ? "https://fasten.ru/" : pages) + zoneId + "/tariff/" + code;
    }

    /** The published page of this tariff in a region (TariffParser reads it). */
    public String pageUrl(String region) {
        return sourceUrlFor(region) + "/";
    }

    /** The copy of that page shipped with the app, if any (assets published_tariffs/). */
    public String assetName(String region) {
        return region + "-" + code + ".html";
    }

    public String getId() {
        return code;
    }

    public String getVariant() {
        return provider;
    }

    public String getTitle() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RouteSelection)) return false;
        RouteSelection that = (RouteSelection) o;
        return Objects.equals(provider, that.provider) && Objects.equals(code, that.code) && Objects.equals(label, that.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(provider, code, label);
    }

    @Override
    public String toString() {
        return "RouteSelection(provider=" + provider + ", code=" + code + ", label=" + label + ")";
    }
}
