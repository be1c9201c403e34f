package app.util2

import app.orders.AddressRules
import app.orders.OrderState
import app.orders.RouteRequest
import app.orders.ScreenText
import app.pricing.FareCalculator
import app.util.AppUtils
import local.orderpopup.CardAddressSafety
import local.orderpopup.MainActivity
import local.orderpopup.ScreenAddressRepair
import local.orderpopup.ServicePriceRepair
import parsing.MessageParser
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Matcher
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Order text summaries, screen address parsing and assorted platform helpers.
 */
abstract class AppHelpers {

    companion object {
        /** The published tariff that a car class names (Эконом, econom, …), or null. */
        @JvmStatic
        fun findTariff(tariff: String): app.orders.RouteSelection? = app.orders.RouteSelection.forTariff(tariff)

        // Address lines of one route point: blocks below the anchor, aligned with it and ending above `bottom`.
        @JvmStatic
        fun addressLinesBelow(blocks: List<ScreenText>, marker: ScreenText, anchor: ScreenText, bottom: Int): List<String> {
            // A block qualifies if it lies between the anchor's top and `bottom` and its left edge
            // is within half the marker's height of the anchor's left edge (at least 12). It must
            // also be an address line or a house-number fragment such as "д. 5" or "12к1". For a
            // 30-pixel-tall marker the tolerance is max(12, 15) = 15. The marker only sets the
            // tolerance; alignment is measured against the anchor.
            val lines = blocks.filter { block ->
                block.top >= anchor.top && block.top < bottom &&
                    abs(block.left - anchor.left) <= max(12, (marker.bottom - marker.top) / 2) &&
                    (isAddressLine(block.text) ||
                        Regex("""^(?:д[.]?\s*)?\d+[а-яА-Яa-zA-Z0-9/ -]*(?:к\d+)?$""").matches(block.text.trim()))
            }
            // Lines are ordered top to bottom and then left to right, and `distinct` keeps the
            // first copy of any repeated text.
            return lines.sortedWith(compareBy<ScreenText> { it.top }.thenBy { it.left }).map { it.text }.distinct()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readFully(reader: BufferedReader): String {
            // Copies 8192-character chunks until `read` returns -1. The reader is not closed here,
            // so the caller owns it, as `fetchTariffMetadata` does with `use`.
            val writer = StringWriter()
            val buffer = CharArray(8192)
            var read = reader.read(buffer)
            while (read >= 0) {
                writer.write(buffer, 0, read)
                read = reader.read(buffer)
            }
            return writer.toString()
        }

        @JvmStatic
        fun enablePopup(activity: MainActivity) {
            // Mode 0 is the private preferences mode. `apply` commits the flag asynchronously, so
            // a read straight after may still see the old value only if it comes from another
            // store.
            activity.getSharedPreferences("driver_preferences", 0).edit().putBoolean("popup", true).apply()
        }

        @JvmStatic
        fun buildOrderSummary(order: OrderState): String {
            val lines = order.summary.lines().map { it.trim() }.filter { it.isNotEmpty() }
            // The title is lower-cased and then capitalised, so "ВХОДЯЩИЙ ЗАКАЗ" becomes "Входящий
            // заказ". The "transporting" stage is caught by the first branch before the `when`
            // runs.
            val title = if (order.stage == "transporting") {
                "Текущий заказ"
            } else when (order.stage) {
                "incoming" -> "ВХОДЯЩИЙ ЗАКАЗ"
                "waiting" -> "НА МЕСТЕ"
                "transporting" -> "ТЕКУЩИЙ ЗАКАЗ"
                "driving" -> "ЗАКАЗ ПРИНЯТ"
                else -> "Таксопарк Восход"
            }.lowercase().replaceFirstChar { it.uppercase() }

            // The order's own pickup and destination come first, right after the title, and only
            // when they are not blank.
            val summary = mutableListOf(title)
            order.pickup.takeIf { it.isNotBlank() }?.let { summary += "📍 Откуда: $it" }
            order.destination.takeIf { it.isNotBlank() }?.let { summary += "🏁 Куда: $it" }

            // Pickup or destination lines from the summary text are kept only when the matching
            // order field is blank, so each point is shown once. Stop lines from the text are
            // always kept.
            lines.filter { line ->
                (order.pickup.isBlank() && line.startsWith("📍 Откуда:")) ||
                    (order.destination.isBlank() && line.startsWith("🏁 Куда:")) ||
                    line.startsWith("📍 Остановка")
            }.forEach(summary::add)
            // Stops from the order are numbered from 1. A stop line already present in the text
            // with the same wording is removed later by `distinct`.
            order.stops.forEachIndexed { index, stop -> summary += "📍 Остановка ${index + 1}: $stop" }

            val labels = listOf("Оплата:", "Тип заказа:", "Корпоративный заказ", "Обычный заказ", "Тариф:", "Цена Яндекса:", "Цена:", "Предзаказ:", "Пробки:")
            // Without a colon, `substringAfter` returns the non-blank "value", so label-only lines
            // like "Корпоративный заказ" pass. A line such as "Тариф:" with nothing after the
            // colon is dropped.
            summary += lines.filter { value -> labels.any { label -> label in value } && value.substringAfter(':', "value").isNotBlank() }

            // Example: "Поездка: 12 км · 25 мин." loses the prefix and the final dot, then splits
            // once at the dot separator into "12 км" and "25 мин". A line without a separator
            // becomes a single route line.
            lines.firstOrNull { "Маршрут OSRM:" in it || "Поездка:" in it }?.let { raw ->
                val clean = raw.substringAfter(':', raw).trim().removeSuffix(".").split(Regex("""\s*[·•]\s*"""), 2)
                if (clean.size == 2) summary += listOf("📏 Расстояние: ${clean[0]}", "⏱ Время: ${clean[1]}")
                else summary += "📏 Маршрут: ${clean[0]}"
            }

            // `summary +=` inside `let` yields Unit, which is not null. So the "not available"
            // fallback runs only when no price line exists at all.
            lines.firstOrNull { "По тарифам:" in it || "Наш расчёт:" in it }?.let { price ->
                summary += "💰 Цена: ${price.substringAfter(':', price).trim()}"
            } ?: lines.firstOrNull {
                "Прогноз не получен" in it || "Истекло время получения прогноза" in it
            }?.let { summary += "Расчёт пока недоступен" }

            // Only the short head of the first 🔎 status line is kept. For example, "🔎 Везёт —
            // указан в карточке" becomes "🔎 Везёт".
            lines.firstOrNull { it.startsWith("🔎") }?.let { summary += it.substringBefore(" — ").substringBefore(". ") }
            return summary.distinct().joinToString("\n")
        }

        @JvmStatic
        fun buildPriceStatus(
            order: JSONObject,
            route: RouteRequest,
            calculation: JSONObject,
            now: Long,
        ): String {
            // A non-empty line from the service-price repair takes precedence over every check
            // below.
            ServicePriceRepair.serviceLine(order, route).takeIf { it.isNotEmpty() }?.let { return it }
            // Only orders in "waiting" status from non-corporate clients get a status. Everything
            // else yields an empty string.
            if (order.optString("status") != "waiting" || AppUtils.classifyClient(order) == "corporate") {
                return ""
            }
            if (route.tariff.startsWith("Везёт")) {
                return "\n🔎 Везёт — указан в карточке"
            }
            // The checks run in order, and the first missing input is reported: pickup, then
            // destination, then tariff, then a fixed price type.
            val status = if (route.from.isBlank()) {
                "Ожидаем адрес подачи"
            } else if (route.to.isBlank()) {
                "Ожидаем точку Б"
            } else if (route.tariff.isBlank()) {
                "Ожидаем тариф заказа"
            } else if (order.optString("price_type") != "Фиксированная") {
                "Нужна фиксированная цена Яндекса"
            } else {
                // A price that is missing, not numeric, zero or negative counts as not yet
                // received.
                val price = order.optString("price").toBigDecimalOrNull()
                if (price == null || price.signum() != 1) {
                    "Ожидаем цену Яндекса"
                } else if (!FareCalculator.hasCoefficients(route.facts)) {
                    "Недостаточно данных о коэффициенте и доплатах"
                } else if (calculation.optString("key") != route.key) {
                    "Рассчитываем цену…"
                } else {
                    // A finished calculation is trusted for 90 seconds.
                    when {
                        // The age `now - completed` must lie in [0, 90000). A result completed 30
                        // s ago is used, while one from 95 s ago, or stamped in the future, falls
                        // through to the pending/error checks.
                        calculation.optString("amount").toBigDecimalOrNull().let { it != null && it.signum() > 0 } &&
                            calculation.has("completed") &&
                            now - calculation.optLong("completed") in 0 until 90_000L ->
                            if (calculation.optBoolean("incomplete")) "Недостаточно данных о доплатах" else {
                                // When the calculator returns no status for these amounts, the
                                // text falls back to waiting for the price.
                                FareCalculator.priceStatus(
                                    calculation.optString("amount").toBigDecimalOrNull(),
                                    calculation.optString("fasten_amount").toBigDecimalOrNull(),
                                    order.optString("price").toBigDecimalOrNull(),
                                )?.status ?: "Ожидаем цену Яндекса"
                            }
                        // A pending flag is checked before an error, so a calculation that is
                        // retrying after a failure reads as in progress.
                        calculation.optBoolean("pending") -> "Рассчитываем цену…"
                        calculation.has("error") -> "Расчёт недоступен, повторим…"
                        else -> "Обновляем расчёт…"
                    }
                }
            }
            // The leading newline lets the caller append this status directly under the summary
            // text.
            return "\n🔎 $status"
        }

        // True for a line with letters that is neither a marker, a price, a button nor parsed order data.
        @JvmStatic
        fun isAddressLine(value: String): Boolean {
            val text = value.trim()
            var result = false
            if (text.any { it.isLetter() }) {
                // Both Cyrillic and Latin A/B markers are excluded, as are prices, button captions
                // and fare-rule lines.
                if (!setOf("А", "A", "Б", "B").contains(text) && !text.contains("₽") &&
                    !text.startsWith("Пассажир", true) &&
                    !text.startsWith("Принять", true) &&
                    !text.contains("подача", true) &&
                    !text.contains("приоритет", true) &&
                    !text.startsWith("Пропустить", true)
                ) {
                    // A line is taken as an address only when the message parser extracts no text,
                    // no items and no value from it.
                    val parsed = MessageParser.parse(listOf(text))
                    if (parsed.text.isBlank() && parsed.items.isEmpty() && parsed.value == null) {
                        result = true
                    }
                }
            }
            return result
        }

        @JvmStatic
        fun findNext(matcher: Matcher, from: Int, input: CharSequence): MatchResult? {
            // The search starts afresh at `from`, so earlier matches do not affect this one.
            return matcher.pattern().toRegex().find(input, from)
        }

        @JvmStatic
        fun originalAddresses(blocks: ArrayList<ScreenText>, texts: List<String>): ArrayList<String> {
            // The raw route from `originalY` is passed through the screen address cleaner before
            // it is returned.
            return ScreenAddressRepair.clean(originalY(blocks, texts))
        }

        // Reads the A/B route from screen blocks; falls back to the plain texts when no pair is found.
        @JvmStatic
        fun originalY(blocks: ArrayList<ScreenText>, texts: List<String>): ArrayList<String> {
            // Zero-width or zero-height blocks and blank texts are dropped, and equal blocks are
            // kept once.
            val visible = blocks.filter { it.right > it.left && it.bottom > it.top && !it.text.isBlank() }.distinct()
            val markersA = visible.filter { setOf("А", "A").contains(it.text.trim()) }
            // A markers are tried top-down. The first one that yields both an A address and a B
            // address returns straight away.
            for (markerA in markersA.sortedWith(compareBy<ScreenText> { it.top })) {
                val addressA = addressNextTo(visible, markerA) ?: continue
                // A B marker counts only if it lies below the A marker and has an address block
                // beside it. The topmost such marker is used.
                val markersB = visible.filter { block ->
                    setOf("Б", "B").contains(block.text.trim()) &&
                        block.top >= markerA.bottom &&
                        addressNextTo(visible, block) != null
                }
                val markerB = markersB.minByOrNull { it.top }
                if (markerB != null) {
                    val addressB = addressNextTo(visible, markerB)
                    if (addressB != null) {
                        // The first passenger or accept button below the B address closes the B
                        // lines. Without a button, the limit is the B address's bottom, which
                        // keeps only lines starting above it.
                        val buttonTop = visible.filter { block ->
                            block.top >= addressB.bottom &&
                                (block.text.startsWith("Пассажир", true) || block.text.startsWith("Принять", true))
                        }.minOfOrNull { it.top }
                        val bottom = buttonTop ?: addressB.bottom
                        // Both calls take their horizontal tolerance from marker A. The A lines
                        // stop just above marker B.
                        val linesA = addressLinesBelow(visible, markerA, addressA, markerB.top)
                        val linesB = addressLinesBelow(visible, markerA, addressB, bottom)
                        val merged = ArrayList<String>()
                        // A line that `AddressRules.startsAddress` rejects is appended to the
                        // previous entry. For example, "ул. Ленина 5" followed by "подъезд 2"
                        // gives "ул. Ленина 5, подъезд 2". Line breaks inside a block become
                        // commas.
                        for (line in linesA) {
                            val clean = line.replace('\n', ',').trim()
                            if (merged.isNotEmpty() && !AddressRules.startsAddress(clean)) {
                                merged[merged.lastIndex] = merged.last() + ", " + clean
                                continue
                            }
                            merged.add(clean)
                        }
                        if (merged.isNotEmpty() && linesB.isNotEmpty()) {
                            // The result holds the merged A entries plus one entry made by joining
                            // all B lines. If either side is empty, the next A marker is tried and
                            // finally the text fallback.
                            return ArrayList(merged + linesB.joinToString(", ") { it.replace('\n', ',').trim() })
                        }
                    }
                }
            }

            // The fallback works on the plain texts, split into trimmed, non-empty lines.
            val tokens = ArrayList<String>()
            for (text in texts) {
                tokens += text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
            }
            val parts = ArrayList<String>()
            for (token in tokens) {
                // A marker glued to its address, such as "А: ул. Мира 1" or "Б) ...", is split
                // into the marker and the rest.
                val match = Regex("""^([АAБB])(?:\s*[:.)-]\s*|\s+)(.+)$""").matchEntire(token)
                parts += if (match != null) listOf(match.groupValues[1], match.groupValues[2]) else listOf(token)
            }

            // Parsing starts after the last A marker that is directly followed by an address
            // start, or at the first part when there is none.
            var lastMarkerA: Int? = null
            for (index in parts.indices) {
                if (setOf("А", "A").contains(parts[index])) {
                    val next = parts.getOrNull(index + 1)
                    if (next != null && AddressRules.startsAddress(next)) {
                        lastMarkerA = index
                    }
                }
            }
            val start = if (lastMarkerA != null) lastMarkerA + 1 else 0
            // The first passenger or accept caption after the start ends the route. Without one,
            // all parts are read.
            val buttonIndex = (start until parts.size).firstOrNull {
                parts[it].startsWith("Пассажир", true) || parts[it].endsWith("Принять") || parts[it].startsWith("Принять ")
            }
            val end = buttonIndex ?: parts.size

            val result = ArrayList<String>()
            var afterMarkerB = false
            for (index in start until end) {
                val part = parts[index]
                if (setOf("Б", "B").contains(part)) {
                    afterMarkerB = true
                } else {
                    if (result.isNotEmpty()) {
                        // House, building and entrance fragments join the previous entry. For
                        // example, "корп. 2" after "ул. Мира 1" gives "ул. Мира 1, корп. 2".
                        val houseNumber = Regex(
                            """^(?:(?:д[.]?|дом|к|корпус|корп[.]?|стр[.]?|строение|подъезд)\s*)?\d+[а-яА-Яa-zA-Z0-9/к -]*$""",
                            RegexOption.IGNORE_CASE,
                        )
                        if (houseNumber.matches(part)) {
                            result[result.lastIndex] = result.last() + ", " + part
                            continue
                        }
                    }
                    // A mergeable part is appended only if the previous entry does not already
                    // contain it, ignoring case. When the result is still empty, the part is
                    // checked like any other.
                    if (AddressRules.mergeableParts.contains(part) && result.isNotEmpty()) {
                        if (!result.last().contains(part, true)) {
                            result[result.lastIndex] = result.last() + ", " + part
                        }
                    } else {
                        val parsed = MessageParser.parse(listOf(part))
                        if (parsed.text.isBlank() && parsed.items.isEmpty() && parsed.value == null &&
                            !part.contains("подача", true)
                        ) {
                            // After a B marker, one letter-bearing part without "₽" or "мин" is
                            // accepted even if it does not start an address. The flag then resets,
                            // so this leniency covers only that first part.
                            val wordsAfterB = afterMarkerB && part.any { it.isLetter() } &&
                                !part.contains("₽") && !part.contains("мин")
                            if (AddressRules.startsAddress(part) || wordsAfterB) {
                                // Consecutive identical parts are added once.
                                if (result.lastOrNull() != part) {
                                    result.add(part)
                                }
                                afterMarkerB = false
                            }
                        }
                    }
                }
            }
            return result
        }

        @JvmStatic
        @Throws(IOException::class)
        fun fetchTariffMetadata(): String {
            val connection = URL("https://tariffs-api.example/api/tariffs/metadata").openConnection() as HttpURLConnection
            // The connect limit is 7 s and the read limit is 10 s.
            connection.connectTimeout = 7000
            connection.readTimeout = 10000
            connection.setRequestProperty("Accept", "application/json")
            try {
                // A status other than 200 ends with IllegalArgumentException from `require`, not
                // IOException. The `finally` block still disconnects.
                require(connection.responseCode == 200)
                // The body is decoded as UTF-8, and `use` closes the reader after `readFully`.
                return BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use { readFully(it) }
            } finally {
                connection.disconnect()
            }
        }

        @JvmStatic
        fun cardAddresses(blocks: ArrayList<ScreenText>, texts: List<String>): ArrayList<String> {
            return CardAddressSafety.addresses(blocks, texts)
        }

        // Nearest address block right of the marker that overlaps at least half of its height.
        @JvmStatic
        fun addressNextTo(blocks: List<ScreenText>, marker: ScreenText): ScreenText? {
            // A block must start at or right of the marker's right edge and overlap it vertically
            // by at least half the marker's height. For a marker spanning 100–140, a block
            // spanning 110–160 overlaps by 30, and 60 ≥ 40 passes. A block spanning 125–170
            // overlaps by 15 and fails.
            val candidates = blocks.filter { block ->
                if (block.left >= marker.right && isAddressLine(block.text)) {
                    val overlap = max(0, min(marker.bottom, block.bottom) - max(marker.top, block.top))
                    overlap * 2 >= marker.bottom - marker.top
                } else {
                    false
                }
            }
            // The smallest horizontal gap wins, and ties go to the block whose top is closest to
            // the marker's top.
            return candidates.sortedWith(
                compareBy<ScreenText> { it.left - marker.right }.thenBy { abs(it.top - marker.top) }
            ).firstOrNull()
        }
    }
}
