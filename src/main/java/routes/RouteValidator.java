package routes;

import app.orders.PricingFacts;

/** Whether the card's facts are complete enough to price a trip in full. */
public final class RouteValidator {
    private RouteValidator() {
    }

    /** A known tariff, and a coefficient and pickup that were read rather than assumed. */
    public static boolean isValid(PricingFacts facts) {
        return facts != null && !facts.a.trim().isEmpty() && !facts.g && !facts.h;
    }
}
