package app.util2

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.os.Trace
import android.util.Log
import android.view.View
import androidx.activity.u_2
import androidx.emoji2.text.g
import app.orders.AddressRules
import app.orders.OrderState
import app.orders.RouteRequest
import app.orders.ScreenText
import app.pricing.FareCalculator
import app.util.AppUtils
import channels.ArrayChannel
import channels.ChannelDefaults
import channels.DroppingChannel
import channels.Overflow
import futures.FutureCompleter
import futures.FutureResolver
import futures.GuardedFuture
import futures.SettableResult
import local.orderpopup.CardAddressSafety
import local.orderpopup.MainActivity
import local.orderpopup.ScreenAddressRepair
import local.orderpopup.ServicePriceRepair
import parsing.MessageParser
import prefs.PreferenceKey
import recycler.ListLayout
import recycler.ListState
import regex.MatcherResult
import schema.ForeignKeyRow
import schema.IndexInfo
import shapes.PathBuilder
import sqlite.SqlDatabase
import storage.DataScope
import storage.MigrationTransform
import tracing.ModernTrace
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringWriter
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.net.URL
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.TreeMap
import java.util.regex.Matcher
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Order text summaries, screen address parsing and assorted platform helpers.
 */
abstract class AppHelpers {

    abstract fun onEnabledChanged(enabled: Boolean)

    abstract fun onVisibleChanged(visible: Boolean)

    abstract fun buildPath(path: PathBuilder, start: Float, end: Float)

    abstract fun onError(error: Throwable)

    abstract fun onFontRetrievalFailed(reason: Int)

    abstract fun onFontRetrieved(typeface: Typeface, synchronous: Boolean)

    abstract fun onPayload(payload: Payload)

    companion object {
        @JvmField
        var traceTagApp: Long = 0L

        @JvmField
        var isTagEnabledMethod: Method? = null

        @JvmField
        var otherTraceMethod: Method? = null

        @JvmField
        var extraTraceMethod: Method? = null

        // Address lines of one route point: blocks below the anchor, aligned with it and ending above `bottom`.
        @JvmStatic
        fun addressLinesBelow(blocks: List<ScreenText>, marker: ScreenText, anchor: ScreenText, bottom: Int): List<String> {
            // The anchor block itself passes (top >= anchor.top); `bottom` is exclusive.
            // Horizontal tolerance is half the marker height but at least 12: a marker 40 high
            // allows 20, one 10 high allows 12. A short house-number line like "д. 5к2" is kept
            // even when isAddressLine rejects it.
            val lines = blocks.filter { block ->
                block.top >= anchor.top && block.top < bottom &&
                    abs(block.left - anchor.left) <= max(12, (marker.bottom - marker.top) / 2) &&
                    (isAddressLine(block.text) ||
                        Regex("""^(?:д[.]?\s*)?\d+[а-яА-Яa-zA-Z0-9/ -]*(?:к\d+)?$""").matches(block.text.trim()))
            }
            // Sorted top to bottom, then left to right; distinct keeps the first of repeated
            // texts.
            return lines.sortedWith(compareBy<ScreenText> { it.top }.thenBy { it.left }).map { it.text }.distinct()
        }

        @JvmStatic
        fun plusContext(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext {
            // Folding starts from `element`, so an entry of `context` with the same key replaces
            // it. An empty context returns `element` unchanged.
            return if (context !== EmptyCoroutineContext) {
                context.fold<CoroutineContext>(element) { acc, item -> acc + item }
            } else {
                element
            }
        }

        @JvmStatic
        fun readForeignKeySequences(cursor: Cursor): List<ForeignKeyRow> {
            val idColumnIndex = cursor.getColumnIndex("id")
            val seqColumnIndex = cursor.getColumnIndex("seq")
            val fromColumnIndex = cursor.getColumnIndex("from")
            val toColumnIndex = cursor.getColumnIndex("to")
            val rows = buildList(10) {
                while (cursor.moveToNext()) {
                    val id = cursor.getInt(idColumnIndex)
                    val seq = cursor.getInt(seqColumnIndex)
                    val from: String = cursor.getString(fromColumnIndex)
                    val to: String = cursor.getString(toColumnIndex)
                    add(ForeignKeyRow(id, seq, from, to))
                }
            }
            // The cursor's row order is not relied on; rows are returned in ForeignKeyRow's
            // natural order.
            return rows.sorted()
        }

        @JvmStatic
        fun readIndex(database: SqlDatabase, name: String, unique: Boolean): IndexInfo? {
            database.query("PRAGMA index_xinfo(`$name`)").use { cursor ->
                val seqnoColumnIndex = cursor.getColumnIndex("seqno")
                val cidColumnIndex = cursor.getColumnIndex("cid")
                val nameColumnIndex = cursor.getColumnIndex("name")
                val descColumnIndex = cursor.getColumnIndex("desc")
                if (seqnoColumnIndex == -1 || cidColumnIndex == -1 || nameColumnIndex == -1 || descColumnIndex == -1) {
                    return null
                }
                // Keyed by seqno, so both lists come out in index-column order and stay aligned
                // entry for entry.
                val columnsMap = TreeMap<Int, String>()
                val ordersMap = TreeMap<Int, String>()
                while (cursor.moveToNext()) {
                    // Negative cid marks rowid / expression columns.
                    if (cursor.getInt(cidColumnIndex) < 0) {
                        continue
                    }
                    val seqno = cursor.getInt(seqnoColumnIndex)
                    val columnName: String = cursor.getString(nameColumnIndex)
                    val order = if (cursor.getInt(descColumnIndex) > 0) "DESC" else "ASC"
                    columnsMap[seqno] = columnName
                    ordersMap[seqno] = order
                }
                return IndexInfo(name, unique, columnsMap.values.toList(), ordersMap.values.toList())
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readFully(reader: BufferedReader): String {
            val writer = StringWriter()
            val buffer = CharArray(8192)
            // read returns -1 only at end of stream; a 0 read just loops. The reader is not closed
            // here.
            var read = reader.read(buffer)
            while (read >= 0) {
                writer.write(buffer, 0, read)
                read = reader.read(buffer)
            }
            return writer.toString()
        }

        @JvmStatic
        fun setBackPressedOwnerTag(view: View, owner: u_2?) {
            view.setTag(2131231224, owner)
        }

        @JvmStatic
        fun enablePopup(activity: MainActivity) {
            // Mode 0 is MODE_PRIVATE; apply writes asynchronously.
            activity.getSharedPreferences("driver_preferences", 0).edit().putBoolean("popup", true).apply()
        }

        @JvmStatic
        fun preferenceKey(name: String): PreferenceKey {
            return PreferenceKey(name)
        }

        @JvmStatic
        fun buildOrderSummary(order: OrderState): String {
            val lines = order.text.lines().map { it.trim() }.filter { it.isNotEmpty() }
            // The title is lower-cased, then its first character upper-cased, so "ВХОДЯЩИЙ ЗАКАЗ"
            // becomes "Входящий заказ".
            val title = if (order.stage == "transporting") {
                "Текущий заказ"
            } else when (order.stage) {
                "incoming" -> "ВХОДЯЩИЙ ЗАКАЗ"
                "waiting" -> "НА МЕСТЕ"
                "transporting" -> "ТЕКУЩИЙ ЗАКАЗ"
                "driving" -> "ЗАКАЗ ПРИНЯТ"
                else -> "Таксопарк Восход"
            }.lowercase().replaceFirstChar { it.uppercase() }

            val summary = mutableListOf(title)
            // The order's own from/to fields win; matching text lines are copied only when the
            // field is blank.
            order.from.takeIf { it.isNotBlank() }?.let { summary += "📍 Откуда: $it" }
            order.to.takeIf { it.isNotBlank() }?.let { summary += "🏁 Куда: $it" }

            lines.filter { line ->
                (order.from.isBlank() && line.startsWith("📍 Откуда:")) ||
                    (order.to.isBlank() && line.startsWith("🏁 Куда:")) ||
                    line.startsWith("📍 Остановка")
            }.forEach(summary::add)
            // Numbering starts at 1. An identical line already taken from the text is dropped
            // later by distinct.
            order.stops.forEachIndexed { index, stop -> summary += "📍 Остановка ${index + 1}: $stop" }

            val labels = listOf("Оплата:", "Тип заказа:", "Корпоративный заказ", "Обычный заказ", "Тариф:", "Цена Яндекса:", "Цена:", "Предзаказ:", "Пробки:")
            // A label line without a colon ("Корпоративный заказ") passes because the fallback
            // "value" is not blank. A line with a colon needs text after it.
            summary += lines.filter { value -> labels.any { label -> label in value } && value.substringAfter(':', "value").isNotBlank() }

            lines.firstOrNull { "Маршрут OSRM:" in it || "Поездка:" in it }?.let { raw ->
                val clean = raw.substringAfter(':', raw).trim().removeSuffix(".").split(Regex("""\s*[·•]\s*"""), 2)
                if (clean.size == 2) summary += listOf("📏 Расстояние: ${clean[0]}", "⏱ Время: ${clean[1]}")
                else summary += "📏 Маршрут: ${clean[0]}"
            }

            // A price line takes precedence; the "unavailable" notice is added only when no price
            // line exists.
            lines.firstOrNull { "По тарифам:" in it || "Наш расчёт:" in it }?.let { price ->
                summary += "💰 Цена: ${price.substringAfter(':', price).trim()}"
            } ?: lines.firstOrNull {
                "Прогноз не получен" in it || "Истекло время получения прогноза" in it
            }?.let { summary += "Расчёт пока недоступен" }

            // Only the first 🔎 line is kept, cut before " — ", then before ". ".
            lines.firstOrNull { it.startsWith("🔎") }?.let { summary += it.substringBefore(" — ").substringBefore(". ") }
            // distinct drops exact repeats only and keeps the first occurrence's position.
            return summary.distinct().joinToString("\n")
        }

        @JvmStatic
        fun buildPriceStatus(
            order: JSONObject,
            route: RouteRequest,
            calculation: JSONObject,
            now: Long,
        ): String {
            // A non-empty service line overrides every other status.
            ServicePriceRepair.serviceLine(order, route).takeIf { it.isNotEmpty() }?.let { return it }
            // Only non-corporate orders in "waiting" get a status; all other orders get an empty
            // string.
            if (order.optString("status") != "waiting" || AppUtils.classifyClient(order) == "corporate") {
                return ""
            }
            if (route.tariff.startsWith("Везёт")) {
                return "\n🔎 Везёт — указан в карточке"
            }
            // Checks run in this order, so the first missing input is the one reported: pickup,
            // destination, tariff, fixed price type, positive price.
            val status = if (route.from.isBlank()) {
                "Ожидаем адрес подачи"
            } else if (route.to.isBlank()) {
                "Ожидаем точку Б"
            } else if (route.tariff.isBlank()) {
                "Ожидаем тариф заказа"
            } else if (order.optString("price_type") != "Фиксированная") {
                "Нужна фиксированная цена Яндекса"
            } else {
                val price = order.optString("price").toBigDecimalOrNull()
                // signum != 1 rejects both zero and negative prices.
                if (price == null || price.signum() != 1) {
                    "Ожидаем цену Яндекса"
                } else if (!FareCalculator.hasCoefficients(route.facts)) {
                    "Недостаточно данных о коэффициенте и доплатах"
                } else if (calculation.optString("key") != route.key) {
                    "Рассчитываем цену…"
                } else {
                    // A finished calculation is trusted for 90 seconds.
                    when {
                        // The age must be 0 to 89 999 ms; a "completed" time later than `now`
                        // gives a negative age and fails.
                        calculation.optString("amount").toBigDecimalOrNull().let { it != null && it.signum() > 0 } &&
                            calculation.has("completed") &&
                            now - calculation.optLong("completed") in 0 until 90_000L ->
                            if (calculation.optBoolean("incomplete")) "Недостаточно данных о доплатах" else {
                                FareCalculator.priceStatus(
                                    calculation.optString("amount").toBigDecimalOrNull(),
                                    calculation.optString("fasten_amount").toBigDecimalOrNull(),
                                    order.optString("price").toBigDecimalOrNull(),
                                )?.status ?: "Ожидаем цену Яндекса"
                            }
                        calculation.optBoolean("pending") -> "Рассчитываем цену…"
                        calculation.has("error") -> "Расчёт недоступен, повторим…"
                        else -> "Обновляем расчёт…"
                    }
                }
            }
            // The leading newline lets the caller append the status to existing text.
            return "\n🔎 $status"
        }

        @JvmStatic
        fun truncate(value: String): String {
            // Example: a 200-character value keeps its first 127 characters.
            if (value.length <= 127) {
                return value
            }
            return value.substring(0, 127)
        }

        // True for a line with letters that is neither a marker, a price, a button nor parsed order data.
        @JvmStatic
        fun isAddressLine(value: String): Boolean {
            val text = value.trim()
            var result = false
            // Lines without any letter, such as bare numbers, are never addresses.
            if (text.any { it.isLetter() }) {
                if (!setOf("А", "A", "Б", "B").contains(text) && !text.contains("₽") &&
                    !text.startsWith("Пассажир", true) &&
                    !text.startsWith("Принять", true) &&
                    !text.contains("подача", true) &&
                    !text.contains("приоритет", true) &&
                    !text.startsWith("Пропустить", true)
                ) {
                    // Any text, items or value found by the parser mean the line is order data,
                    // not an address.
                    val parsed = MessageParser.parse(listOf(text))
                    if (parsed.text.isBlank() && parsed.items.isEmpty() && parsed.value == null) {
                        result = true
                    }
                }
            }
            return result
        }

        // Flags: bit 0 resets the capacity to 0, bit 1 resets the overflow mode to SUSPEND.
        @JvmStatic
        fun createChannel(capacity: Int, overflow: Overflow?, flags: Int): ArrayChannel {
            var size = capacity
            var mode = overflow
            if (flags and 1 != 0) {
                size = 0
            }
            if (flags and 2 != 0) {
                mode = Overflow.SUSPEND
            }
            // Capacity -2 with SUSPEND uses the default capacity, otherwise a dropping buffer of
            // 1. Capacity -1 requires SUSPEND and keeps only the newest element. Capacity 0 with a
            // non-SUSPEND mode becomes a dropping buffer of 1. Int.MAX_VALUE ignores the mode.
            return when (size) {
                -2 -> if (mode == Overflow.SUSPEND) {
                    ArrayChannel(ChannelDefaults.defaultCapacity, null)
                } else {
                    DroppingChannel(1, mode, null)
                }
                -1 -> {
                    if (mode != Overflow.SUSPEND) {
                        throw IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                    }
                    DroppingChannel(1, Overflow.DROP_OLDEST, null)
                }
                0 -> if (mode == Overflow.SUSPEND) ArrayChannel(0, null) else DroppingChannel(1, mode, null)
                Int.MAX_VALUE -> ArrayChannel(Int.MAX_VALUE, null)
                else -> if (mode == Overflow.SUSPEND) ArrayChannel(size, null) else DroppingChannel(size, mode, null)
            }
        }

        @JvmStatic
        fun findNext(matcher: Matcher, from: Int, input: CharSequence): MatcherResult? {
            // find(from) resets the matcher before searching, so earlier matches do not affect
            // this one.
            return if (!matcher.find(from)) null else MatcherResult(matcher, input)
        }

        // Runs every collected clean-up; the first failure is thrown with later ones suppressed.
        @JvmStatic
        suspend fun runMigrations(migrations: List<*>, scope: DataScope) {
            val cleanUps = ArrayList<suspend () -> Unit>()
            // The transform fills `cleanUps` during update. If update throws, no clean-up runs.
            scope.update(MigrationTransform(migrations, cleanUps, null))
            var failure: Throwable? = null
            // Clean-ups run in list order, and a failure does not stop the rest.
            for (cleanUp in cleanUps) {
                try {
                    cleanUp()
                } catch (e: Throwable) {
                    if (failure == null) {
                        failure = e
                    } else {
                        failure.addSuppressed(e)
                    }
                }
            }
            failure?.let { throw it }
        }

        @JvmStatic
        fun checkRange(fromIndex: Int, toIndex: Int, size: Int) {
            // Bounds are checked before order, so (5, 3, 4) is reported as reversed, not out of
            // range. Equal indices are an empty range.
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            }
            if (fromIndex > toIndex) {
                throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
            }
        }

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            // Only IOException is swallowed; other exceptions from close propagate.
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                }
            }
        }

        @JvmStatic
        fun scrollExtent(
            state: ListState,
            helper: g,
            startChild: View?,
            endChild: View?,
            layout: ListLayout,
            smoothScrollbar: Boolean,
        ): Int {
            // With no children, no items or a missing child, all three scroll values are 0.
            if (layout.childCount() != 0 && state.itemCount() != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbar) {
                    // Example: children at positions 3 and 7 give 5.
                    return abs(ListLayout.positionOf(startChild) - ListLayout.positionOf(endChild)) + 1
                }
                val extent = helper.b(endChild) - helper.e(startChild)
                return min(helper.l(), extent)
            }
            return 0
        }

        @JvmStatic
        fun scrollOffset(
            state: ListState,
            helper: g,
            startChild: View?,
            endChild: View?,
            layout: ListLayout,
            smoothScrollbar: Boolean,
            reverseLayout: Boolean,
        ): Int {
            if (layout.childCount() != 0 && state.itemCount() != 0 && startChild != null && endChild != null) {
                val minPosition = min(ListLayout.positionOf(startChild), ListLayout.positionOf(endChild))
                val maxPosition = max(ListLayout.positionOf(startChild), ListLayout.positionOf(endChild))
                // Reversed layouts count the items after the last visible one: 20 items with max
                // position 15 give 4.
                val itemsBefore = if (reverseLayout) {
                    max(0, state.itemCount() - maxPosition - 1)
                } else {
                    max(0, minPosition)
                }
                if (!smoothScrollbar) {
                    return itemsBefore
                }
                // Example: a span of 300 over positions 3..7 (5 items) averages 60 per item. With
                // 3 items before, that gives 180 plus (helper.k() - helper.e(startChild)).
                return Math.round(
                    itemsBefore *
                        (abs(helper.b(endChild) - helper.e(startChild)).toFloat() /
                            (abs(ListLayout.positionOf(startChild) - ListLayout.positionOf(endChild)) + 1)) +
                        (helper.k() - helper.e(startChild))
                )
            }
            return 0
        }

        @JvmStatic
        fun scrollRange(
            state: ListState,
            helper: g,
            startChild: View?,
            endChild: View?,
            layout: ListLayout,
            smoothScrollbar: Boolean,
        ): Int {
            if (layout.childCount() != 0 && state.itemCount() != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbar) {
                    return state.itemCount()
                }
                // Average span per visible item times the item count: 300 / 5 * 20 = 1200. The
                // result is truncated toward zero.
                return ((helper.b(endChild) - helper.e(startChild)).toFloat() /
                    (abs(ListLayout.positionOf(startChild) - ListLayout.positionOf(endChild)) + 1) *
                    state.itemCount()).toInt()
            }
            return 0
        }

        @JvmStatic
        fun copyResourceToFile(file: File, resources: Resources, id: Int): Boolean {
            var stream: InputStream? = null
            try {
                stream = resources.openRawResource(id)
                return copyToFile(file, stream)
            } finally {
                // The resource stream is closed even when copying fails; copyToFile leaves its
                // input open.
                closeQuietly(stream)
            }
        }

        @JvmStatic
        fun copyToFile(file: File, stream: InputStream): Boolean {
            // Disk writes are allowed on this thread only for the copy; the previous policy is
            // restored in finally.
            val policy = StrictMode.allowThreadDiskWrites()
            var output: FileOutputStream? = null
            try {
                // `false` truncates any existing content.
                output = FileOutputStream(file, false)
                val buffer = ByteArray(1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read == -1) {
                        break
                    }
                    output.write(buffer, 0, read)
                }
                return true
            } catch (e: IOException) {
                Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.message)
                return false
            } finally {
                closeQuietly(output)
                StrictMode.setThreadPolicy(policy)
            }
        }

        @JvmStatic
        fun getElement(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? {
            return if (element.key != key) null else element
        }

        @JvmStatic
        fun futureFrom(resolver: FutureResolver): GuardedFuture {
            val completer = FutureCompleter()
            // The future is set on the completer before attachCompleter, so the resolver can
            // complete it synchronously.
            completer.cancellation = SettableResult()
            val future = GuardedFuture(completer)
            completer.future = future
            // The resolver class is the default tag; a non-null returned tag replaces it.
            completer.tag = resolver.javaClass
            try {
                val tag = resolver.attachCompleter(completer)
                if (tag != null) {
                    completer.tag = tag
                }
            } catch (e: Exception) {
                // An exception from the resolver fails the future instead of propagating to the
                // caller.
                future.delegate.setFailure(e)
            }
            return future
        }

        @JvmStatic
        fun messagingPreferences(context: Context): SharedPreferences {
            val applicationContext = context.applicationContext
            // The application context is preferred; the given context is used only when it is
            // null.
            return (applicationContext ?: context).getSharedPreferences("com.google.firebase.messaging", 0)
        }

        @JvmStatic
        fun createTempFontFile(context: Context): File? {
            val cacheDir = context.cacheDir ?: return null
            // Including pid and tid keeps names distinct across processes and threads. Up to 100
            // suffixes (0..99) are tried.
            val prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-"
            for (i in 0 until 100) {
                val file = File(cacheDir, prefix + i)
                try {
                    // createNewFile returns false when the name is taken; an IOException also
                    // moves on to the next suffix. Null means no cache dir or all names taken.
                    if (file.createNewFile()) {
                        return file
                    }
                } catch (e: IOException) {
                }
            }
            return null
        }

        @JvmStatic
        fun originalAddresses(blocks: ArrayList<ScreenText>, texts: List<String>): ArrayList<String> {
            return ScreenAddressRepair.clean(originalY(blocks, texts))
        }

        // Reads the A/B route from screen blocks; falls back to the plain texts when no pair is found.
        @JvmStatic
        fun originalY(blocks: ArrayList<ScreenText>, texts: List<String>): ArrayList<String> {
            // Blocks with no area or blank text are dropped, and duplicates removed.
            val visible = blocks.filter { it.right > it.left && it.bottom > it.top && !it.text.isBlank() }.distinct()
            val markersA = visible.filter { setOf("А", "A").contains(it.text.trim()) }
            for (markerA in markersA.sortedWith(compareBy<ScreenText> { it.top })) {
                val addressA = addressNextTo(visible, markerA) ?: continue
                val markersB = visible.filter { block ->
                    setOf("Б", "B").contains(block.text.trim()) &&
                        block.top >= markerA.bottom &&
                        addressNextTo(visible, block) != null
                }
                // The topmost B below marker A that has its own address is taken.
                val markerB = markersB.minByOrNull { it.top }
                if (markerB != null) {
                    val addressB = addressNextTo(visible, markerB)
                    if (addressB != null) {
                        val buttonTop = visible.filter { block ->
                            block.top >= addressB.bottom &&
                                (block.text.startsWith("Пассажир", true) || block.text.startsWith("Принять", true))
                        }.minOfOrNull { it.top }
                        // B's lines stop at the first passenger/accept button below B's address,
                        // or at that address's bottom when there is none.
                        val bottom = buttonTop ?: addressB.bottom
                        val linesA = addressLinesBelow(visible, markerA, addressA, markerB.top)
                        // markerA's height sets the alignment tolerance for both points.
                        val linesB = addressLinesBelow(visible, markerA, addressB, bottom)
                        val merged = ArrayList<String>()
                        for (line in linesA) {
                            val clean = line.replace('\n', ',').trim()
                            // A line that does not start an address continues the previous one.
                            if (merged.isNotEmpty() && !AddressRules.startsAddress(clean)) {
                                merged[merged.lastIndex] = merged.last() + ", " + clean
                                continue
                            }
                            merged.add(clean)
                        }
                        if (merged.isNotEmpty() && linesB.isNotEmpty()) {
                            // The result is A's merged lines plus all of B's lines joined into one
                            // entry.
                            return ArrayList(merged + linesB.joinToString(", ") { it.replace('\n', ',').trim() })
                        }
                    }
                }
            }

            val tokens = ArrayList<String>()
            for (text in texts) {
                tokens += text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
            }
            val parts = ArrayList<String>()
            for (token in tokens) {
                // A marker needs a separator: "Б. Ленина 5" splits into "Б" and "Ленина 5";
                // "Бульвар" stays whole.
                val match = Regex("""^([АAБB])(?:\s*[:.)-]\s*|\s+)(.+)$""").matchEntire(token)
                parts += if (match != null) listOf(match.groupValues[1], match.groupValues[2]) else listOf(token)
            }

            // The last A marker followed by an address start is used, so earlier cards on screen
            // are skipped. Without one, parsing starts at 0.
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
            val buttonIndex = (start until parts.size).firstOrNull {
                // Everything from the first passenger or accept button onward is ignored.
                parts[it].startsWith("Пассажир", true) || parts[it].endsWith("Принять")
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
                        val houseNumber = Regex(
                            """^(?:(?:д[.]?|дом|к|корпус|корп[.]?|стр[.]?|строение|подъезд)\s*)?\d+[а-яА-Яa-zA-Z0-9/к -]*$""",
                            RegexOption.IGNORE_CASE,
                        )
                        // House, building or entrance parts are attached to the previous address
                        // instead of starting a new one.
                        if (houseNumber.matches(part)) {
                            result[result.lastIndex] = result.last() + ", " + part
                            continue
                        }
                    }
                    if (AddressRules.mergeableParts.contains(part) && result.isNotEmpty()) {
                        // A mergeable part already in the last address, ignoring case, is not
                        // added twice.
                        if (!result.last().contains(part, true)) {
                            result[result.lastIndex] = result.last() + ", " + part
                        }
                    } else {
                        val parsed = MessageParser.parse(listOf(part))
                        if (parsed.text.isBlank() && parsed.items.isEmpty() && parsed.value == null &&
                            !part.contains("подача", true)
                        ) {
                            // Right after a B marker, any wording without a price or minutes
                            // counts as the destination.
                            val wordsAfterB = afterMarkerB && part.any { it.isLetter() } &&
                                !part.contains("₽") && !part.contains("мин")
                            if (AddressRules.startsAddress(part) || wordsAfterB) {
                                // Only a repeat of the immediately preceding entry is skipped; the
                                // B flag is still cleared.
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
            // Connect timeout is 7 s, read timeout 10 s.
            connection.connectTimeout = 7000
            connection.readTimeout = 10000
            connection.setRequestProperty("Accept", "application/json")
            // A non-200 response throws IllegalArgumentException, not IOException.
            require(connection.responseCode == 200)
            val text = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use { readFully(it) }
            connection.disconnect()
            return text
        }

        @JvmStatic
        fun handleReflectionError(methodName: String, e: Exception) {
            // Exceptions thrown by the invoked method are rethrown unwrapped. Lookup failures are
            // only logged.
            if (e is InvocationTargetException) {
                val cause = e.cause
                if (cause is RuntimeException) {
                    throw cause
                }
                throw RuntimeException(cause)
            }
            Log.v("Trace", "Unable to call $methodName via reflection", e)
        }

        @JvmStatic
        fun isTraceEnabled(): Boolean {
            if (Build.VERSION.SDK_INT >= 29) {
                return ModernTrace.isEnabled()
            }
            return try {
                if (isTagEnabledMethod == null) {
                    // The field and method are looked up once and cached. traceTagApp is stored
                    // first, so a failed getMethod is retried on the next call.
                    traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", Long::class.javaPrimitiveType)
                }
                isTagEnabledMethod!!.invoke(null, traceTagApp) as Boolean
            } catch (e: Exception) {
                handleReflectionError("isTagEnabled", e)
                false
            }
        }

        @JvmStatic
        fun minusElementKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
            // Removing the element's own key leaves an empty context.
            return if (element.key == key) EmptyCoroutineContext else element
        }

        @JvmStatic
        fun mapFile(context: Context, uri: Uri): MappedByteBuffer? {
            val contentResolver = context.contentResolver
            return try {
                // A null descriptor or an IOException yields null.
                contentResolver.openFileDescriptor(uri, "r", null).use { descriptor ->
                    if (descriptor == null) return null
                    FileInputStream(descriptor.fileDescriptor).use { stream ->
                        val channel = stream.channel
                        val size = channel.size()
                        // The whole file is mapped read-only; the mapping stays valid after the
                        // channel and descriptor are closed.
                        channel.map(FileChannel.MapMode.READ_ONLY, 0L, size)
                    }
                }
            } catch (e: IOException) {
                null
            }
        }

        @JvmStatic
        fun cardAddresses(blocks: ArrayList<ScreenText>, texts: List<String>): ArrayList<String> {
            return CardAddressSafety.addresses(blocks, texts)
        }

        // Nearest address block right of the marker that overlaps at least half of its height.
        @JvmStatic
        fun addressNextTo(blocks: List<ScreenText>, marker: ScreenText): ScreenText? {
            val candidates = blocks.filter { block ->
                if (block.left >= marker.right && isAddressLine(block.text)) {
                    // Example: a marker from 100 to 140 (height 40) needs at least 20 of vertical
                    // overlap.
                    val overlap = max(0, min(marker.bottom, block.bottom) - max(marker.top, block.top))
                    overlap * 2 >= marker.bottom - marker.top
                } else {
                    false
                }
            }
            // The smallest horizontal gap wins; vertical distance from the marker's top breaks
            // ties.
            return candidates.sortedWith(
                compareBy<ScreenText> { it.left - marker.right }.thenBy { abs(it.top - marker.top) }
            ).firstOrNull()
        }
    }
}
