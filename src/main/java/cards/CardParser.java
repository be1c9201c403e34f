/*
 * Turns an order card's lines into pricing facts in two stages. Keyword matching collects the
 * options first. The base facts then pass through the pricing repair, and its result passes
 * through the economy repair.
 */
package cards;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.orders.PricingFacts;
import local.orderpopup.CardPricingRepair;
import local.orderpopup.IncomingEconomRepair;

/**
 * Reads an order card's texts into PricingFacts: the options the card asks for, then the tariff,
 * coefficient, paid pickup and surge through the card repairs.
 */
public final class CardParser {
    private CardParser() {
    }

    public static PricingFacts parse(List<String> lines) {
        Set<String> options = new LinkedHashSet<>();
        for (String raw : lines) {
            // Null lines count as empty. Lowercasing and replacing ё with е let one spelling of
            // each keyword match.
            String line = raw == null ? "" : raw.toLowerCase(Locale.ROOT).replace('ё', 'е').trim();
            // The exact two-chair phrases must be tested before the generic chair match, or they
            // would be read as one chair. The else-if chain gives each line at most one option,
            // and the set drops repeats while keeping first-seen order.
            if (line.equals("2 детских кресла") || line.equals("два детских кресла")) options.add("second_childchair");
            else if (line.contains("детск") && line.contains("кресл")) options.add("childchair");
            else if (line.contains("бустер")) options.add("booster");
            else if (line.contains("питом") || line.contains("животн")) options.add("pet");
            else if (line.contains("лыж")) options.add("skis");
        }
        PricingFacts base = new PricingFacts("", null, null, null, options, Collections.emptyMap(), false, false);
        // The order matters: the economy repair receives what the pricing repair has already
        // filled in.
        return IncomingEconomRepair.parse(lines, CardPricingRepair.parse(lines, base));
    }
}
