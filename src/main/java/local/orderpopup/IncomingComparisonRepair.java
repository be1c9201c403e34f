/*
 * Turns a list of popup rows plus a multi-line notification text into the rows to show for an
 * order in one of three modes, and returns the input unchanged for any other mode. The public
 * popup overloads run originalPopup and pass its result through
 * IncomingTrafficRepair.filterVisible. describe builds the estimate lines that originalPopup later
 * parses back out of the notification. originalPopup scans the notification for flags and values,
 * may return early with an empty or compact list, then filters and rewrites source rows, appends
 * chosen notification rows and computed rows, and finally regroups everything into the returned
 * list. It also reads a static pendingOrder object through reflection, treating any failure as
 * absent.
 */
package local.orderpopup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static; the only outside state read is the pendingOrder field, fetched by
 * reflection on each originalPopup call.
 */
public final class IncomingComparisonRepair {
    /**
     * Same as the four-argument overload with destination false, so route readiness then comes
     * only from a route row or the live pending order.
     */
    public static List popup(List source, String mode, String notification) {
        return popup(source, mode, notification, false);
    }

    /** The same, for an order whose destination is known: its route counts as ready, as a live pending order's does. */
    public static List popup(List source, String mode, String notification, boolean destination) {
        List<String> result = originalPopup(source, mode, notification, destination);
        return IncomingTrafficRepair.filterVisible(result, mode, notification);
    }

    /**
     * Unfiltered variant: returns originalPopup's rows without the filterVisible pass that popup
     * applies.
     */
    public static List<String> originalPopup(List<String> source, String mode, String notification) {
        return originalPopup(source, mode, notification, false);
    }

    /**
     * Requires a non-null notification and, past the mode check, a non-null source; the
     * notification is split on "\n" several times and each pass reads it afresh. combo and real
     * must be final before the early returns, so the scan runs first.
     */
    static List<String> originalPopup(List<String> source, String mode, String notification, boolean destination) {
        // Any mode outside the three returns the caller's own list object, not a new list.
        if (!Arrays.asList("incoming", "driving", "waiting").contains(mode)) {
            return source;
        }
        // combo and real are set by the notification scan below; russian, yandex and fasten keep
        // the text after each estimate prefix, and route keeps the text after the fourth prefix.
        boolean combo = false;
        boolean real = false;
        String route = null;
        String russian = null;
        String yandex = null;
        String fasten = null;

        // Later matches overwrite earlier ones, so the last line with a given prefix supplies each
        // value.
        for (String raw : notification.split("\n")) {
            String line = raw.trim();
            if (line.startsWith("\u041d\u0430\u0448 \u0440\u0430\u0441\u0447\u0451\u0442 \u042f\u043d\u0434\u0435\u043a\u0441:")) {
                yandex = line.substring("\u041d\u0430\u0448 \u0440\u0430\u0441\u0447\u0451\u0442 \u042f\u043d\u0434\u0435\u043a\u0441:".length()).trim();
            }
            if (line.startsWith("\u041d\u0430\u0448 \u0440\u0430\u0441\u0447\u0451\u0442 Fasten:")) {
                fasten = line.substring("\u041d\u0430\u0448 \u0440\u0430\u0441\u0447\u0451\u0442 Fasten:".length()).trim();
            }
            if (line.startsWith("\u041d\u0430\u0448 \u0440\u0430\u0441\u0447\u0451\u0442 \u0412\u0435\u0437\u0451\u0442:")) {
                russian = line.substring("\u041d\u0430\u0448 \u0440\u0430\u0441\u0447\u0451\u0442 \u0412\u0435\u0437\u0451\u0442:".length()).trim();
                combo = true;
            }
            if (line.startsWith("\u041d\u0430\u0448 \u0440\u0430\u0441\u0447\u0451\u0442 \u041f\u043e\u043f\u0443\u0442\u0447\u0438\u043a:")) {
                route = line.substring("\u041d\u0430\u0448 \u0440\u0430\u0441\u0447\u0451\u0442 \u041f\u043e\u043f\u0443\u0442\u0447\u0438\u043a:".length()).trim();
                real = true;
            }

            // Lower-cases with Locale.ROOT and folds U+0451 into U+0435 so the substring tests
            // match either spelling.
            String normalized = line.toLowerCase(Locale.ROOT).replace('\u0451', '\u0435');
            // A line with any of three label substrings plus one of two provider substrings also
            // sets combo, so combo can come from either this test or the estimate prefix.
            if ((normalized.contains("\u0442\u0430\u0440\u0438\u0444:")
                    || normalized.contains("\u0441\u0435\u0440\u0432\u0438\u0441:")
                    || normalized.contains("\u0443\u043a\u0430\u0437\u0430\u043d \u0432 \u043a\u0430\u0440\u0442\u043e\u0447\u043a\u0435"))
                    && (normalized.contains("\u0432\u0435\u0437\u0435\u0442") || normalized.contains("vezet"))) {
                combo = true;
            }
            if (!normalized.contains("\u043f\u043e\u043f\u0443\u0442\u0447\u0438\u043a")
                    && normalized.contains("\u0442\u0430\u0440\u0438\u0444:")
                    && !normalized.contains("\u0432\u043c\u0435\u0441\u0442\u0435")
                    && normalized.contains("combo")) {
            }
        }
        // Any line with the fourth estimate prefix hides the whole popup before any other work.
        if (real) {
            return Collections.emptyList();
        }

        // The guess row is computed only in waiting mode without combo, from the last price row
        // among source and notification lines.
        String intended = null;
        if ("waiting".equals(mode) && !combo) {
            List<String> source2 = new ArrayList<String>(source);
            Collections.addAll(source2, notification.split("\n"));
            Double mediated = null;
            // Source rows are scanned first, then notification lines, so a notification price row
            // wins; a matching row with no digits keeps the earlier value.
            for (String raw : source2) {
                if (raw.contains("\u0426\u0435\u043d\u0430 \u042f\u043d\u0434\u0435\u043a\u0441\u0430:")
                        || raw.contains("\u0422\u0435\u043a\u0443\u0449\u0430\u044f \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c:")
                        || raw.contains("\u0424\u0438\u043a\u0441\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u0430\u044f \u0446\u0435\u043d\u0430:")) {
                    Double value = amount(raw);
                    if (value != null) {
                        mediated = value;
                    }
                }
            }
            Double yandexValue = amount(yandex);
            Double fastenValue = amount(fasten);
            // Example: shown price 500, first estimate 480, second 530 give errors 20 and 30; they
            // differ by more than 0.01, so the first label is chosen. Errors within 0.01 of each
            // other leave intended null, and any missing number skips the guess.
            if (mediated != null && yandexValue != null && fastenValue != null) {
                double yandexError = Math.abs(mediated - yandexValue);
                double fastenError = Math.abs(mediated - fastenValue);
                if (Math.abs(yandexError - fastenError) > 0.01d) {
                    intended = yandexError < fastenError
                            ? "\u041f\u0440\u0435\u0434\u043f\u043e\u043b\u043e\u0436\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u042f\u043d\u0434\u0435\u043a\u0441"
                            : "\u041f\u0440\u0435\u0434\u043f\u043e\u043b\u043e\u0436\u0438\u0442\u0435\u043b\u044c\u043d\u043e Fasten";
                }
            }
        }

        List<String> result = new ArrayList<String>();
        String yandexRoute = null;
        // The last line with the route prefix is kept whole; its presence alone makes the route
        // ready and later drops trip-detail rows.
        for (String item : notification.split("\n")) {
            String value = item.trim();
            if (value.startsWith("\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u042f\u043d\u0434\u0435\u043a\u0441 Go:")) {
                yandexRoute = value;
            }
        }
        boolean routeReady = yandexRoute != null || destination;
        // Any missing class or field, a null pendingOrder or a null destination throws and is
        // swallowed, leaving routeReady as it was. The pending order counts only when its summary
        // equals this notification text exactly, and then only a non-blank destination makes the
        // route ready.
        try {
            Class<?> orderScreen = Class.forName("app.orders.OrderOverlay");
            Field field = orderScreen.getField("pendingOrder");
            Object details = field.get(null);
            Class<?> detailsClass = details.getClass();
            Field id = detailsClass.getField("summary");
            Field from = detailsClass.getField("destination");
            if (notification.equals(id.get(details))) {
                routeReady |= !((String) from.get(details)).trim().isEmpty();
            }
        } catch (Exception ignored) {
            // The live order details are optional.
        }
        // Incoming without a ready route: combo orders show nothing, and other orders get the
        // compact list below.
        if ("incoming".equals(mode) && !routeReady && combo) {
            return Collections.emptyList();
        }

        if ("incoming".equals(mode) && !routeReady) {
            List<String> compact = new ArrayList<String>(source);
            Collections.addAll(compact, notification.split("\n"));
            String special = null;
            String statistics = null;
            String surcharge = null;
            // The emoji prefix is removed before the prefix tests; for each of the three slots the
            // last matching row wins, and an order type outside the two known categories leaves
            // special unset.
            for (String raw : compact) {
                String value = raw.trim().replace("\ud83d\ude95 ", "");
                if (value.startsWith("\u0422\u0430\u0440\u0438\u0444:")) {
                    surcharge = value;
                }
                if (value.startsWith("\u041f\u0440\u043e\u0431\u043a\u0438:")) {
                    statistics = value;
                }
                if (value.contains("\u0422\u0438\u043f \u0437\u0430\u043a\u0430\u0437\u0430:")) {
                    String category = value.substring(value.indexOf("\u0422\u0438\u043f \u0437\u0430\u043a\u0430\u0437\u0430:") + "\u0422\u0438\u043f \u0437\u0430\u043a\u0430\u0437\u0430:".length()).trim()
                            .toLowerCase(Locale.ROOT);
                    if (category.contains("\u043a\u043e\u0440\u043f\u043e\u0440\u0430\u0442\u0438\u0432")
                            || category.equals("corporate")) {
                        special = "\u0422\u0438\u043f \u0437\u0430\u043a\u0430\u0437\u0430: \u041a\u043e\u0440\u043f\u043e\u0440\u0430\u0442\u0438\u0432\u043d\u044b\u0439";
                    } else if (category.contains("\u043e\u0431\u044b\u0447\u043d\u044b\u0439") || category.equals("regular")) {
                        special = "\u0422\u0438\u043f \u0437\u0430\u043a\u0430\u0437\u0430: \u041e\u0431\u044b\u0447\u043d\u044b\u0439";
                    }
                }
            }
            // Compact order is fixed: tariff, normalized order type, traffic, then the preorder
            // marker when preorder agrees.
            List<String> compactResult = new ArrayList<String>();
            if (surcharge != null) {
                compactResult.add(surcharge);
            }
            if (special != null) {
                compactResult.add(special);
            }
            if (statistics != null) {
                compactResult.add(statistics);
            }
            if (preorder(source, notification)) {
                compactResult.add("\u041f\u0440\u0435\u0434\u0437\u0430\u043a\u0430\u0437");
            }
            return compactResult;
        }

        String payment = null;
        // Driving only: the last payment row naming a card-like or cash-like method picks one of
        // two canonical rows, which replace every source payment row below and are appended near
        // the end. Rows with neither word leave payment unchanged.
        if ("driving".equals(mode)) {
            List<String> driving = new ArrayList<String>(source);
            Collections.addAll(driving, notification.split("\n"));
            for (String raw : driving) {
                String value = raw.trim();
                String lower = value.toLowerCase(Locale.ROOT);
                if (lower.contains("\u043e\u043f\u043b\u0430\u0442\u0430:") || lower.contains("\u0441\u043f\u043e\u0441\u043e\u0431 \u043e\u043f\u043b\u0430\u0442\u044b:")) {
                    if (lower.contains("\u0431\u0435\u0437\u043d\u0430\u043b") || lower.contains("\u043a\u0430\u0440\u0442") || lower.contains("cashless")) {
                        payment = "\u041e\u043f\u043b\u0430\u0442\u0430: \u043a\u0430\u0440\u0442\u043e\u0439";
                    } else if (lower.contains("\u043d\u0430\u043b\u0438\u0447") || lower.matches(".*\u043e\u043f\u043b\u0430\u0442\u0430:\\s*cash\\s*")) {
                        payment = "\u041e\u043f\u043b\u0430\u0442\u0430: \u043d\u0430\u043b\u0438\u0447\u043d\u044b\u043c\u0438";
                    }
                }
            }
        }

        // Builds result from source rows in order; each check below drops a row, and the checks
        // test different forms (original, stripped value, display), so their order matters.
        for (String original : source) {
            // Once a fresh guess exists, rows with the guess prefix or either of two other fixed
            // markers are dropped, so only the newly appended guess remains.
            if (intended != null
                    && (original.contains("\u041f\u0440\u0435\u0434\u043f\u043e\u043b\u043e\u0436\u0438\u0442\u0435\u043b\u044c\u043d\u043e")
                    || original.contains("\u0421\u0435\u0440\u0432\u0438\u0441 \u043d\u0435 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0451\u043d")
                    || original.contains("\u041e\u0436\u0438\u0434\u0430\u0435\u043c \u0442\u043e\u0447\u043a\u0443 \u0411"))) {
                continue;
            }
            // The emoji prefixes are stripped only for the skip tests; a kept row still comes from
            // original.
            String value = original.replace("\ud83d\udccf ", "").replace("\u23f1 ", "")
                    .replace("\ud83d\udd52 ", "").replace("\ud83d\udd51 ", "")
                    .replace("\ud83d\udd52", "").trim();
            if (value.contains("\u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445")
                    || value.contains("\u041f\u0440\u0435\u0434\u0437\u0430\u043a\u0430\u0437:")
                    || value.startsWith("\u0426\u0435\u043d\u0430:")
                    || value.startsWith("\u0426\u0435\u043d\u0430: ")) {
                continue;
            }
            // In combo mode order type rows are dropped here and are not re-added from the
            // notification, since that loop also requires !combo.
            if (combo && original.contains("\u0422\u0438\u043f \u0437\u0430\u043a\u0430\u0437\u0430:")) {
                continue;
            }
            String lowerRow = original.toLowerCase(Locale.ROOT);
            if (payment != null && (lowerRow.contains("\u043e\u043f\u043b\u0430\u0442\u0430:")
                    || lowerRow.contains("\u0441\u043f\u043e\u0441\u043e\u0431 \u043e\u043f\u043b\u0430\u0442\u044b:"))) {
                continue;
            }
            if ((combo || real) && original.contains("\u041f\u0440\u0435\u0434\u043f\u043e\u043b\u043e\u0436\u0438\u0442\u0435\u043b\u044c\u043d\u043e")) {
                continue;
            }

            String display = original;
            if (combo) {
                display = display.replace("\u0426\u0435\u043d\u0430 \u042f\u043d\u0434\u0435\u043a\u0441\u0430:", "\u0426\u0435\u043d\u0430 \u0412\u0435\u0437\u0451\u0442:");
            }
            if (real) {
                display = display.replace("\u0426\u0435\u043d\u0430 \u042f\u043d\u0434\u0435\u043a\u0441\u0430:", "\u0426\u0435\u043d\u0430 \u041f\u043e\u043f\u0443\u0442\u0447\u0438\u043a\u0430:");
            }
            // Keeps only the part of the row from the guess prefix onward, cutting any emoji or
            // text before it.
            if (display.contains("\u041f\u0440\u0435\u0434\u043f\u043e\u043b\u043e\u0436\u0438\u0442\u0435\u043b\u044c\u043d\u043e")) {
                display = display.substring(display.indexOf("\u041f\u0440\u0435\u0434\u043f\u043e\u043b\u043e\u0436\u0438\u0442\u0435\u043b\u044c\u043d\u043e"));
            }
            // Rows matching feeRow are dropped in driving and waiting modes, and in incoming mode
            // whenever the route is ready.
            if ((routeReady || "driving".equals(mode) || "waiting".equals(mode)) && feeRow(display)) {
                continue;
            }
            // Rows starting with either estimate prefix are dropped, so the combined estimate line
            // appended later is the only one.
            if (display.startsWith("\u041d\u0430\u0448 \u0440\u0430\u0441\u0447\u0451\u0442") || display.startsWith("\u0420\u0430\u0441\u0447\u0451\u0442:")) {
                continue;
            }
            // With a route row present, rows with four fixed trip-detail prefixes are dropped; the
            // route row itself is added from the notification.
            if (yandexRoute != null && (display.startsWith("\u0420\u0430\u0441\u0441\u0442\u043e\u044f\u043d\u0438\u0435:")
                    || display.startsWith("\u0412\u0440\u0435\u043c\u044f:")
                    || display.startsWith("\ud83d\udccf \u041f\u043e\u0435\u0437\u0434\u043a\u0430:")
                    || display.startsWith("\ud83e\uddee \u041d\u0430\u0448 \u0440\u0430\u0441\u0447\u0451\u0442:"))) {
                continue;
            }
            // In incoming mode a plain price row is dropped whenever an estimate value was parsed.
            if ((russian != null || yandex != null) && "incoming".equals(mode) && display.startsWith("\u0426\u0435\u043d\u0430:")) {
                continue;
            }
            result.add(display);
        }

        // Adds notification lines not already in result: order type rows, canonicalized and only
        // without combo, and lines with one of the allow-listed prefixes; all other lines are
        // skipped.
        for (String item : notification.split("\n")) {
            String value = item.trim();
            if ((routeReady || "driving".equals(mode) || "waiting".equals(mode)) && feeRow(value)) {
                continue;
            }
            if (!combo && value.contains("\u0422\u0438\u043f \u0437\u0430\u043a\u0430\u0437\u0430:")) {
                // Takes the text after the label; for example "corporate" or "regular" maps to one
                // of the two canonical rows, and any other value adds nothing.
                String category = value.substring(value.indexOf("\u0422\u0438\u043f \u0437\u0430\u043a\u0430\u0437\u0430:") + "\u0422\u0438\u043f \u0437\u0430\u043a\u0430\u0437\u0430:".length()).trim()
                        .toLowerCase(Locale.ROOT);
                String categoryText = null;
                if (category.contains("\u043a\u043e\u0440\u043f\u043e\u0440\u0430\u0442\u0438\u0432") || category.equals("corporate")) {
                    categoryText = "\u041a\u043e\u0440\u043f\u043e\u0440\u0430\u0442\u0438\u0432\u043d\u044b\u0439";
                } else if (category.contains("\u043e\u0431\u044b\u0447\u043d\u044b\u0439") || category.equals("regular")) {
                    categoryText = "\u041e\u0431\u044b\u0447\u043d\u044b\u0439";
                }
                if (categoryText != null) {
                    String orderType = "\u0422\u0438\u043f \u0437\u0430\u043a\u0430\u0437\u0430: " + categoryText;
                    if (!result.contains(orderType)) {
                        result.add(orderType);
                    }
                }
            }
            if (!value.startsWith("\u041f\u0440\u043e\u0431\u043a\u0438:")
                    && !value.startsWith("\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u042f\u043d\u0434\u0435\u043a\u0441 Go:")
                    && !value.startsWith("\ud83d\udcc8 \u041a\u044d\u0444")
                    && !value.startsWith("\ud83d\ude96 \u041f\u043e\u0434\u0430\u0447\u0430")
                    && !value.startsWith("\ud83d\ude96 \u041f\u043b\u0430\u0442\u043d\u0430\u044f \u043f\u043e\u0434\u0430\u0447\u0430")
                    && !value.startsWith("\u0422\u0430\u0440\u0438\u0444:")
                    && !value.startsWith("\ud83d\ude95 \u0422\u0430\u0440\u0438\u0444:")
                    && !value.startsWith("\ud83d\udcde")
                    && !value.startsWith("\ud83d\udcb0 \u0424\u0438\u043a\u0441\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u0430\u044f \u0446\u0435\u043d\u0430:")
                    && !value.startsWith("\ud83d\udcb0 \u0422\u0435\u043a\u0443\u0449\u0430\u044f \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c:")) {
                continue;
            }
            if (value.startsWith("\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u042f\u043d\u0434\u0435\u043a\u0441 Go:")) {
                // Drops the route label and turns dots into commas, so "12.5 ..." becomes "12,5
                // ...".
                value = value.substring("\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u042f\u043d\u0434\u0435\u043a\u0441 Go:".length()).trim().replace('.', ',');
            }
            // Deduplicates only against exact strings already present, so a row that is in both
            // source and notification appears once.
            if (!result.contains(value)) {
                result.add(value);
            }
        }

        if (payment != null) {
            result.add(payment);
        }
        if (intended != null) {
            result.add(intended);
        }
        String priceEstimate = "недоступен";
        // Combo adds a single estimate line, and only when its value lacks the unavailable
        // placeholder. Other orders always get one line with both estimates, using the placeholder
        // for a missing one.
        if (combo) {
            if (russian != null && !russian.contains("недоступен")) {
                result.add("Расчёт: Везёт " + russian);
            }
        } else if (!real) {
            result.add("Расчёт: Яндекс " + (yandex == null ? "недоступен" : yandex)
                    + " · Fasten " + (fasten != null ? fasten : priceEstimate));
        }
        // For non-combo orders, raw lines starting with the second service's label are copied
        // through trimmed.
        for (String item : notification.split("\n")) {
            if (!combo && !real && item.trim().startsWith("Fasten:")) {
                result.add(item.trim());
            }
        }
        // Regroups result: order type rows survive only in their two canonical forms, tariff and
        // traffic rows merge into one row placed first, coefficient and paid-pickup rows merge
        // into one row, and any preorder text is dropped in favour of a single marker.
        List<String> tail = new ArrayList<String>();
        String fee = null;
        String id = null;
        String route2 = null;
        String statistics = null;
        for (String item : result) {
            if (item.contains("Тип заказа:")
                    && !item.equals("Тип заказа: Обычный")
                    && !item.equals("Тип заказа: Корпоративный")) {
                continue;
            }
            // Each slot keeps the last matching row; the emoji prefix is removed from tariff and
            // coefficient rows, and the coefficient and pickup labels are shortened.
            if (item.startsWith("Тариф:") || item.startsWith("🚕 Тариф:")) {
                route2 = item.replace("🚕 ", "");
            } else if (item.startsWith("Пробки:")) {
                statistics = item;
            } else if (item.startsWith("📈 Кэф")) {
                fee = item.replace("📈 ", "").replace("Кэф заказа:", "Кэф:");
            } else if (item.startsWith("🚖 Платная подача:")) {
                id = item.replace("🚖 Платная подача:", "Подача:");
            } else if (!item.toLowerCase(Locale.ROOT).contains("предзаказ")) {
                tail.add(item);
            }
        }
        if (route2 != null || statistics != null) {
            // Example: tariff row T and traffic row P become "T · P"; with only one of them
            // present, that one stands alone with no separator.
            tail.add(0, (route2 == null ? "" : route2) + (route2 != null && statistics != null ? " · " : "") + (statistics == null ? "" : statistics));
        }
        if (fee != null || id != null) {
            // Inserted before the last row, so [x, y, z] becomes [x, y, F, z]; when tail is empty,
            // Math.max keeps the index at 0.
            tail.add(Math.max(0, tail.size() - 1), (fee == null ? "" : fee) + (fee != null && id != null ? " · " : "") + (id == null ? "" : id));
        }
        // The marker goes at the very end, after the preorder text rows were removed above.
        if (!combo && preorder(source, notification)) {
            tail.add("Предзаказ");
        }
        return tail;
    }

    /**
     * Any non-Number, NaN, infinite, zero or negative value yields the placeholder. Example:
     * 12345.6 formats as "12,346" under Locale.US, then commas become spaces, giving "≈12 346 ₽".
     */
    private static String money(Object value) {
        if (!(value instanceof Number)) {
            return "недоступен";
        }
        double money = ((Number) value).doubleValue();
        if (Double.isNaN(money) || Double.isInfinite(money) || money <= 0d) {
            return "недоступен";
        }
        return "≈" + String.format(Locale.US, "%,.0f", money).replace(',', ' ') + " ₽";
    }

    /**
     * Case-insensitive substring test for four fixed words, used to drop matching rows from both
     * source and notification.
     */
    private static boolean feeRow(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.contains("кэф")
                || lower.contains("коэффициент")
                || lower.contains("подача")
                || lower.contains("подачи");
    }

    /**
     * Scans source rows, then notification lines. The tariff comes from the last line with the
     * tariff label, cut at the first middle dot (U+00B7). The flag is set by any line mentioning
     * preorder that has no negation word and no "false" and does not end with ": 0". Returns true
     * only when the flag is set and the tariff is exactly one of the five listed names.
     */
    private static boolean preorder(List<String> source, String notification) {
        List<String> lines = new ArrayList<String>(source);
        Collections.addAll(lines, notification.split("\n"));
        boolean value = false;
        String tariff = "";
        for (String item : lines) {
            String line = item.toLowerCase(Locale.ROOT).trim();
            int tariffIndex = line.indexOf("тариф:");
            if (tariffIndex >= 0) {
                // 6 is the length of the lower-case tariff label, so the substring starts right
                // after its colon.
                tariff = line.substring(tariffIndex + 6).trim();
                int marker = tariff.indexOf('\u00b7');
                if (marker >= 0) {
                    tariff = tariff.substring(0, marker).trim();
                }
            }
            if (line.contains("предзаказ") && !line.contains("нет") && !line.contains("false")
                    && !line.endsWith(": 0")) {
                value = true;
            }
        }
        return value && Arrays.asList("эконом", "econom", "start", "яндекс эконом", "yandex econom").contains(tariff);
    }

    /**
     * Takes the first number in the row: a digit, then digits and ordinary, no-break or narrow
     * no-break spaces, then an optional fraction after a dot or comma. Example: "total 12 500,5
     * today" gives "12 500,5", which is cleaned to "12500.5" and parsed as 12500.5. Null input, no
     * digits or a parse failure return null.
     */
    private static Double amount(String row) {
        if (row == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("([0-9][0-9 \u00a0\u202f]*(?:[.,][0-9]+)?)").matcher(row);
        if (!matcher.find()) {
            return null;
        }
        try {
            return Double.valueOf(matcher.group(1).replace(" ", "").replace("\u00a0", "")
                    .replace("\u202f", "").replace(',', '.'));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds notification text for originalPopup by appending estimate lines whose prefixes match
     * the ones parsed there. The amounts come from public fields a and k, read by reflection and
     * formatted by money; any failure, including a null request, leaves the placeholder.
     */
    public static String describe(Object request, String safeText) {
        String yandex = "недоступен";
        String fasten = "недоступен";
        try {
            Class<?> type = request.getClass();
            yandex = money(type.getField("a").get(request));
            fasten = money(type.getField("k").get(request));
        } catch (Exception ignored) {
            // Missing amounts stay unavailable.
        }
        try {
            Object extra = request.getClass().getField("h").get(request);
            // When the object in field h has the fixed provider value, only the combo estimate
            // line is appended, so originalPopup treats the order as combo. Otherwise, or if h
            // cannot be read, both estimate lines are appended.
            if ("vezet".equals(extra.getClass().getField("provider").get(extra))) {
                return safeText + "\nНаш расчёт Везёт: " + yandex;
            }
            "combo".equals(extra.getClass().getField("code").get(extra));
        } catch (Exception ignored) {
            // The extra block is optional.
        }
        return safeText + "\nНаш расчёт Яндекс: " + yandex + "\nНаш расчёт Fasten: " + fasten;
    }
}
