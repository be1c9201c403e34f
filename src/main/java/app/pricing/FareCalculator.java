package app.pricing;

import java.math.BigDecimal;

import app.orders.RouteFacts;

/** Which price service an order most likely came from, by comparing its price with our estimates. */
public final class FareCalculator {
    /** The verdict for the price status line. */
    public static final class Verdict {
        public final String status;

        Verdict(String status) {
            this.status = status;
        }
    }

    private FareCalculator() {
    }

    /** The coefficient is read from the card; pickup and surge may be absent (no extra). */
    public static boolean hasCoefficients(RouteFacts facts) {
        return facts != null && facts.coefficient != null;
    }

    /**
     * The service whose estimate is closer to the order's price; null without a Yandex price or
     * our Yandex estimate.
     */
    public static Verdict priceStatus(BigDecimal yandexEstimate, BigDecimal fastenEstimate, BigDecimal price) {
        if (price == null || yandexEstimate == null) return null;
        BigDecimal toYandex = price.subtract(yandexEstimate).abs();
        if (fastenEstimate == null || toYandex.compareTo(price.subtract(fastenEstimate).abs()) <= 0)
            return new Verdict("Предположительно Яндекс");
        return new Verdict("Предположительно Fasten");
    }
}
