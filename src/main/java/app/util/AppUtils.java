/*
 * Static helpers that classify order text and JSON as corporate or regular and by payment kind,
 * normalize phone numbers and text, and keep a per-trip JSON record used to judge profit. The trip
 * record passes through three steps. buildTripJson creates or reuses it by order number and drops
 * stored figures when the route or pickup hash changes. updateTripJson fills revenue, trip_km and
 * the complete flag only while the record still matches the same order and route. calculateProfit
 * reads those string fields back as BigDecimal. The remaining methods handle a pending APK install
 * and relay settings stored in SharedPreferences.
 */
package app.util;

import app.orders.FareBreakdown;
import app.orders.OrderSession;
import app.orders.OrderState;
import app.orders.PricingFacts;
import app.orders.Quote;
import app.orders.Rates;
import app.orders.TripSettings;
import model.FareItem;
import model.ProfitResult;
import model.SummaryResult;
import parsing.MessageParser;
import routes.RouteValidator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class is abstract, so it is not instantiated and all calls go
 * through the class name.
 */
public abstract class AppUtils {

    /**
     * Digests the UTF-8 bytes of s with SHA-256, giving 32 bytes. Each byte is rendered by the
     * MessageParser(3) transform, and the parts are joined with no separator, prefix or postfix.
     * The limit of -1 means no truncation, so the "..." marker is never appended.
     */
    public static String sha256Hex(String s) throws NoSuchAlgorithmException {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        byte[] h = d.digest(bytes);

        return ArraysKt.joinToString(h, "", "", "", -1, "...", new MessageParser(3));
    }

    /**
     * Reads five top-level keys in a fixed order. A string value is taken as is, an object value
     * contributes its string fields text, value, type, method and code in that order, and any
     * other value (missing, number, array, JSON null) adds nothing. Duplicates are kept, so
     * {"payment":"cash","payment_type":"cash"} yields ["cash","cash"].
     */
    public static ArrayList extractPaymentTypes(JSONObject json) {
        Iterable keys = CollectionsKt.listOf("payment_method", "payment", "payment_text", "payment_type", "order_type");
        ArrayList r = new ArrayList();
        for (Object keyObj : keys) {
            String k = (String) keyObj;
            Object v = json.opt(k);
            List values;
            if (v instanceof String) {
                values = CollectionsKt.listOf(v);
            } else if (v instanceof JSONObject) {
                Iterable subKeys = CollectionsKt.listOf("text", "value", "type", "method", "code");
                ArrayList out = new ArrayList();
                for (Object mObj : subKeys) {
                    String m = (String) mObj;
                    Object value = ((JSONObject) v).opt(m);
                    String text = null;
                    // Nested values that are numbers or booleans are skipped rather than converted
                    // to text.
                    if (value instanceof String) text = (String) value;
                    if (text != null) out.add(text);
                }
                values = out;
            } else {
                values = CollectionsKt.emptyList();
            }
            r.addAll(values);
        }
        return r;
    }

    /**
     * Returns false with no side effects unless the app_update preferences record a manual
     * download that completed and name an existing file in the app's external Downloads directory.
     * If installs from unknown sources are not yet allowed, it opens that settings screen and
     * returns true but leaves download_complete set, so a later call can retry.
     */
    public static boolean installPendingUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_update", 0);
        if (!prefs.getBoolean("manual_download", false) || !prefs.getBoolean("download_complete", false)) return false;
        String fileName = prefs.getString("file_name", null);
        if (fileName == null) return false;
        File apk = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        if (!apk.isFile()) return false;
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            context.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                    Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }
        // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with the
        // authority "<package>.files" covers this file.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", apk);
        // The completion flag is cleared before the installer starts, so one finished download
        // leads to at most one install launch. The read-URI grant lets the installer open the
        // content URI.
        prefs.edit().putBoolean("download_complete", false).apply();
        context.startActivity(new Intent("android.intent.action.VIEW")
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        return true;
    }

    /**
     * Signed bytes above -65 are 0x00–0x7F (ASCII) or 0xC0–0xFF, which excludes the continuation
     * range 0x80–0xBF. For example, 0xBF is -65 and gives false, while 0xC3 is -61 and gives true.
     */
    public static boolean isUtf8LeadByte(byte value) {
        return value > -65;
    }

    /**
     * Clamps to the int range instead of overflowing: 3.0e9 gives Integer.MAX_VALUE. Inside the
     * range, Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2. The long result
     * always fits the cast because of the bounds checks.
     */
    public static int roundToInt(double d) {
        if (Double.isNaN(d)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        if (d > 2.147483647E9d) {
            return Integer.MAX_VALUE;
        }
        if (d < -2.147483648E9d) {
            return Integer.MIN_VALUE;
        }
        return (int) Math.round(d);
    }

    /**
     * The same reference, including two nulls, gives 0 without calling compareTo. Otherwise a must
     * be non-null or compareTo is invoked on null.
     */
    public static int compareSafe(Comparable a, Comparable b) {
        return a == b ? 0 : a.compareTo(b);
    }

    /**
     * Produces the exact label lines that classifyClientType searches for, so changing a label
     * here changes what classifyClientType recognizes. Any type other than the two known ones gets
     * the undetermined label; type must not be null.
     */
    public static String clientTypeLabel(String type) {
        if (type.equals("corporate")) return "🏢 Корпоративный заказ";
        if (type.equals("regular")) return "👤 Обычный заказ";
        return "👥 Тип заказа: не определён";
    }

    /**
     * a must be as long as b or exactly one character longer; otherwise it throws. Characters
     * alternate starting with a, so "ace" and "bd" give "abcde".
     */
    public static String interleave(String a, String b) {
        if (a.length() - b.length() < 0 || a.length() - b.length() > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        StringBuilder sb = new StringBuilder(a.length() + b.length());
        for (int i = 0; i < a.length(); i++) {
            sb.append(a.charAt(i));
            if (b.length() > i) {
                sb.append(b.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * maxRow is the larger of the threshold (or 0) and the highest positive item price, falling
     * back to the threshold when no price is positive. Highlight results are computed only when
     * the data is not suspicious and either a threshold exists or highlight is set. Example with
     * threshold 500 and prices 300h, 700h, 700h, 900 (h = highlighted): maxRow is 900,
     * bestHighlighted is the first 700 item, and the count is 1.
     */
    public static SummaryResult computeSummary(Long effectiveMaxPriceFrom, ArrayList items, boolean suspicious, boolean highlight) {
        List filtered = new ArrayList();
        for (Object o : items) {
            if (((FareItem) o).price > 0) filtered.add(o);
        }
        // Maximum over positive prices only, so zero or negative prices never set maxItemPrice. p
        // stays null when no item is positive.
        Iterator it = ((List) filtered).iterator();
        Long p = null;
        if (it.hasNext()) {
            p = Long.valueOf(((FareItem) it.next()).price);
            while (it.hasNext()) {
                Long v = Long.valueOf(((FareItem) it.next()).price);
                if (Long.valueOf(p).compareTo(v) < 0) p = v;
            }
        }
        long maxItemPrice;
        if (p != null) maxItemPrice = p;
        else if (effectiveMaxPriceFrom != null) maxItemPrice = effectiveMaxPriceFrom;
        else maxItemPrice = 0L;

        FareItem bestHighlighted = null;
        if (!suspicious && (effectiveMaxPriceFrom != null || highlight)) {
            List c = new ArrayList();
            for (Object o : items) {
                FareItem it2 = (FareItem) o;
                // A candidate must be highlighted and priced strictly above the threshold, or
                // above 0 when there is no threshold. An item priced exactly at the threshold does
                // not count.
                if (it2.highlighted && it2.price > (effectiveMaxPriceFrom != null ? (long) effectiveMaxPriceFrom : 0L)) c.add(o);
            }
            Iterator it3 = c.iterator();
            Object o = null;
            if (it3.hasNext()) {
                o = it3.next();
                if (it3.hasNext()) {
                    long m = ((FareItem) o).price;
                    do {
                        Object n = it3.next();
                        long k = ((FareItem) n).price;
                        // The comparison is strict, so on equal prices the earliest candidate in
                        // list order is kept.
                        if (m < k) { o = n; m = k; }
                    } while (it3.hasNext());
                }
            }
            bestHighlighted = (FareItem) o;
        }

        long maxRow = Math.max(effectiveMaxPriceFrom != null ? effectiveMaxPriceFrom : 0L, maxItemPrice);
        int highlighted = 0;
        if (!suspicious && (effectiveMaxPriceFrom != null || highlight)) {
            List c2 = new ArrayList();
            for (Object o : items) {
                FareItem it4 = (FareItem) o;
                // Same candidate rule as above, repeated because the count is built from its own
                // filtered list.
                if (it4.highlighted && it4.price > (effectiveMaxPriceFrom != null ? (long) effectiveMaxPriceFrom : 0L)) c2.add(o);
            }
            List distinct = new ArrayList();
            HashSet seen = new HashSet();
            for (Object o : c2) {
                // Counts distinct prices, not items: several highlighted items at the same price
                // count once.
                if (seen.add(((FareItem) o).price)) distinct.add(o);
            }
            highlighted = distinct.size();
        }
        return new SummaryResult(maxRow, bestHighlighted, highlighted);
    }

    /**
     * Keeps digits only, then accepts a 10-digit number by prefixing 7, or an 11-digit number
     * starting with 8 by swapping the 8 for 7. Example: "8 900 111 22 33" becomes "89001112233"
     * and then "79001112233".
     */
    public static String normalizePhone(String phoneInput) {
        StringBuilder input = new StringBuilder();
        for (int i = 0; i < phoneInput.length(); i++) {
            char c = phoneInput.charAt(i);
            if (Character.isDigit(c)) input.append(c);
        }
        String digitsString = input.toString();

        String phoneValue = digitsString;
        if (phoneValue.length() == 10) phoneValue = "7" + phoneValue;
        if (phoneValue.length() == 11 && StringsKt.startsWith(phoneValue, "8", false)) {
            phoneValue = "7" + StringsKt.drop(phoneValue, 1);
        }

        // Any other digit count, or an 11-digit number not starting with 7, gives an empty string
        // rather than null.
        if (phoneValue.length() != 11 || !StringsKt.startsWith(phoneValue, "7", false)) return "";
        return phoneValue;
    }

    /**
     * Lowercases with Locale.ROOT so the result does not depend on the device locale. It then
     * trims and collapses each whitespace run to one space, so "  Cash   Only " becomes "cash
     * only".
     */
    public static String normalizeText(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        // Text differing only in the characters with codes 1105 and 1077 normalizes to the same
        // string.
        String yo = lower.replace((char) 1105, (char) 1077);
        String trimmed = StringsKt.trim((CharSequence) yo).toString();
        Pattern compile = Pattern.compile("\\s+");
        return compile.matcher(trimmed).replaceAll(" ");
    }

    /**
     * optString returns an empty string for a missing key, and toBigDecimalOrNull returns null for
     * empty or non-numeric text. Callers therefore see null instead of an exception.
     */
    public static BigDecimal optDecimal(JSONObject o, String key) {
        String s = o.optString(key);
        return StringsKt.toBigDecimalOrNull(s);
    }

    /**
     * Keeps one JSON record per order number. Figures that depend on the route or pickup are
     * dropped whenever the hashes stored with them no longer match the current order. It must run
     * before updateTripJson, which refuses records whose route differs.
     */
    public static org.json.JSONObject buildTripJson(org.json.JSONObject existing, OrderState order, PricingFacts pricing, Double pickupKm, TripSettings settings) throws java.security.NoSuchAlgorithmException, org.json.JSONException {
        long at = order.number;

        // The chained puts bind only to the new object. A reused record for the same "at" keeps
        // its stored commission, litres and fuel, and only a new record takes them from settings,
        // written as plain strings or JSON null.
        org.json.JSONObject trip = (existing != null && existing.optLong("at") == at)
                ? new org.json.JSONObject(existing.toString())
                : new org.json.JSONObject()
                .put("at", at)
                .put("commission", settings.commissionPercent != null ? settings.commissionPercent.toPlainString() : org.json.JSONObject.NULL)
                .put("litres", settings.fuelConsumption != null ? settings.fuelConsumption.toPlainString() : org.json.JSONObject.NULL)
                .put("fuel", settings.fuelPrice != null ? settings.fuelPrice.toPlainString() : org.json.JSONObject.NULL);

        // The stored route hash is read before the new one is written below. On a mismatch,
        // revenue and trip_km from an earlier offer are removed and complete is reset, so
        // calculateProfit reports unknown until updateTripJson runs again.
        String route = computeRouteHash(order, pricing);
        if (!java.util.Objects.equals(trip.optString("route"), route)) {
            trip.remove("revenue");
            trip.remove("trip_km");
            trip.put("complete", false);
        }

        // Only the trimmed pickup text is hashed, so a change of pickup alone drops pickup_km
        // while trip figures survive if the route hash still matches.
        String from = sha256Hex(StringsKt.trim((CharSequence) order.pickup).toString());
        if (!java.util.Objects.equals(trip.optString("from"), from)) {
            trip.remove("pickup_km");
        }

        if (pickupKm != null) {
            double v = pickupKm;
            // Distances outside 0–10000, NaN or infinity are ignored, which leaves any previously
            // stored pickup_km in place rather than clearing it.
            if (Double.isInfinite(v) || Double.isNaN(v) || !(v >= 0.0) || !(v <= 10000.0)) {
                pickupKm = null;
            }
            if (pickupKm != null) {
                trip.put("pickup_km", BigDecimal.valueOf(pickupKm).toPlainString());
            }
        }

        // A blank tariff from the pricing data is stored as the default tariff name.
        String tariffRaw = pricing.a;
        if (StringsKt.isBlank(tariffRaw)) tariffRaw = "Эконом";

        trip.put("route", route)
                .put("from", from)
                .put("tariff", tariffRaw)
                .put("destination_known", !StringsKt.isBlank(order.destination));
        return trip;
    }

    /**
     * Returns "cashless", "cash" or null. A whole-word negation token anywhere in the normalized
     * text makes the result null before any payment word is checked. Exact matches and the
     * cashless pattern are tried before the cash checks, so text matching both kinds counts as
     * cashless.
     */
    public static String classifyPayment(String payment) {
        String n = normalizeText(payment);
        Pattern p0 = Pattern.compile("\\b(?:не|нет|без|no|not|non|false)\\b");
        if (p0.matcher(n).find()) return null;
        Set cashless = SetsKt.setOf(new String[]{"cashless", "card", "bank_card", "sbp", "googlepay", "personal_wallet", "coop_account", "yandex_card", "сбп", "google pay", "личный счет", "общий счет", "яндекс карта", "картой", "банковской картой"});
        if (cashless.contains(n)) return "cashless";
        Pattern p = Pattern.compile("\\bбезнал\\w*");
        if (p.matcher(n).find()) return "cashless";
        Set cash = SetsKt.setOf(new String[]{"cash", "cash_only"});
        if (cash.contains(n)) return "cash";
        Pattern p2 = Pattern.compile("\\bналич\\w*");
        if (p2.matcher(n).find()) return "cash";
        return null;
    }

    /**
     * Merges only when candidate is non-null and both the order number and orderId are equal;
     * otherwise existing is returned unchanged. The merged summary starts with a single
     * client-type label, where corporate from either side wins, then existing's type unless it is
     * blank, then candidate's type.
     */
    public static OrderState mergeTrips(OrderState existing, OrderState candidate) {
        if (candidate == null || existing.number != candidate.number || !Intrinsics.areEqual(existing.orderId, candidate.orderId)) return existing;
        String sameToken = existing.orderId;
        String candidateToken = candidate.orderId;
        if (!StringsKt.isBlank(sameToken) && !StringsKt.isBlank(candidateToken) && !sameToken.equals(candidateToken)) return existing;

        String existingType = AppUtils.classifyClientType(existing.summary);
        String candidateType = AppUtils.classifyClientType(candidate.summary);
        String mergedType = (existingType.equals("corporate") || candidateType.equals("corporate"))
                ? "corporate"
                : (StringsKt.isBlank(existingType) ? candidateType : existingType);

        // Lines of the existing summary rejected by the MessageParser(6) predicate are dropped
        // before the new label is put first.
        List merged = CollectionsKt.filterNot(StringsKt.lines(existing.summary), new MessageParser(6));

        String mergedDetails = String.join("\n", CollectionsKt.plus(CollectionsKt.listOf(clientTypeLabel(mergedType)), merged));
        // Prefers existing's token and falls back to candidate's only when existing's is blank.
        String token = StringsKt.isBlank(sameToken) ? candidateToken : sameToken;
        return OrderState.copy(existing, mergedDetails, token, 381);
    }

    /**
     * Returns null unless existing belongs to the same order number and its stored route hash
     * equals the current one, so buildTripJson must have run for this route first. Revenue and
     * distance come from the offer.
     */
    public static org.json.JSONObject updateTripJson(org.json.JSONObject existing, OrderState order, PricingFacts pricing, Quote offer) throws java.security.NoSuchAlgorithmException, org.json.JSONException {
        if (existing == null || existing.optLong("at") != order.number || !Intrinsics.areEqual(existing.optString("route"), computeRouteHash(order, pricing))) {
            return null;
        }

        org.json.JSONObject updated = new org.json.JSONObject(existing.toString());
        double tripKm = offer.b;
        double revenue = offer.a;
        // Complete requires pickup and destination to be non-blank and the pricing data to pass
        // RouteValidator.
        boolean complete = !StringsKt.isBlank(order.pickup) && !StringsKt.isBlank(order.destination) && RouteValidator.isValid(pricing);

        if (complete) {
            FareBreakdown fb = offer.g;
            // The fare breakdown must exist and have no unknown items. Its base must be finite and
            // non-negative, its total must be within 0.01 of revenue (e.g. 1250.004 against
            // 1250.00 passes), and its coefficient, pickup and surge must equal those of the
            // pricing data.
            if (fb == null || !((List) fb.unknown).isEmpty()
                    || Double.isInfinite(fb.base) || Double.isNaN(fb.base) || !(fb.base >= 0.0)
                    || !(Math.abs(fb.total() - revenue) <= 0.01)
                    || !Intrinsics.areEqual(fb.coefficient, pricing.b)
                    || !Intrinsics.areEqual(fb.pickup, pricing.c)
                    || !Intrinsics.areEqual(fb.surge, pricing.d)) {
                complete = false;
            } else if (!Intrinsics.areEqual(fb.options.keySet(), pricing.e)) {
                complete = false;
            } else {
                // Every priced option must match the requested option price
                for (Object entryObj : fb.options.entrySet()) {
                    Map.Entry entry = (Map.Entry) entryObj;
                    String key = (String) entry.getKey();
                    double value = ((Number) entry.getValue()).doubleValue();
                    if (Double.isInfinite(value) || Double.isNaN(value) || !(value >= 0.0)) {
                        complete = false;
                        break;
                    }
                    // The requested price is looked up in pricing.f first and in the offer's
                    // child-seat prices only when pricing.f has no entry for that option.
                    Double requested = (Double) pricing.f.get(key);
                    if (requested == null) {
                        requested = (Double) offer.f.childSeats.get(key);
                    }
                    // Prices are compared with exact double equality, so any rounding difference
                    // marks the trip incomplete.
                    if (requested == null || requested.doubleValue() != value) {
                        complete = false;
                        break;
                    }
                }
                if (complete) {
                    // Even after all breakdown checks pass, both revenue and trip distance must be
                    // positive and finite.
                    complete = AppUtils.isPositiveFinite(revenue) && AppUtils.isPositiveFinite(tripKm);
                }
            }
        }

        updated.put("complete", complete);
        // Revenue and distance are stored whenever they are positive and finite, even if complete
        // is false. calculateProfit still ignores them without the flag.
        if (AppUtils.isPositiveFinite(revenue)) updated.put("revenue", BigDecimal.valueOf(revenue).toPlainString());
        if (AppUtils.isPositiveFinite(tripKm)) updated.put("trip_km", BigDecimal.valueOf(tripKm).toPlainString());
        return updated;
    }

    /**
     * NaN already fails v > 0.0; the explicit checks matter mainly for positive infinity.
     */
    private static boolean isPositiveFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v) && v > 0.0;
    }

    /**
     * Reads the string fields written by buildTripJson and updateTripJson. It returns the first
     * failing reason in this order: driver settings, full price, trip distance, pickup distance.
     */
    public static ProfitResult calculateProfit(JSONObject o) {
        BigDecimal percentBase = Rates.PERCENT_BASE;
        BigDecimal commissionPercent = AppUtils.optDecimal(o, "commission");
        BigDecimal fuelPerKm = AppUtils.optDecimal(o, "litres");
        BigDecimal fuelPrice = AppUtils.optDecimal(o, "fuel");
        BigDecimal revenue = AppUtils.optDecimal(o, "revenue");
        BigDecimal tripKm = AppUtils.optDecimal(o, "trip_km");
        BigDecimal pickupKm = AppUtils.optDecimal(o, "pickup_km");
        boolean complete = o.optBoolean("complete");
        // Commission must lie from 0 up to PERCENT_BASE inclusive. Consumption must be above 0 and
        // at most PERCENT_BASE. Fuel price must be above 0 and at most 100000.
        if (commissionPercent == null || commissionPercent.compareTo(BigDecimal.ZERO) < 0 || commissionPercent.compareTo(percentBase) > 0 || fuelPerKm == null || fuelPerKm.compareTo(BigDecimal.ZERO) <= 0 || fuelPerKm.compareTo(percentBase) > 0 || fuelPrice == null || fuelPrice.compareTo(BigDecimal.ZERO) <= 0 || fuelPrice.compareTo(new BigDecimal("100000")) > 0) {
            return new ProfitResult("unknown", null, "Не указаны расходы водителя");
        }
        if (!complete || revenue == null || revenue.compareTo(BigDecimal.ZERO) <= 0) {
            return new ProfitResult("unknown", null, "Нет полной цены");
        }
        // A trip distance of zero is accepted; only a missing or negative value stops the
        // calculation.
        if (tripKm == null || tripKm.compareTo(BigDecimal.ZERO) < 0) {
            return new ProfitResult("unknown", null, "Нет расстояния поездки");
        }
        if (pickupKm == null || pickupKm.compareTo(BigDecimal.ZERO) < 0) {
            return new ProfitResult("unknown", null, "Не прочитано расстояние подачи");
        }
        // Commission is revenue × percent / PERCENT_BASE. Fuel cost is (trip + pickup km) ×
        // consumption × price / PERCENT_BASE, so consumption is read per PERCENT_BASE kilometres.
        BigDecimal commission = revenue.multiply(commissionPercent).divide(percentBase);
        BigDecimal totalKm = tripKm.add(pickupKm);
        BigDecimal totalLitres = totalKm.multiply(fuelPerKm);
        BigDecimal fuel = totalLitres.multiply(fuelPrice).divide(percentBase);
        BigDecimal profit = revenue.subtract(commission).subtract(fuel);
        // A profit of exactly zero is classed as unprofitable.
        return new ProfitResult(profit.signum() > 0 ? "profitable" : "unprofitable", profit, null);
    }

    /**
     * Hashes a JSON array of trimmed pickup, trimmed destination, the stops and the pricing
     * fingerprint. Any change in these, including stop order, gives a different hash and so
     * invalidates stored trip figures.
     */
    public static String computeRouteHash(OrderState order, PricingFacts pricing) throws NoSuchAlgorithmException {
        JSONArray array = new JSONArray(CollectionsKt.listOf(StringsKt.trim((CharSequence) order.pickup).toString(), StringsKt.trim((CharSequence) order.destination).toString(), new JSONArray(order.stops), pricing.fingerprint()));
        String jSONArray = array.toString();
        return sha256Hex(jSONArray);
    }

    /**
     * Clears the device token and driver name and restarts seq at 0, then resets the order
     * session. apply() writes the preferences asynchronously.
     */
    public static void resetRelaySettings(Context c) {
        c.getSharedPreferences("relay_settings_v12", 0)
                .edit()
                .remove("device_token")
                .remove("driver_name")
                .putLong("seq", 0L)
                .apply();
        OrderSession.reset(c);
    }

    public static boolean isCorporateText(String text) {
        String n = normalizeText(text);

        Pattern p0 = Pattern.compile("\\b(?:не|нет|без|no|not|non|false)\\b");
        // A negation token makes the text non-corporate even when a corporate word is also
        // present.
        if (p0.matcher(n).find()) return false;

        Pattern p = Pattern.compile("\\b(?:corp|corporate|cargocorp|business_account)\\b" + "|\\bкорпорат\\w*");
        return p.matcher(n).find();
    }

    public static String getDeviceToken(Context c) {
        // The null guard keeps the "never null" result even though a default is given.
        String token = c.getSharedPreferences("relay_settings_v12", 0).getString("device_token", "");
        return token == null ? "" : token;
    }

    /**
     * Maps each summary line through MessageParser(8) and looks for the exact labels from
     * clientTypeLabel. Corporate is checked first, and the result is an empty string when neither
     * label is found.
     */
    public static String classifyClientType(String details) {
        List labels = CollectionsKt.map(StringsKt.lines(details), new MessageParser(8));

        String type = "";

        if (labels.contains(clientTypeLabel("corporate"))) {
            type = "corporate";
        } else if (labels.contains(clientTypeLabel("regular"))) {
            type = "regular";
        }

        return type;
    }

    /**
     * Precedence: corporate from client_type or is_corporate, then corporate text in any payment
     * field, then regular from client_type, then any payment field recognized by classifyPayment,
     * else empty. Corporate evidence in a payment field therefore overrides client_type "regular".
     */
    public static String classifyClient(org.json.JSONObject o) {
        String clientType = o.optString("client_type");
        if (normalizeText(clientType).equals("corporate") || o.optBoolean("is_corporate")) {
            return "corporate";
        }
        for (Object payment : AppUtils.extractPaymentTypes(o)) {
            if (AppUtils.isCorporateText((String) payment)) {
                return "corporate";
            }
        }
        String clientType2 = o.optString("client_type");
        if (normalizeText(clientType2).equals("regular")) {
            return "regular";
        }
        for (Object payment : AppUtils.extractPaymentTypes(o)) {
            if (AppUtils.classifyPayment((String) payment) != null) {
                return "regular";
            }
        }
        return "";
    }

    public static String classifyOrderTypes(List orderTypes) {
        ArrayList snippets = new ArrayList();
        Iterator i = orderTypes.iterator();
        while (i.hasNext()) {
            String it = (String) i.next();
            snippets.addAll(StringsKt.lines(it));
        }
        // Normalized lines with any leading non-alphanumeric characters removed
        ArrayList cleaned = new ArrayList(snippets.size());
        Iterator snippetIterator = snippets.iterator();
        while (snippetIterator.hasNext()) {
            String normalized = normalizeText((String) snippetIterator.next());
            CharSequence stripped = "";
            // Finds the first letter or digit and keeps the rest; a line with none becomes an
            // empty string.
            for (int pos = 0; pos < normalized.length(); pos++) {
                if (Character.isLetterOrDigit(normalized.charAt(pos))) {
                    stripped = normalized.subSequence(pos, normalized.length());
                    break;
                }
            }
            cleaned.add(stripped.toString());
        }
        // Matches a payment or order-type header followed by a colon (ASCII or full-width) or by
        // whitespace, and captures the value after it. Example: "оплата: cash" captures "cash".
        Pattern compile = Pattern.compile("^(?:оплата|способ оплаты|тип оплаты|платеж|тип заказа)(?:\\s*[:：]\\s*|\\s+)(.+)$");
        // The same headers standing alone are matched after trailing colons are trimmed, and their
        // value is then taken from the next line.
        Set w = SetsKt.setOf(new String[]{"оплата", "способ оплаты", "тип оплаты", "платеж", "тип заказа"});
        Iterable l = CollectionsKt.withIndex(cleaned);

        boolean corporate;
        // Corporate pass: the first line that matches ends the search with true. A line matches if
        // it is one of the exact corporate phrases, if it is a header whose inline value is
        // corporate text, or if it is a bare header followed by a line of corporate text.
        loopCorp:
        {
            if (((Object) l instanceof Collection) && ((Collection<?>) (Object) l).isEmpty()) {
                corporate = false;
            } else {
                Iterator iterator = l.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        corporate = false;
                        break loopCorp;
                    }
                    Object obj = iterator.next();
                    int idx = ((IndexedValue) obj).getIndex();
                    String current = (String) ((IndexedValue) obj).getValue();
                    Set w3 = SetsKt.setOf(new String[]{"корпоративный заказ", "корпоративная поездка", "оплата компанией", "корпоративная оплата", "оплата с корпоративного счета", "корпоративный", "корпоративная", "корпоративное"});
                    if (!w3.contains(current)) {
                        Matcher until = compile.matcher(current);
                        String f = !until.matches() ? null : until.group(1);

                        boolean a;
                        if (f != null) {
                            String group = f;
                            if (group != null) {
                                a = AppUtils.isCorporateText(group);
                            } else {
                                a = false;
                            }
                        } else {
                            a = false;
                        }
                        if (!a) {
                            if (w.contains(StringsKt.trim(current, new char[]{':', '：'}))) {
                                // getOrNull gives null for the last line, so a bare header at the
                                // end never counts.
                                String next = (String) CollectionsKt.getOrNull(cleaned, idx + 1);

                                boolean hasMatch;
                                if (next != null) {
                                    hasMatch = AppUtils.isCorporateText(next);
                                } else {
                                    hasMatch = false;
                                }
                                if (hasMatch) {
                                    corporate = true;
                                    break loopCorp;
                                }
                            }
                        } else {
                            corporate = true;
                            break loopCorp;
                        }
                    } else {
                        corporate = true;
                        break loopCorp;
                    }
                }
            }
        }

        // Regular pass: an exact known phrase, a header whose inline value classifyPayment
        // recognizes, or a bare header followed by such a line. For "оплата: cash", the captured
        // "cash" is found in the cash set, so the result is regular.
        Iterable l2 = CollectionsKt.withIndex(cleaned);
        boolean regular;
        loopReg:
        {
            if (((Object) l2 instanceof Collection) && ((Collection<?>) (Object) l2).isEmpty()) {
                regular = false;
            } else {
                Iterator iterator2 = l2.iterator();
                while (true) {
                    if (!iterator2.hasNext()) {
                        regular = false;
                        break loopReg;
                    }
                    Object obj2 = iterator2.next();
                    int idx2 = ((IndexedValue) obj2).getIndex();
                    String current2 = (String) ((IndexedValue) obj2).getValue();
                    Set w4 = SetsKt.setOf(new String[]{"обычный заказ", "личная поездка", "тип заказа: обычный", "безнал", "безналичные", "наличные", "сбп", "google pay", "личный счет", "общий счет", "яндекс карта"});
                    if (w4.contains(current2)) {
                        regular = true;
                        break loopReg;
                    } else {
                        Matcher until2 = compile.matcher(current2);
                        String f2 = !until2.matches() ? null : until2.group(1);
                        if (f2 != null) {
                            String gg = f2;
                            if (gg != null) {
                                regular = AppUtils.classifyPayment(gg) != null;
                            } else {
                                regular = false;
                            }
                            if (regular) {
                                regular = true;
                                break loopReg;
                            }
                        }
                        // This runs even after an inline value failed, but a line that matched the
                        // header-value pattern still has text after the colon and so is not a bare
                        // header.
                        if (w.contains(StringsKt.trim(current2, new char[]{':', '：'}))) {
                            String r2 = (String) CollectionsKt.getOrNull(cleaned, idx2 + 1);

                            boolean hasClassification;
                            if (r2 != null) {
                                hasClassification = AppUtils.classifyPayment(r2) != null;
                            } else {
                                hasClassification = false;
                            }
                            if (hasClassification) {
                                regular = true;
                                break loopReg;
                            }
                        }
                    }
                }
            }
        }
        String conclusion = "";

        // Corporate evidence wins over regular evidence; with neither, the result is an empty
        // string.
        if (corporate) {
            conclusion = "corporate";
        } else if (regular) {
            conclusion = "regular";
        }
        return conclusion;
    }

}
