package comparison;

import app.orders.PricingFacts;
import routes.RouteValidator;

/** When a price from another service may be set beside ours: only for card facts that were read in full. */
public final class ComparisonRules {
    private ComparisonRules() {
    }

    public static boolean isComparable(PricingFacts facts) {
        return RouteValidator.isValid(facts);
    }
}
