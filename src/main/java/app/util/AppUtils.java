package app.util;

import helpers.HashUtils;

import jvm.ClassReference;
import jvm.Intrinsics;

import textlayout.TextParams;

import sequences.IndexedIterator;
import sequences.IndexingIterable;
import sequences.MappedSequence;
import sequences.Sequences;
import sequences.StopInfo;

import strings.Charsets;
import strings.DoubleParser;
import strings.MatchGroups;
import strings.RegexMatch;
import strings.StringUtils;
import strings.StringUtils2;

import hooks.Callbacks;

import support.ParcelException;
import support.SelectorFunction;

import compat.PermissionRequest;

import components.ButtonClickListener2;
import components.Component;
import components.Dependency;

import model.ClientTypeFilter;
import app.orders.FareBreakdown;
import model.FareItem;
import app.orders.OrderState;
import app.orders.PricingFacts;
import model.ProfitResult;
import app.orders.Quote;
import model.Rates;
import model.SessionReset;
import model.SummaryResult;
import model.TripSettings;

import registry.OrderRegistry;

import files.PathStrategy;
import work.Logger;
import work.NamedThreadFactory;
import platform.CompatHelper;
import platform.IteratorFactory;
import platform.NetworkRequestCompat;
import checks.ActivityHelper;
import transition.ViewAlphaCompat;
import streams.ByteSource;
import tracking.TrackerService;
import insets.InsetsListener;
import contexts.ContextFactory;
import tasks.RegisterTask;
import reflect.KClass;
import routes.RouteValidator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ColorStateListDrawable;
import android.graphics.drawable.Drawable;
import android.icu.text.DecimalFormatSymbols;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import widgets.AppTextView;
import widgets.DrawableResources;

import collections.ArrayLists;
import collections.CollectionSizes;
import collections.CollectionUtils;
import collections.CollectionUtils2;
import collections.IndexedValue;
import collections.Joiner;
import collections.ListHelpers;
import collections.Lists;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppUtils implements Callbacks {

    public static boolean alphaSupported = true;

    public static String sha256Hex(String s) throws NoSuchAlgorithmException {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        byte[] bytes = s.getBytes(Charsets.UTF_8);
        byte[] h = d.digest(bytes);

        return Joiner.joinToString(h, "", null, null, new SelectorFunction(3), 30);
    }

    public static ArrayList extractPaymentTypes(JSONObject json) {
        Iterable keys = ArrayLists.listOf("payment_method", "payment", "payment_text", "payment_type", "order_type");
        ArrayList r = new ArrayList();
        for (Object keyObj : keys) {
            String k = (String) keyObj;
            Object v = json.opt(k);
            List values;
            if (v instanceof String) {
                values = OrderRegistry.listOf(v);
            } else if (v instanceof JSONObject) {
                Iterable subKeys = ArrayLists.listOf("text", "value", "type", "method", "code");
                ArrayList out = new ArrayList();
                for (Object mObj : subKeys) {
                    String m = (String) mObj;
                    Object value = ((JSONObject) v).opt(m);
                    String text = null;
                    if (value instanceof String) text = (String) value;
                    if (text != null) out.add(text);
                }
                values = out;
            } else {
                values = Lists.EMPTY;
            }
            ListHelpers.addAll(values, r);
        }
        return r;
    }

    public static boolean installPendingUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_update", 0);
        if (!prefs.getBoolean("manual_download", false) || !prefs.getBoolean("download_complete", false)) return false;
        String fileName = prefs.getString("file_name", null);
        if (fileName == null) return false;
        Context context2 = context;
        File dir = new File(context2.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        if (!dir.isFile()) return false;
        if (!context2.getPackageManager().canRequestPackageInstalls()) {
            context2.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                    Uri.parse("package:" + context2.getPackageName())).addFlags(268435456));
            return true;
        }
        PathStrategy strategy = FileProvider.getPathStrategy(context2, context2.getPackageName() + ".files");
        String canonicalPath;
        try {
            canonicalPath = dir.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + dir);
        }

        PathStrategy pathStrategy = strategy;
        Map.Entry longestRootMatch = null;
        for (Object rootObj : pathStrategy.roots.entrySet()) {
            Map.Entry root = (Map.Entry) rootObj;
            String rootPath = ((File) root.getValue()).getPath();
            if (PathStrategy.belongsToRoot(canonicalPath, rootPath) && (longestRootMatch == null || rootPath.length() > ((File) longestRootMatch.getValue()).getPath().length())) {
                longestRootMatch = root;
            }
        }
        if (longestRootMatch == null) {
            throw new IllegalArgumentException(HashUtils.concat("Failed to find configured root that contains ", canonicalPath));
        }

        String rootPath2 = ((File) longestRootMatch.getValue()).getPath();
        String path;
        if (rootPath2.endsWith("/")) {
            path = canonicalPath.substring(rootPath2.length());
        } else {
            path = canonicalPath.substring(rootPath2.length() + 1);
        }

        String uriPath = Uri.encode((String) longestRootMatch.getKey()) + "/" + Uri.encode(path, "/");

        Uri uri = new Uri.Builder()
                .scheme("content")
                .authority(pathStrategy.authority)
                .encodedPath(uriPath)
                .build();
        prefs.edit().putBoolean("download_complete", false).apply();
        context2.startActivity(new Intent("android.intent.action.VIEW")
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(268435457));
        return true;
    }

    public static boolean isUtf8LeadByte(byte value) {
        return value > -65;
    }

    public static String clientTypeLabel(String type) {
        if (type.equals("corporate")) return "🏢 Корпоративный заказ";
        if (type.equals("regular")) return "👤 Обычный заказ";
        return "👥 Тип заказа: не определён";
    }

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

    public static SummaryResult computeSummary(Long effectiveMaxPriceFrom, ArrayList items, boolean suspicious, boolean highlight) {
        List filtered = new ArrayList();
        for (Object o : items) {
            if (((FareItem) o).price > 0) filtered.add(o);
        }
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
                if (it4.highlighted && it4.price > (effectiveMaxPriceFrom != null ? (long) effectiveMaxPriceFrom : 0L)) c2.add(o);
            }
            List distinct = new ArrayList();
            HashSet seen = new HashSet();
            for (Object o : c2) {
                if (seen.add(((FareItem) o).price)) distinct.add(o);
            }
            highlighted = distinct.size();
        }
        return new SummaryResult(maxRow, bestHighlighted, highlighted);
    }

    public static String normalizePhone(String phoneInput) {
        StringBuilder input = new StringBuilder();
        for (int i = 0; i < phoneInput.length(); i++) {
            char c = phoneInput.charAt(i);
            if (Character.isDigit(c)) input.append(c);
        }
        String digitsString = input.toString();

        String phoneValue = digitsString;
        if (phoneValue.length() == 10) phoneValue = "7" + phoneValue;
        if (phoneValue.length() == 11 && StringUtils2.startsWith(phoneValue, "8", false)) {
            phoneValue = "7" + StringUtils.drop(phoneValue, 1);
        }

        if (phoneValue.length() != 11 || !StringUtils2.startsWith(phoneValue, "7", false)) return "";
        return phoneValue;
    }

    public static String normalizeText(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        String yo = StringUtils2.replace(lower, (char) 1105, (char) 1077);
        String trimmed = StringUtils.trim(yo).toString();
        Pattern compile = Pattern.compile("\\s+");
        return compile.matcher(trimmed).replaceAll(" ");
    }

    public static BigDecimal optDecimal(JSONObject o, String key) {
        String s = o.optString(key);
        return DoubleParser.toBigDecimalOrNull(s);
    }

    public static org.json.JSONObject buildTripJson(org.json.JSONObject existing, OrderState order, PricingFacts pricing, Double pickupKm, TripSettings settings) throws java.security.NoSuchAlgorithmException, org.json.JSONException {
        long at = order.createdAt;

        org.json.JSONObject trip = (existing != null && existing.optLong("at") == at)
                ? new org.json.JSONObject(existing.toString())
                : new org.json.JSONObject()
                .put("at", at)
                .put("commission", settings.commission != null ? settings.commission.toPlainString() : org.json.JSONObject.NULL)
                .put("litres", settings.litres != null ? settings.litres.toPlainString() : org.json.JSONObject.NULL)
                .put("fuel", settings.fuelPrice != null ? settings.fuelPrice.toPlainString() : org.json.JSONObject.NULL);

        String route = computeRouteHash(order, pricing);
        if (!java.util.Objects.equals(trip.optString("route"), route)) {
            trip.remove("revenue");
            trip.remove("trip_km");
            trip.put("complete", false);
        }

        String from = sha256Hex(StringUtils.trim(order.pickup).toString());
        if (!java.util.Objects.equals(trip.optString("from"), from)) {
            trip.remove("pickup_km");
        }

        if (pickupKm != null) {
            double v = pickupKm;
            if (Double.isInfinite(v) || Double.isNaN(v) || !(v >= 0.0) || !(v <= 10000.0)) {
                pickupKm = null;
            }
            if (pickupKm != null) {
                trip.put("pickup_km", BigDecimal.valueOf(pickupKm).toPlainString());
            }
        }

        String tariffRaw = pricing.tariff;
        if (StringUtils.isBlank(tariffRaw)) tariffRaw = "Эконом";

        trip.put("route", route)
                .put("from", from)
                .put("tariff", tariffRaw)
                .put("destination_known", !StringUtils.isBlank(order.destination));
        return trip;
    }

    public static String classifyPayment(String payment) {
        String n = normalizeText(payment);
        Pattern p0 = Pattern.compile("\\b(?:не|нет|без|no|not|non|false)\\b");
        if (p0.matcher(n).find()) return null;
        Set cashless = CollectionUtils.setOf(new String[]{"cashless", "card", "bank_card", "sbp", "googlepay", "personal_wallet", "coop_account", "yandex_card", "сбп", "google pay", "личный счет", "общий счет", "яндекс карта", "картой", "банковской картой"});
        if (cashless.contains(n)) return "cashless";
        Pattern p = Pattern.compile("\\bбезнал\\w*");
        if (p.matcher(n).find()) return "cashless";
        Set cash = CollectionUtils.setOf(new String[]{"cash", "cash_only"});
        if (cash.contains(n)) return "cash";
        Pattern p2 = Pattern.compile("\\bналич\\w*");
        if (p2.matcher(n).find()) return "cash";
        return null;
    }

    public static OrderState mergeTrips(OrderState existing, OrderState candidate) {
        if (candidate == null || existing.createdAt != candidate.createdAt || !Intrinsics.areEqual(existing.orderId, candidate.orderId)) return existing;
        String sameToken = existing.token;
        String candidateToken = candidate.token;
        if (!StringUtils.isBlank(sameToken) && !StringUtils.isBlank(candidateToken) && !sameToken.equals(candidateToken)) return existing;

        String existingType = AppUtils.classifyClientType(existing.details);
        String candidateType = AppUtils.classifyClientType(candidate.details);
        String mergedType = (existingType.equals("corporate") || candidateType.equals("corporate"))
                ? "corporate"
                : (StringUtils.isBlank(existingType) ? candidateType : existingType);

        List merged = Sequences.toList(new StopInfo(
                StringUtils.lines(existing.details),
                false,
                new SelectorFunction(6)));

        String mergedDetails = CollectionUtils2.joinToString(CollectionUtils2.plus(OrderRegistry.listOf(clientTypeLabel(mergedType)), merged), "\n", null, null, null, 62);
        String token = StringUtils.isBlank(sameToken) ? candidateToken : sameToken;
        return OrderState.copy(existing, mergedDetails, token, 381);
    }

    public static org.json.JSONObject updateTripJson(org.json.JSONObject existing, OrderState order, PricingFacts pricing, Quote offer) throws java.security.NoSuchAlgorithmException, org.json.JSONException {
        if (existing == null || existing.optLong("at") != order.createdAt || !Intrinsics.areEqual(existing.optString("route"), computeRouteHash(order, pricing))) {
            return null;
        }

        org.json.JSONObject updated = new org.json.JSONObject(existing.toString());
        double tripKm = offer.tripKm;
        double revenue = offer.revenue;
        boolean complete = !StringUtils.isBlank(order.pickup) && !StringUtils.isBlank(order.destination) && RouteValidator.isValid(pricing);

        if (complete) {
            FareBreakdown fb = offer.breakdown;
            if (fb == null || !((List) fb.unpriced).isEmpty()
                    || Double.isInfinite(fb.baseTotal) || Double.isNaN(fb.baseTotal) || !(fb.baseTotal >= 0.0)
                    || !(Math.abs(fb.total() - revenue) <= 0.01)
                    || !Intrinsics.areEqual(fb.minimumFare, pricing.minimumFare)
                    || !Intrinsics.areEqual(fb.kmRate, pricing.kmRate)
                    || !Intrinsics.areEqual(fb.minuteRate, pricing.minuteRate)) {
                complete = false;
            } else if (!Intrinsics.areEqual(fb.options.keySet(), pricing.serviceOptionIds)) {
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
                    Double requested = (Double) pricing.optionPrices.get(key);
                    if (requested == null) {
                        requested = (Double) offer.tariff.optionPrices.get(key);
                    }
                    if (requested == null || requested.doubleValue() != value) {
                        complete = false;
                        break;
                    }
                }
                if (complete) {
                    complete = AppUtils.isPositiveFinite(revenue) && AppUtils.isPositiveFinite(tripKm);
                }
            }
        }

        updated.put("complete", complete);
        if (AppUtils.isPositiveFinite(revenue)) updated.put("revenue", BigDecimal.valueOf(revenue).toPlainString());
        if (AppUtils.isPositiveFinite(tripKm)) updated.put("trip_km", BigDecimal.valueOf(tripKm).toPlainString());
        return updated;
    }

    private static boolean isPositiveFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v) && v > 0.0;
    }

    public static boolean readBoolean(Parcel parcel, int header) {
        checkSize(parcel, header, 4);
        return parcel.readInt() != 0;
    }

    public static int readInt(Parcel parcel, int header) {
        checkSize(parcel, header, 4);
        return parcel.readInt();
    }

    // The size sits in the high 16 bits of the header; if they are all set, the size follows as a separate int
    public static int readHeaderSize(Parcel parcel, int header) {
        if ((header & ~0xffff) != -65536) {
            return (char) (header >> 16);
        }
        return parcel.readInt();
    }

    public static ProfitResult calculateProfit(JSONObject o) {
        BigDecimal percentBase = Rates.PERCENT_BASE;
        BigDecimal commissionPercent = AppUtils.optDecimal(o, "commission");
        BigDecimal fuelPerKm = AppUtils.optDecimal(o, "litres");
        BigDecimal fuelPrice = AppUtils.optDecimal(o, "fuel");
        BigDecimal revenue = AppUtils.optDecimal(o, "revenue");
        BigDecimal tripKm = AppUtils.optDecimal(o, "trip_km");
        BigDecimal pickupKm = AppUtils.optDecimal(o, "pickup_km");
        boolean complete = o.optBoolean("complete");
        if (commissionPercent == null || commissionPercent.compareTo(BigDecimal.ZERO) < 0 || commissionPercent.compareTo(percentBase) > 0 || fuelPerKm == null || fuelPerKm.compareTo(BigDecimal.ZERO) <= 0 || fuelPerKm.compareTo(percentBase) > 0 || fuelPrice == null || fuelPrice.compareTo(BigDecimal.ZERO) <= 0 || fuelPrice.compareTo(new BigDecimal("100000")) > 0) {
            return new ProfitResult("unknown", null, "Не указаны расходы водителя");
        }
        if (!complete || revenue == null || revenue.compareTo(BigDecimal.ZERO) <= 0) {
            return new ProfitResult("unknown", null, "Нет полной цены");
        }
        if (tripKm == null || tripKm.compareTo(BigDecimal.ZERO) < 0) {
            return new ProfitResult("unknown", null, "Нет расстояния поездки");
        }
        if (pickupKm == null || pickupKm.compareTo(BigDecimal.ZERO) < 0) {
            return new ProfitResult("unknown", null, "Не прочитано расстояние подачи");
        }
        BigDecimal commission = revenue.multiply(commissionPercent).divide(percentBase);
        BigDecimal totalKm = tripKm.add(pickupKm);
        BigDecimal totalLitres = totalKm.multiply(fuelPerKm);
        BigDecimal fuel = totalLitres.multiply(fuelPrice).divide(percentBase);
        BigDecimal profit = revenue.subtract(commission).subtract(fuel);
        return new ProfitResult(profit.signum() > 0 ? "profitable" : "unprofitable", profit, null);
    }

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

    public static String computeRouteHash(OrderState order, PricingFacts pricing) throws NoSuchAlgorithmException {
        JSONArray array = new JSONArray(ArrayLists.listOf(StringUtils.trim(order.pickup).toString(), StringUtils.trim(order.destination).toString(), new JSONArray(order.waypoints), pricing.fingerprint()));
        String jSONArray = array.toString();
        return sha256Hex(jSONArray);
    }

    public static void setFirstBaselineToTopHeight(TextView textView, int firstBaselineToTopHeight) {
        ActivityHelper.checkNonNegative(firstBaselineToTopHeight);
        if (Build.VERSION.SDK_INT >= 28) {
            CompatHelper.setFirstBaselineToTopHeight(textView, firstBaselineToTopHeight);
            return;
        }
        Paint.FontMetricsInt fmi = textView.getPaint().getFontMetricsInt();
        int fontMetricsTop = textView.getIncludeFontPadding() ? fmi.top : fmi.ascent;
        if (firstBaselineToTopHeight > Math.abs(fontMetricsTop)) {
            int paddingTop = firstBaselineToTopHeight + fontMetricsTop;
            textView.setPadding(textView.getPaddingLeft(), paddingTop, textView.getPaddingRight(), textView.getPaddingBottom());
        }
    }

    public static void setLastBaselineToBottomHeight(TextView textView, int lastBaselineToBottomHeight) {
        ActivityHelper.checkNonNegative(lastBaselineToBottomHeight);
        Paint.FontMetricsInt fmi = textView.getPaint().getFontMetricsInt();
        int fontMetricsBottom = textView.getIncludeFontPadding() ? fmi.bottom : fmi.descent;
        if (lastBaselineToBottomHeight > Math.abs(fontMetricsBottom)) {
            int paddingBottom = lastBaselineToBottomHeight - fontMetricsBottom;
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), paddingBottom);
        }
    }

    public static void setFontLineSpacing(TextView textView, int fontLineSpacing) {
        ActivityHelper.checkNonNegative(fontLineSpacing);
        int currentLineSpacing = textView.getPaint().getFontMetricsInt(null);
        if (fontLineSpacing != currentLineSpacing) {
            textView.setLineSpacing(fontLineSpacing - currentLineSpacing, 1.0f);
        }
    }

    public static void skipUnknownField(Parcel parcel, int field) {
        int size = AppUtils.readHeaderSize(parcel, field);
        int position = parcel.dataPosition() + size;
        parcel.setDataPosition(position);
    }

    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(android.R.style.Animation_Activity, new int[]{attr});
        int resId = a.getResourceId(0, -1);
        a.recycle();
        return resId;
    }

    public static byte[] readAllBytes(ByteSource source) throws IOException {
        ArrayDeque arrayDeque = new ArrayDeque(20);
        int bufferSize = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2));
        int totalBytesRead = 0;
        while (totalBytesRead < Integer.MAX_VALUE - 8) {
            byte[] buffer = new byte[Math.min(bufferSize, (Integer.MAX_VALUE - 8) - totalBytesRead)];
            arrayDeque.add(buffer);
            int i = 0;
            while (i < buffer.length) {
                int maxToRead = buffer.length - i;
                int bytesRead = source.read(buffer, i, maxToRead);
                if (bytesRead == -1) {
                    return AppUtils.joinChunks(arrayDeque, totalBytesRead);
                }
                i += bytesRead;
                totalBytesRead += bytesRead;
            }
            int bufferSizeByteCount = bufferSize < 4096 ? 4 : 2;
            long bufferSizeLong = (long) bufferSize * bufferSizeByteCount;
            bufferSize = bufferSizeLong > 2147483647L ? Integer.MAX_VALUE : bufferSizeLong < -2147483648L ? Integer.MIN_VALUE : (int) bufferSizeLong;
        }
        if (source.read() != -1) {
            throw new OutOfMemoryError("input is too large to fit in a byte array");
        }
        return AppUtils.joinChunks(arrayDeque, Integer.MAX_VALUE - 8);
    }

    public static ActionMode.Callback unwrapCallback(ActionMode.Callback callback) {
        if (callback instanceof PermissionRequest) {
            return ((PermissionRequest) callback).wrapped;
        }
        return callback;
    }

    public static final ExecutorService createThreadPool(boolean deviceProtectedStorage) {
        NamedThreadFactory factory = new NamedThreadFactory(deviceProtectedStorage);

        int coreCount = Runtime.getRuntime().availableProcessors() - 1;
        int maxCount = Math.min(coreCount, 4);
        int minCount = Math.max(2, maxCount);
        ExecutorService executorService = Executors.newFixedThreadPool(minCount, factory);

        return executorService;
    }

    public static int readObjectHeader(android.os.Parcel p) {
        int object = p.readInt();
        int size = AppUtils.readHeaderSize(p, object);
        int start = p.dataPosition();
        char field = (char) object;
        if (field != 0x4f45) {
            throw new ParcelException("Expected object header. Got 0x".concat(String.valueOf(Integer.toHexString(object))), p);
        }
        int end = start + size;
        if (end < start || end > p.dataSize()) {
            throw new ParcelException(HashUtils.rangeMessage(start, end, "Size read is invalid start=", " end="), p);
        }
        return end;
    }

    public static void requireNotNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    public static ActionMode.Callback wrapActionModeCallback(ActionMode.Callback callback, TextView textView) {
        if (Build.VERSION.SDK_INT > 27 || (callback instanceof PermissionRequest) || callback == null) {
            return callback;
        }
        return new PermissionRequest(callback, textView);
    }

    public static void resetRelaySettings(Context c) {
        c.getSharedPreferences("relay_settings_v12", 0)
                .edit()
                .remove("device_token")
                .remove("driver_name")
                .putLong("seq", 0L)
                .apply();
        SessionReset.INSTANCE.clear(c);
    }

    public static void checkSize(Parcel parcel, int header, int expectedSize) {
        int size = AppUtils.readHeaderSize(parcel, header);
        if (size != expectedSize) {
            String hexString = Integer.toHexString(size);
            StringBuilder sb = new StringBuilder("Expected size ");
            sb.append(expectedSize);
            sb.append(" got ");
            sb.append(size);
            sb.append(" (0x");
            throw new ParcelException(HashUtils.finish(sb, hexString, ")"), parcel);
        }
    }

    public static byte[] joinChunks(ArrayDeque chunks, int totalLength) {
        if (chunks.isEmpty()) return new byte[0];
        byte[] firstChunk = (byte[]) chunks.remove();
        if (firstChunk.length == totalLength) return firstChunk;

        int remaining = totalLength - firstChunk.length;
        byte[] result = Arrays.copyOf(firstChunk, totalLength);
        int position = totalLength - remaining;

        while (remaining > 0) {
            byte[] nextChunk = (byte[]) chunks.remove();
            int count = Math.min(remaining, nextChunk.length);
            System.arraycopy(nextChunk, 0, result, position, count);
            position += count;
            remaining -= count;
        }
        return result;
    }

    public static int compareSafe(Comparable a, Comparable b) {
        return a == b ? 0 : a.compareTo(b);
    }

    public static boolean isCorporateText(String text) {
        String n = normalizeText(text);

        Pattern p0 = Pattern.compile("\\b(?:не|нет|без|no|not|non|false)\\b");
        if (p0.matcher(n).find()) return false;

        Pattern p = Pattern.compile("\\b(?:corp|corporate|cargocorp|business_account)\\b" + "|\\bкорпорат\\w*");
        return p.matcher(n).find();
    }

    public static Component createTrackerComponent(String sessionId, String action) {
        TrackerService customTrackerService = new TrackerService(sessionId, action);

        TrackerService CHash = customTrackerService;

        HashSet hashTrackerService = new HashSet();
        HashSet<Dependency> dependencyTrackerService = new HashSet<>();
        HashSet componentsTrackerService = new HashSet();

        Class interfacesTrackerService = TrackerService.class;
        hashTrackerService.add(ButtonClickListener2.of(interfacesTrackerService));
        InsetsListener ComponentFactory1 = new InsetsListener(7, CHash);
        return new Component(null, new HashSet(hashTrackerService), new HashSet(dependencyTrackerService), 0, 1, ComponentFactory1, componentsTrackerService);
    }

    public static Bundle readBundle(Parcel parcel, int field) {
        int size = AppUtils.readHeaderSize(parcel, field);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        Bundle bundle = parcel.readBundle();
        parcel.setDataPosition(start + size);
        return bundle;
    }

    public static NetworkRequestCompat buildNetworkRequest(int[] appliedCapabilities, int[] appliedTransports) {
        NetworkRequest.Builder networkRequest = new NetworkRequest.Builder();
        for (int capability : appliedCapabilities) {

            try {
                networkRequest.addCapability(capability);
            } catch (IllegalArgumentException e) {
                Logger logger = Logger.get();
                String TAG = NetworkRequestCompat.TAG;

                String TAG2 = NetworkRequestCompat.TAG;

                String str = "Ignoring adding capability '" + capability + "'";
                if (logger.level <= 5) {
                    Log.w(TAG2, str, e);
                }
            }
        }

        for (int appliedTransport : appliedTransports) {
            networkRequest.addTransportType(appliedTransport);
        }

        NetworkRequest builtNetworkRequest = networkRequest.build();
        return new NetworkRequestCompat(builtNetworkRequest);
    }

    public static Parcelable readParcelable(Parcel parcel, int field, Parcelable.Creator creator) {
        int size = AppUtils.readHeaderSize(parcel, field);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        Parcelable value = (Parcelable) creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size);
        return value;
    }

    public static String readString(Parcel parcel, int field) {
        int size = AppUtils.readHeaderSize(parcel, field);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        String value = parcel.readString();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static Object[] readTypedArray(Parcel parcel, int field, Parcelable.Creator creator) {
        int size = AppUtils.readHeaderSize(parcel, field);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        Object[] data = parcel.createTypedArray(creator);
        parcel.setDataPosition(start + size);
        return data;
    }

    public static String getDeviceToken(Context c) {
        String token = c.getSharedPreferences("relay_settings_v12", 0).getString("device_token", "");
        return token == null ? "" : token;
    }

    public static void checkNoOverread(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new ParcelException(HashUtils.withNumber("Overread allowed size end=", end), parcel);
        }
    }

    public static Component createContextComponent(String tag, RegisterTask notifType) {
        Class<?>[] interfaces = new Class[0];
        HashSet hashTrackerService = new HashSet();
        HashSet<Dependency> dependencyTrackerService = new HashSet<>();
        HashSet componentsTrackerService = new HashSet();
        Class interfacesTrackerService = TrackerService.class;

        hashTrackerService.add(ButtonClickListener2.of(interfacesTrackerService));
        Class[] iArr = interfaces;
        for (Class cls : iArr) {
            requireNotNull(cls, "Null interface");
            hashTrackerService.add(ButtonClickListener2.of(cls));
        }
        Dependency h = Dependency.required(Context.class);
        if (hashTrackerService.contains(h.anInterface)) {
            throw new IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.");
        }
        dependencyTrackerService.add(h);

        ContextFactory ComponentFactory1 = new ContextFactory(tag, 5, notifType);
        return new Component(null, new HashSet(hashTrackerService), new HashSet(dependencyTrackerService), 0, 1, ComponentFactory1, componentsTrackerService);
    }

    public static String classifyClientType(String details) {
        List labels = Sequences.toList(new MappedSequence(StringUtils.lines(details), ClientTypeFilter.FILTER));

        String type = "";

        if (labels.contains(clientTypeLabel("corporate"))) {
            type = "corporate";
        } else if (labels.contains(clientTypeLabel("regular"))) {
            type = "regular";
        }

        return type;
    }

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
            ListHelpers.addAll(Sequences.toList(StringUtils.lines(it)), snippets);
        }
        // Normalized lines with any leading non-alphanumeric characters removed
        ArrayList cleaned = new ArrayList(CollectionSizes.sizeOrDefault(snippets));
        Iterator snippetIterator = snippets.iterator();
        while (snippetIterator.hasNext()) {
            String normalized = normalizeText((String) snippetIterator.next());
            CharSequence stripped = "";
            for (int pos = 0; pos < normalized.length(); pos++) {
                if (Character.isLetterOrDigit(normalized.charAt(pos))) {
                    stripped = normalized.subSequence(pos, normalized.length());
                    break;
                }
            }
            cleaned.add(stripped.toString());
        }
        Pattern compile = Pattern.compile("^(?:оплата|способ оплаты|тип оплаты|платеж|тип заказа)(?:\\s*[:：]\\s*|\\s+)(.+)$");
        Set w = CollectionUtils.setOf(new String[]{"оплата", "способ оплаты", "тип оплаты", "платеж", "тип заказа"});
        IndexingIterable l = new IndexingIterable(1, new IteratorFactory(6, cleaned));

        boolean corporate;
        loopCorp:
        {
            if (((Object) l instanceof Collection) && ((Collection<?>) (Object) l).isEmpty()) {
                corporate = false;
            } else {
                Iterator iterator = l.iterator();
                while (true) {
                    if (!((IndexedIterator) iterator).iterator.hasNext()) {
                        corporate = false;
                        break loopCorp;
                    }
                    Object obj = ((IndexedIterator) iterator).next();
                    int idx = ((IndexedValue) obj).index;
                    String current = (String) ((IndexedValue) obj).value;
                    Set w3 = CollectionUtils.setOf(new String[]{"корпоративный заказ", "корпоративная поездка", "оплата компанией", "корпоративная оплата", "оплата с корпоративного счета", "корпоративный", "корпоративная", "корпоративное"});
                    if (!w3.contains(current)) {
                        Matcher until = compile.matcher(current);
                        RegexMatch f = !until.matches() ? null : new RegexMatch(until, current);

                        boolean a;
                        if (f != null) {
                            String group = (String) ((MatchGroups) f.getGroups()).get(1);
                            if (group != null) {
                                a = AppUtils.isCorporateText(group);
                            } else {
                                a = false;
                            }
                        } else {
                            a = false;
                        }
                        if (!a) {
                            if (w.contains(StringUtils.trimChars(current, ':', '：'))) {
                                String next = (String) CollectionUtils2.getOrNull(idx + 1, cleaned);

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

        IndexingIterable l2 = new IndexingIterable(1, new IteratorFactory(6, cleaned));
        boolean regular;
        loopReg:
        {
            if (((Object) l2 instanceof Collection) && ((Collection<?>) (Object) l2).isEmpty()) {
                regular = false;
            } else {
                Iterator iterator2 = l2.iterator();
                while (true) {
                    if (!((IndexedIterator) iterator2).iterator.hasNext()) {
                        regular = false;
                        break loopReg;
                    }
                    Object obj2 = ((IndexedIterator) iterator2).next();
                    int idx2 = ((IndexedValue) obj2).index;
                    String current2 = (String) ((IndexedValue) obj2).value;
                    Set w4 = CollectionUtils.setOf(new String[]{"обычный заказ", "личная поездка", "тип заказа: обычный", "безнал", "безналичные", "наличные", "сбп", "google pay", "личный счет", "общий счет", "яндекс карта"});
                    if (w4.contains(current2)) {
                        regular = true;
                        break loopReg;
                    } else {
                        Matcher until2 = compile.matcher(current2);
                        RegexMatch f2 = !until2.matches() ? null : new RegexMatch(until2, current2);
                        if (f2 != null) {
                            String gg = (String) ((MatchGroups) f2.getGroups()).get(1);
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
                        if (w.contains(StringUtils.trimChars(current2, ':', '：'))) {
                            String r2 = (String) CollectionUtils2.getOrNull(idx2 + 1, cleaned);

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

        if (corporate) {
            conclusion = "corporate";
        } else if (regular) {
            conclusion = "regular";
        }
        return conclusion;
    }

    public static ColorStateList toColorStateList(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            return ColorStateList.valueOf(((ColorDrawable) drawable).getColor());
        }
        if (Build.VERSION.SDK_INT >= 29 && (drawable instanceof ColorStateListDrawable)) {
            return ((ColorStateListDrawable) drawable).getColorStateList();
        }
        return null;
    }

    public static Drawable loadDrawable(Context context, int resId) {
        DrawableResources drawableResources = DrawableResources.get();

        return drawableResources.getDrawable(context, resId);
    }

    public static final Class toBoxedClass(KClass kClass) {
        Class<?> conv = ((ClassReference) kClass).getJClass();
        if (!conv.isPrimitive()) return conv;
        switch (conv.getName()) {
            case "boolean" -> conv = Boolean.class;
            case "byte" -> conv = Byte.class;
            case "char" -> conv = Character.class;
            case "short" -> conv = Short.class;
            case "int" -> conv = Integer.class;
            case "float" -> conv = Float.class;
            case "long" -> conv = Long.class;
            case "double" -> conv = Double.class;
            case "void" -> conv = Void.class;
        }
        return conv;
    }

    public static TextParams createTextParams(AppTextView view) {
        if (Build.VERSION.SDK_INT >= 28) {
            return new TextParams(CompatHelper.getTextMetricsParams(view));
        }
        TextPaint textPaint = new TextPaint(view.getPaint());
        TextDirectionHeuristic paramsTextDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        int paramsBreakStrategy = view.getBreakStrategy();
        int paramsHyphenationFrequency = view.getHyphenationFrequency();

        if (view.getTransformationMethod() instanceof PasswordTransformationMethod) {
            paramsTextDirection = TextDirectionHeuristics.LTR;
        } else {
            if (Build.VERSION.SDK_INT >= 28) {
                if ((view.getInputType() & 15) == 3) {
                    DecimalFormatSymbols instance = DecimalFormatSymbols.getInstance(view.getTextLocale());
                    String[] stringDigits = CompatHelper.getDigitStrings(instance);
                    int zero = stringDigits[0].codePointAt(0);
                    int directionality = Character.getDirectionality(zero);
                    if (directionality == 1 || directionality == 2) {
                        paramsTextDirection = TextDirectionHeuristics.RTL;
                    } else {
                        paramsTextDirection = TextDirectionHeuristics.LTR;
                    }
                }
            } else {
                boolean defaultIsRtl = view.getLayoutDirection() == 1;
                switch (view.getTextDirection()) {
                    case 2:
                        paramsTextDirection = TextDirectionHeuristics.ANYRTL_LTR;
                        break;
                    case 3:
                        paramsTextDirection = TextDirectionHeuristics.LTR;
                        break;
                    case 4:
                        paramsTextDirection = TextDirectionHeuristics.RTL;
                        break;
                    case 5:
                        paramsTextDirection = TextDirectionHeuristics.LOCALE;
                        break;
                    case 6:
                        break;
                    case 7:
                        paramsTextDirection = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                        break;
                    default:
                        if (defaultIsRtl) {
                            paramsTextDirection = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                        }
                        break;
                }
            }
        }
        return new TextParams(textPaint, paramsTextDirection, paramsBreakStrategy, paramsHyphenationFrequency);
    }

    public static boolean viewFlagsLookedUp;

    public static Field viewFlagsField;

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    public float getViewAlpha(View view) {
        if (alphaSupported) {
            try {
                return ViewAlphaCompat.getAlpha(view);
            } catch (NoSuchMethodError e) {
                alphaSupported = false;
            }
        }
        return view.getAlpha();
    }

    public void setViewAlpha(View view, float alpha) {
        if (alphaSupported) {
            try {
                ViewAlphaCompat.setAlpha(view, alpha);
                return;
            } catch (NoSuchMethodError e) {
                alphaSupported = false;
            }
        }
        view.setAlpha(alpha);
    }

    public void setViewFlags(View view, int flags) {
        if (!AppUtils.viewFlagsLookedUp) {
            try {
                Field declaredField = View.class.getDeclaredField("mViewFlags");
                AppUtils.viewFlagsField = declaredField;
                declaredField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                Log.i("ViewUtilsApi19", "fetchViewFlagsField: ");
            }
            AppUtils.viewFlagsLookedUp = true;
        }
        if (viewFlagsField != null) {
            try {
                int val = AppUtils.viewFlagsField.getInt(view);
                viewFlagsField.setInt(view, flags | (val & -13));
            } catch (IllegalAccessException e) {
            }
        }
    }
}
