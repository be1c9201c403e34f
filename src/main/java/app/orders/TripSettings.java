package app.orders;

import java.math.BigDecimal;

/** The driver's own costs for the profit estimate; null where not set. */
public final class TripSettings {
    public final BigDecimal commissionPercent;
    public final BigDecimal fuelConsumption;
    public final BigDecimal fuelPrice;

    public TripSettings(BigDecimal commissionPercent, BigDecimal fuelConsumption, BigDecimal fuelPrice) {
        this.commissionPercent = commissionPercent;
        this.fuelConsumption = fuelConsumption;
        this.fuelPrice = fuelPrice;
    }
}
