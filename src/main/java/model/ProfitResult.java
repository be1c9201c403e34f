package model;

import java.math.BigDecimal;

/** An order's profit estimate: "profitable", "unprofitable" or "unknown", with why it is unknown. */
public final class ProfitResult {
    public final String status;
    public final BigDecimal profit;
    public final String reason;

    public ProfitResult(String status, BigDecimal profit, String reason) {
        this.status = status;
        this.profit = profit;
        this.reason = reason;
    }
}
