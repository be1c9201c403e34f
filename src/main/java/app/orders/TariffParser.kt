/*
 * Turns a published tariff HTML page into a Rates value and prices a finished trip against it.
 * parseTariffPage pulls each field out of whitespace-normalized page text with regexes and throws
 * when a required field is missing. fetchTariff resolves region and category, then takes the page
 * from the SharedPreferences cache, the bundled asset or the network, in that order. It then
 * builds a FareBreakdown and Quote. Cache entries written by fetchTariff are keyed by category id,
 * region id and variant, with a parallel "/time" key.
 */
package app.orders

import android.content.Context
import app.util2.AppHelpers
import org.jsoup.Jsoup
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.regex.Pattern
import kotlin.math.max

/**
 * Stateless apart from childSeatLabels, which both the parser and the unpriced-option fallback
 * read.
 */
object TariffParser {

    // Подписи опций поездки в том виде, в каком они напечатаны на странице тарифа
    @JvmField
    val childSeatLabels = linkedMapOf(
        "childchair" to "Детское кресло",
        "second_childchair" to "Второе детское кресло",
        "booster" to "Бустер",
        "pet" to "Перевозка домашнего животного",
        "skis" to "Перевозка лыж или сноуборда",
        "wheelchair" to "Буду с инвалидным креслом",
        "help" to "Помогите найти машину",
        "text" to "Общаюсь текстом",
        "silent" to "Молчу, но слышу вас",
    )

    fun parseTariffPage(html: String): Rates {
        val doc = Jsoup.parse(html)
        // Only the first main column is used, and a page without one throws.
        val main = doc.select(".MainPrices__col_type_main").firstOrNull()
            ?: throw IllegalStateException("На странице нет однозначного основного тарифа")

        val title = normalizeWhitespace(main.select(".MainPrices__title").joinToString(" ") { it.text() })
        // For "включено 5 мин и 2 км", group 1 is 5 (minutes) and group 2 is 2 (km), which is why
        // the Rates mapping below reads them crosswise.
        val included = Pattern.compile("включено ([0-9]+(?:[.,][0-9]+)?) мин и ([0-9]+(?:[.,][0-9]+)?) км")
            .matcher(title)
            .findOrNull()
            ?: throw IllegalStateException("Не распознаны включённые км и минуты")
        // The minimum is the first number before "₽" that follows an em dash in the title.
        val minimum = Pattern.compile("—\\s*([0-9]+(?:[.,][0-9]+)?)\\s*₽")
            .matcher(title)
            .findOrNull()
            ?: throw IllegalStateException("Минимальная цена не распознана в рублях")

        val main0 = normalizeWhitespace(main.text())
        // Both city rates must appear together in the main column text, and an optional "не более"
        // prefix is skipped.
        val cityRate = Pattern.compile(
            "Далее по городу\\s*—\\s*(?:не более )?([0-9]+(?:[.,][0-9]+)?)\\s*₽/км\\s*,\\s*(?:не более )?([0-9]+(?:[.,][0-9]+)?)\\s*₽/мин"
        ).matcher(main0).findOrNull()
            ?: throw IllegalStateException("Городские ставки не распознаны")
        val validUntil = Pattern.compile("Тариф действителен до\\s*(\\d{2}\\.\\d{2}\\.\\d{4})")
            .matcher(normalizeWhitespace(doc.text())).findOrNull()
            ?: throw IllegalStateException("Нет срока действия тарифа")
        val valid = LocalDate.parse(validUntil.group(1), DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        // A raw "tz" value such as "+0300" sets the date used for expiry; a missing or malformed
        // offset falls back to the device's default zone.
        val offset = Pattern.compile("\"tz\":\"([+-]\\d{4})\"").matcher(html).findOrNull()
            ?.group(1)?.let { runCatching { ZoneOffset.of(it) }.getOrNull() }
        val today = offset?.let { LocalDate.now(it) } ?: LocalDate.now()
        // A tariff valid until today still passes; only a date strictly before today is rejected.
        require(!valid.isBefore(today)) { "Опубликованный тариф просрочен" }

        val additional = normalizeWhitespace(
            doc.select(".MainPrices__col:not(.MainPrices__col_type_main)").joinToString(" ") { it.text() }
        )

        // The lookahead after "₽" rejects per-unit rates like "₽/км" so a flat option price such
        // as "Бустер — 200 ₽" gives 200.0.
        fun optionalPrice(label: String) = Pattern.compile(
            Pattern.quote(label) + "\\s*(?:—\\s*)?(?:не более )?([0-9]+(?:[.,][0-9]+)?)\\s*₽(?![/0-9])"
        ).matcher(additional).findOrNull()?.let { parsePrice(it.group(1)) }

        // Options whose label is absent from the side columns are left out of the map rather than
        // stored as null.
        val childSeats = childSeatLabels.mapNotNull { (id, label) ->
            optionalPrice(label)?.let { id to it }
        }.toMap()

        // Out-of-town pricing is optional; when the minute part is absent, group 2 is null and
        // outsideMinutePrice stays null.
        val outside = Pattern.compile(
            "Далее (?:за городом|за пределами города)\\s*—\\s*(?:не более )?([0-9]+(?:[.,][0-9]+)?)\\s*₽/км(?:\\s*,\\s*(?:не более )?([0-9]+(?:[.,][0-9]+)?)\\s*₽/мин)?"
        ).matcher(main0).findOrNull()

        return Rates(
            minimumPrice = parsePrice(minimum.group(1)),
            includedKm = parsePrice(included.group(2)),
            includedMinutes = parsePrice(included.group(1)),
            pricePerKm = parsePrice(cityRate.group(1)),
            pricePerMinute = parsePrice(cityRate.group(2)),
            validUntil = valid,
            childSeats = childSeats,
            outsideKmPrice = outside?.group(1)?.let(::parsePrice),
            outsideMinutePrice = outside?.group(2)?.takeUnless(String::isNullOrBlank)?.let(::parsePrice),
            freeWaitMinutes = extractPrice(main0, "Бесплатное ожидание", "мин"),
            paidWaitPerMinute = extractPrice(main0, "Платное ожидание", "₽/мин"),
        )
    }

    @Throws(IOException::class)
    fun fetchTariff(
        context: Context,
        waypoints: ArrayList<Waypoint>,
        tariff: String,
        pricing: PricingFacts,
        actual: Pair<Number, Number>,
    ): Quote {
        // Between 2 and 10 waypoints; only the first one picks the region.
        require(waypoints.size in 2..10)
        val first = waypoints.first()
        val region = ChatNotifications.findRegion(context, first.lat, first.lon)
            ?: throw IllegalStateException("Не найден регион тарифа")
        // The region id goes into the cache key, the page URL and the asset path, so it is limited
        // to lowercase letters, digits, "_" and "-".
        require(Regex("[a-z0-9_-]+").matches(region.first))
        val category = AppHelpers.findTariff(tariff)
            ?: throw IllegalStateException("Неизвестный тариф")
        val url = category.pageUrl(region.first)
        val cache = context.getSharedPreferences("published_tariffs_v1", Context.MODE_PRIVATE)
        val cacheKey = "${category.id}/${region.first}/${category.variant}"
        val cachedHtml = cache.getString(cacheKey, null)
        // A missing timestamp reads as 0, which puts the age far outside the fresh window.
        val cachedTime = cache.getLong("$cacheKey/time", 0L)
        // Сохранённая страница считается свежей 12 часов
        val page = cachedHtml?.takeIf { System.currentTimeMillis() - cachedTime in 0..43_200_000L }
            ?.let { runCatching { parseTariffPage(it) }.getOrNull() }
            ?: runCatching { context.assets.open("published_tariffs/${category.assetName(region.first)}").bufferedReader().use { it.readText() } }
                .getOrNull()
                ?.let { bundled ->
                    runCatching { parseTariffPage(bundled) }.getOrNull()?.also {
                        // The bundled page is stored with the current time, so for the next 12
                        // hours it is served from the cache.
                        cache.edit().putString(cacheKey, bundled).putLong("$cacheKey/time", System.currentTimeMillis()).apply()
                    }
                }
            ?: run {
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 7_000; readTimeout = 12_000
                    setRequestProperty("User-Agent", "SampleFleet-Tariffs/0.1")
                }
                val html = try {
                    // A non-200 response throws IllegalArgumentException naming host and path, and
                    // the finally block still disconnects.
                    require(connection.responseCode == 200) { "${URL(url).host}${URL(url).path}: HTTP ${connection.responseCode}" }
                    connection.inputStream.bufferedReader().use { reader ->
                        buildString {
                            val buffer = CharArray(4096)
                            while (true) {
                                val read = reader.read(buffer)
                                if (read < 0) break
                                // Reading stops with an exception once the body would exceed
                                // 2,000,000 characters.
                                require(length + read <= 2_000_000)
                                append(buffer, 0, read)
                            }
                        }
                    }
                } finally {
                    connection.disconnect()
                }
                parseTariffPage(html).also {
                    // Only HTML that parsed successfully is cached, so a bad download is fetched
                    // again next time.
                    cache.edit().putString(cacheKey, html).putLong("$cacheKey/time", System.currentTimeMillis()).apply()
                }
            }
        val (km, seconds) = actual
        val distance = km.toDouble()
        // The time comes in seconds; the page's rates and included time are in minutes.
        val duration = seconds.toDouble() / 60
        // A zero-length or zero-duration trip is rejected here.
        require(distance.isFinite() && duration.isFinite() && distance > 0.0 && duration > 0.0)
        val pricingFacts = pricing.copy(a = category.title)
        // When b is non-null it must be finite and at least 1.0; c and d, when present, must be
        // finite and non-negative.
        listOfNotNull(pricingFacts.b).forEach { require(it.isFinite() && it >= 1.0) }
        listOf(pricingFacts.c, pricingFacts.d).forEach { it?.let { v -> require(v.isFinite() && v >= 0.0) } }
        val childSeatPrices = mutableMapOf<String, Double>()
        val unpriced = mutableListOf<String>()
        for (opt in pricingFacts.e) {
            // This option is never priced from the page and is always listed as unpriced.
            if (opt == "own_childchair") {
                unpriced += "условия своего кресла"
            } else {
                val price = page.childSeats[opt]
                if (price != null) childSeatPrices[opt] = price
                else unpriced += childSeatLabels[opt] ?: opt
            }
        }
        // На тарифе «Детский» в поездке должен быть указан хотя бы один тип детского кресла
        if (pricingFacts.a == "Детский" &&
            pricingFacts.e.none { it in setOf(
                "childchair", "second_childchair", "booster", "own_childchair"
            ) }) {
            // Example: a "Детский" trip whose e holds only "pet" gets this note, plus any unpriced
            // pet fee.
            unpriced += "тип детского кресла"
        }
        require(distance.isFinite() && duration.isFinite() && distance >= 0.0 && duration >= 0.0)
        // The base is minimum plus the overage beyond the included km and minutes; with 99 ₽, 2 km
        // and 5 min included at 10 ₽/km and 5 ₽/min, a 3.5 km, 600 s trip gives 99 + 1.5·10 + 5·5
        // = 139.
        val fare = FareBreakdown(
            page.minimumPrice +
                max(0.0, distance - page.includedKm) * page.pricePerKm +
                max(0.0, duration - page.includedMinutes) * page.pricePerMinute,
            pricingFacts.b,
            LinkedHashMap(childSeatPrices),
            pricingFacts.c,
            pricingFacts.d,
            unpriced,
        )
        return Quote(fare.total(), distance, duration, region.second, url, page, fare, category, null, null, null)
    }
}

/**
 * Accepts a comma decimal separator, so "12,5" becomes 12.5; the callers' regexes pass only digits
 * with one optional separator.
 */
fun parsePrice(value: String) = value.replace(',', '.').toDouble()

/**
 * Non-breaking and narrow non-breaking spaces become plain spaces before runs are collapsed, so
 * the regexes can match on "\s*" and single spaces.
 */
private fun normalizeWhitespace(text: String) =
    text.replace('\u00a0', ' ').replace('\u202f', ' ').replace(Regex("\\s+"), " ").trim()

/**
 * Returns the same matcher advanced to its first match, so groups are read from it directly.
 */
private fun java.util.regex.Matcher.findOrNull(): java.util.regex.Matcher? =
    if (find()) this else null

/**
 * Matches "label — N unit" once, skipping "не более"; it returns null when the label is absent.
 */
private fun extractPrice(text: String, label: String, unit: String): Double? =
    Pattern.compile("$label\\s*—\\s*(?:не более )?([0-9]+(?:[.,][0-9]+)?)\\s*$unit")
        .matcher(text).findOrNull()?.group(1)?.let(::parsePrice)
