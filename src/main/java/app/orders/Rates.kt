package app.orders

import java.math.BigDecimal
import java.time.LocalDate

/**
 * A tariff's published rates: the minimum price with the km and minutes it includes, the city
 * rates after that, the option (child seat) prices, and the optional rates outside the city and
 * for waiting.
 */
data class Rates(
    @JvmField val minimumPrice: Double,
    @JvmField val includedKm: Double,
    @JvmField val includedMinutes: Double,
    @JvmField val pricePerKm: Double,
    @JvmField val pricePerMinute: Double,
    @JvmField val validUntil: LocalDate,
    @JvmField val childSeats: Map<String, Double>,
    @JvmField val outsideKmPrice: Double?,
    @JvmField val outsideMinutePrice: Double?,
    @JvmField val freeWaitMinutes: Double?,
    @JvmField val paidWaitPerMinute: Double?,
) {
    companion object {
        /** Percentages are parts of this. */
        @JvmField
        val PERCENT_BASE: BigDecimal = BigDecimal.valueOf(100)
    }
}
