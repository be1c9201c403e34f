package local.orderpopup;

/** The child tariff under any of its codes (child_tariff, kids) shows as "Детский". */
public final class ChildTariffRepair {
    private ChildTariffRepair() {
    }

    /** The fleet's tariff name for display: the child tariff by its label, anything else as it is. */
    public static String fleet(String tariff) {
        return "Детский".equals(IncomingCardTextRepair.tariffLabel(tariff)) ? "Детский" : tariff;
    }
}
