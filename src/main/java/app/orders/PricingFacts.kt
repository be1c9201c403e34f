package app.orders

import org.json.JSONArray
import org.json.JSONObject

/**
 * What the order card says about the price: a the tariff, b the coefficient, c the paid pickup,
 * d the surge, e the requested options, f the option prices from the card, g whether the
 * coefficient was only assumed, h whether the pickup was. The letters are the names that the
 * repairs read and build it by.
 */
data class PricingFacts(
    @JvmField val a: String,
    @JvmField val b: Double?,
    @JvmField val c: Double?,
    @JvmField val d: Double?,
    @JvmField val e: Set<String>,
    @JvmField val f: Map<*, *>,
    @JvmField val g: Boolean,
    @JvmField val h: Boolean,
) {
    /** The first four under the names that the self-check (RepairCheckActivity) reads. */
    @JvmField val tariff: String = a
    @JvmField val coefficient: Double? = b
    @JvmField val pickupFee: Double? = c
    @JvmField val surge: Double? = d

    /** The same facts in a stable order, for hashing a route. */
    fun fingerprint(): JSONObject = JSONObject()
        .put("tariff", a)
        .put("coefficient", b ?: JSONObject.NULL)
        .put("pickup", c ?: JSONObject.NULL)
        .put("surge", d ?: JSONObject.NULL)
        .put("options", JSONArray(e.map { it.toString() }.sorted()))
        .put("option_prices", JSONObject(f.entries.associate { it.key.toString() to it.value }.toSortedMap()))
}
