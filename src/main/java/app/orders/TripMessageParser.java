/*
 * Reads the distance and drive minutes to the client, a preorder flag and the pickup time from the
 * message text of a trip card. The screen text nodes and their bounds are used to tell which
 * figures sit on a price, ride or pickup row. parseTrips turns the messages into a deduplicated
 * list of normalized lines and scores each bare distance-and-minutes line as a pickup candidate,
 * using parseDistance and isSameRow. It then scans the lines again for preorder wording, a
 * scheduled time or a "через N мин" wait, and packs the chosen pair, the flag and the wait left
 * after the drive into a Timing.
 */
package app.orders;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

public final class TripMessageParser {
    /** The last trip data read from a card that named the road to the client (the driver app's screen). */
    public static volatile Timing last;
    /** The addresses of that card, pickup first. */
    public static volatile List<String> lastRoute = new ArrayList<>();


    /**
     * Any line holding a ruble sign or a form of "руб" counts as a price line and is never a
     * distance candidate.
     */
    public static final Regex rublePattern = new Regex("₽|руб(?:[.]|лей|ля)?\\b", RegexOption.IGNORE_CASE);
    /**
     * Matches a whole line that has a distance but no minutes, so it can be joined with a minutes
     * line that follows it.
     */
    public static final Regex distanceOnlyPattern = new Regex("^\\d+(?:[.,]\\d+)?\\s*(?:км|м)$", RegexOption.IGNORE_CASE);
    /**
     * Matches a whole line that is only a minute count of at most three digits.
     */
    public static final Regex minutesPattern = new Regex("^\\d{1,3}\\s*мин[.]?$", RegexOption.IGNORE_CASE);
    /**
     * Anchored at the start, and it also takes the trailing separator and spaces, so removing the
     * match leaves just the value.
     */
    public static final Regex pickupPattern = new Regex("^(?:до клиента|до пассажира|до точки [аa]|до подачи|подача|время до клиента|ехать до клиента)\\s*[:·—-]?\\s*", RegexOption.IGNORE_CASE);
    /**
     * Labels of the ride itself or of point B; lines that start with one of these are never the
     * way to the client.
     */
    public static final Regex tripPattern = new Regex("^(?:поездка|маршрут|до точки [бb]|в пути|до назначения)\\b", RegexOption.IGNORE_CASE);
    /**
     * Anchored at both ends, so the line must hold only the distance and the minutes. Groups: 1 is
     * the number, 2 is the unit and 3 is the minutes; "850 м 4 минуты" gives "850", "м" and "4".
     */
    public static final Regex distancePattern = new Regex("^(\\d+(?:[.,]\\d+)?)\\s*(км|м)\\s*[·•,]?\\s*(\\d{1,3})\\s*мин(?:[.]|ут(?:ы|а)?)?$", RegexOption.IGNORE_CASE);

    public static String normalize(String text) {
        // Trims the text, then turns char 160 (no-break space) into a plain space so that literal
        // spaces and set lookups compare equal.
        return StringsKt.replace(StringsKt.trim((CharSequence) text).toString(), (char) 160, (char) 32, false);
    }

    public static boolean isScheduledReminder(String line) {
        // Both checks are case-sensitive, and the "Предзаказ:" text may appear anywhere in the
        // line after the clock emoji.
        return (StringsKt.startsWith(line, "\ud83d\udd52", false) || StringsKt.startsWith(line, "⏰", false)) &&
               StringsKt.contains(line, "Предзаказ:", false);
    }

    /**
     * Elements of fareOptions must be ScreenText; any other element makes the cast throw
     * ClassCastException. The result depends on the current clock, so the same input can give
     * different wait minutes.
     */
    public static Timing parseTrips(final ArrayList fareOptions, final List<String> mergedMessages) {
        // Taken once, so every preorder time below is measured against the same instant.
        LocalDateTime now = LocalDateTime.now();

        ArrayList<String> allLines = new ArrayList<>();
        Iterator<String> it = mergedMessages.iterator();
        while (it.hasNext()) {
            allLines.addAll(StringsKt.lines(it.next()));
        }

        ArrayList<String> linesNormalized = new ArrayList<>(allLines.size());
        Iterator<String> it2 = allLines.iterator();
        while (it2.hasNext()) {
            linesNormalized.add(normalize(it2.next()));
        }

        ArrayList<String> nonBlankLines = new ArrayList<>();
        for (String s : linesNormalized) {
            if (!StringsKt.isBlank(s)) {
                nonBlankLines.add(s);
            }
        }
        // distinct keeps the first occurrence in order, which matters because later checks read
        // neighbouring lines by position.
        List<String> allLinesFiltered = CollectionsKt.distinct(nonBlankLines);

        // The already split lines are split and normalized once more
        ArrayList<String> messageLines = new ArrayList<>();
        Iterator<String> it3 = allLinesFiltered.iterator();
        while (it3.hasNext()) {
            messageLines.addAll(StringsKt.lines(it3.next()));
        }

        ArrayList<String> messageLinesNormalized = new ArrayList<>(messageLines.size());
        Iterator<String> it4 = messageLines.iterator();
        while (it4.hasNext()) {
            messageLinesNormalized.add(normalize(it4.next()));
        }

        ArrayList<String> nonBlankMessageLines = new ArrayList<>();
        for (String s : messageLinesNormalized) {
            if (!StringsKt.isBlank(s)) {
                nonBlankMessageLines.add(s);
            }
        }
        // This indexed list drives the candidate scan and the previous/next line lookups;
        // allLinesFiltered drives the preorder and pickup-time scans.
        List<String> messageLinesFiltered = CollectionsKt.distinct(nonBlankMessageLines);

        // Only nodes with a non-empty area
        ArrayList<ScreenText> fareCandidates = new ArrayList<>();
        for (Object obj : fareOptions) {
            ScreenText option = (ScreenText) obj;
            // Nodes with zero or negative width or height are dropped before any row comparison.
            if (option.bottom > option.top && option.right > option.left) {
                fareCandidates.add(option);
            }
        }

        ArrayList<Candidate> scoredTrips = new ArrayList<>();
        int index = 0;
        scan:
        for (String line : messageLinesFiltered) {
            // Position of this line in messageLinesFiltered, used to fetch the lines before and
            // after it.
            int currentIndex = index;
            index++;
            if (rublePattern.containsMatchIn(line) || tripPattern.containsMatchIn(line)) {
                continue;
            }

            // Skip parts of a price or trip line
            for (String other : messageLinesFiltered) {
                // Case-insensitive substring test: "5 мин" is skipped when another line reads
                // "Поездка 5 мин".
                if (StringsKt.contains(other, line, true)
                        && (rublePattern.containsMatchIn(other) || tripPattern.containsMatchIn(other))) {
                    continue scan;
                }
            }

            // Skip lines on the same row as a price, a trip label or the "B" marker
            ArrayList<ScreenText> sameTextOptions = new ArrayList<>();
            for (ScreenText option : fareCandidates) {
                if (normalize(option.text).equals(line)) {
                    sameTextOptions.add(option);
                }
            }
            for (ScreenText option : sameTextOptions) {
                for (ScreenText neighbour : fareCandidates) {
                    // The node is also compared with itself, and any same-row neighbour that is a
                    // price, a ride label or the Cyrillic or Latin B marker rejects the line.
                    if (isSameRow(option, neighbour)) {
                        String neighbourText = neighbour.text;
                        if (rublePattern.containsMatchIn(neighbourText)) {
                            continue scan;
                        }
                        if (tripPattern.containsMatchIn(normalize(neighbourText))
                                || SetsKt.setOf("Б", "B").contains(normalize(neighbourText))) {
                            continue scan;
                        }
                    }
                }
            }

            String pickupText = null;
            // A label only counts at the start of the line; m.getValue() keeps the original
            // casing, so removePrefix later strips exactly that text.
            MatchResult m = pickupPattern.find(line, 0);
            if (m != null) {
                pickupText = m.getValue();
            }

            // For the first line there is no previous line, so an empty string stands in and
            // matches none of the checks.
            String prevLine = CollectionsKt.getOrNull(messageLinesFiltered, currentIndex - 1);
            if (prevLine == null) prevLine = "";
            // The previous line is a bare trip label without a value
            boolean markerIsClient = false;
            if (tripPattern.containsMatchIn(prevLine)) {
                String rest = StringsKt.trim((CharSequence) tripPattern.replaceFirst(prevLine, "")).toString();
                // True for a header with no value, such as "Маршрут:": removing "Маршрут" leaves
                // ":", which trims to blank.
                markerIsClient = StringsKt.isBlank(StringsKt.trim(rest, ':', '·', '—', '-'));
            }

            // An unlabelled line under a bare ride header or under the B marker is the ride's own
            // figure; a line that carries a pickup label is kept anyway.
            if (pickupText == null && (markerIsClient || SetsKt.setOf("Б", "B").contains(prevLine))) {
                continue;
            }

            // parseDistance succeeds here only for a bare distance-and-minutes line, because the
            // pattern is anchored at both ends.
            if (pickupText == null && parseDistance(line) != null) {
                String nextLine = CollectionsKt.getOrNull(messageLinesFiltered, currentIndex + 1);
                if (nextLine != null && rublePattern.containsMatchIn(nextLine)) {
                    boolean isFareLine = false;
                    for (ScreenText option : fareCandidates) {
                        if (normalize(option.text).equals(line)) {
                            isFareLine = true;
                            break;
                        }
                    }
                    // "3,4 км · 9 мин" followed directly by "250 ₽" is dropped unless some node
                    // has exactly that text.
                    if (!isFareLine) {
                        continue;
                    }
                }
            }

            // "До клиента: 2 км 6 мин" leaves "2 км 6 мин" for parsing.
            String distanceInputLine = pickupText != null ? StringsKt.removePrefix(line, pickupText) : line;

            // Distance and minutes may be split over two lines
            if (distanceOnlyPattern.matches(distanceInputLine)) {
                String nextLine = CollectionsKt.getOrNull(messageLinesFiltered, currentIndex + 1);
                // "2 км" followed by "6 мин" becomes "2 км · 6 мин". If the line after those two
                // holds a price, the pair belongs to a fare and is skipped.
                if (nextLine != null && minutesPattern.matches(nextLine)) {
                    String next2Line2 = CollectionsKt.getOrNull(messageLinesFiltered, currentIndex + 2);
                    if (next2Line2 != null && rublePattern.containsMatchIn(next2Line2)) {
                        continue;
                    }
                    distanceInputLine = distanceInputLine + " · " + messageLinesFiltered.get(currentIndex + 1);
                }
            }

            Pair<Double, Integer> clientTripPair = parseDistance(distanceInputLine);
            // No pair when the text is not a distance with minutes, or when either value is zero.
            if (clientTripPair == null) continue;

            // Whether the line belongs to the way to the client
            boolean hasNearbyFare = false;
            // The line counts as labelled when it has its own pickup label, when the previous line
            // is wholly a pickup label, or when the previous line is the A marker. Otherwise it is
            // labelled only if a node on the same row as a node with this text is a pickup label
            // or the A marker.
            if (pickupText == null && !pickupPattern.matches(prevLine) && !SetsKt.setOf("А", "A").contains(prevLine)) {
                ArrayList<ScreenText> pickupOptions = new ArrayList<>();
                for (ScreenText option : fareCandidates) {
                    if (normalize(option.text).equals(line)) {
                        pickupOptions.add(option);
                    }
                }
                pickupScan:
                for (ScreenText option : pickupOptions) {
                    for (ScreenText neighbour : fareCandidates) {
                        if (isSameRow(option, neighbour)) {
                            String neighbourText = neighbour.text;
                            if (pickupPattern.matches(normalize(neighbourText))
                                    || SetsKt.setOf("А", "A").contains(normalize(neighbourText))) {
                                hasNearbyFare = true;
                                break pickupScan;
                            }
                        }
                    }
                }
            } else {
                hasNearbyFare = true;
            }

            // The hasNearbyFare value becomes the Candidate's labelled flag, which is read when
            // the candidates are ranked.
            scoredTrips.add(new Candidate(clientTripPair, hasNearbyFare));
        }

        ArrayList<Candidate> pickupTrips = new ArrayList<>();
        for (Candidate scored : scoredTrips) {
            if (scored.labelled) {
                pickupTrips.add(scored);
            }
        }
        ArrayList<Pair<Double, Integer>> filteredScoredTrips = new ArrayList<>(pickupTrips.size());
        for (Candidate scored : pickupTrips) {
            filteredScoredTrips.add(scored.pair);
        }

        List<Pair<Double, Integer>> finalTrips = CollectionsKt.distinct(filteredScoredTrips);
        Pair<Double, Integer> clientTripPair2;
        // Labelled candidates win, taking the first in line order. With none labelled, the first
        // of all candidates is used, and the result is null when there are no candidates at all.
        if (!finalTrips.isEmpty()) {
            clientTripPair2 = CollectionsKt.firstOrNull(finalTrips);
        } else {
            ArrayList<Pair<Double, Integer>> allTrips = new ArrayList<>(scoredTrips.size());
            for (Candidate scored : scoredTrips) {
                allTrips.add(scored.pair);
            }
            clientTripPair2 = CollectionsKt.firstOrNull(CollectionsKt.distinct(allTrips));
        }

        boolean isPreorder = false;
        for (String line : allLinesFiltered) {
            Pattern preorderPattern = Pattern.compile("^(?:предзаказ(?:\\s*[:·—-].*|\\s+(?:к|на|через)\\s+.*)?|предварительный заказ|запланированный заказ|заказ ко времени)$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            // Whole-line match, so "Предзаказ на 14:30" counts but "Предзаказ оплачен" does not.
            if (preorderPattern.matcher(line).matches()) {
                Pattern negationPattern = Pattern.compile("[:·—-]\\s*(?:нет|не является|отмен)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                // A separator followed by a negation, as in "Предзаказ: нет", keeps the line from
                // setting the flag.
                if (!negationPattern.matcher(line).find()) {
                    isPreorder = true;
                    break;
                }
            }
        }

        // Lines about the pickup; a value under a bare header gets the header prepended
        ArrayList<String> pickupLines = new ArrayList<>();
        int lineIndex = 0;
        for (String line : allLinesFiltered) {
            int currentLineIndex = lineIndex;
            lineIndex++;
            String candidate = line;
            Pattern pickupStartPattern = Pattern.compile("^(?:подача|заказ|предзаказ|прибытие к клиенту)\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            // Lines that start with a pickup word are kept as they are. Any other line is kept
            // only under a bare "Подача" or "Предзаказ" header, so "Подача:" followed by "через 7
            // мин" gives "Подача через 7 мин".
            if (!pickupStartPattern.matcher(line).find()) {
                String prev = CollectionsKt.getOrNull(allLinesFiltered, currentLineIndex - 1);
                if (prev != null) {
                    Pattern headerPattern = Pattern.compile("^(?:подача|предзаказ)[: ]*$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    if (headerPattern.matcher(prev).matches()) {
                        candidate = "Подача ".concat(line);
                    } else {
                        candidate = null;
                    }
                } else {
                    candidate = null;
                }
            }
            if (candidate != null) {
                pickupLines.add(candidate);
            }
        }

        // Group 1 is a day word before the time, group 2 is the time and group 3 is a day word
        // after it; "к 9:05 завтра" gives "", "9:05" and "завтра". The match may start anywhere in
        // the line.
        Regex preorderTimePattern = new Regex("(?:к|на)\\s*(?:(сегодня|завтра)\\s+)?(\\d{1,2}:\\d{2})(?:\\s+(сегодня|завтра))?", RegexOption.IGNORE_CASE);
        ArrayList<MatchResult> preorderTimeMatches = new ArrayList<>();
        for (String line : pickupLines) {
            MatchResult match = preorderTimePattern.find(line, 0);
            if (match != null) {
                preorderTimeMatches.add(match);
            }
        }

        // Time, minutes until it and the day label
        ArrayList<Triple<String, Integer, String>> arrivalTimes = new ArrayList<>();
        for (MatchResult match : preorderTimeMatches) {
            Triple<String, Integer, String> arrival;
            try {
                // Padding makes "9:05" into "09:05" for LocalTime.parse; an impossible time such
                // as "25:00" throws and is dropped by the catch.
                LocalTime time = LocalTime.parse(StringsKt.padStart(match.getGroupValues().get(2), 5, '0'));
                // Unmatched groups read as empty strings, so the label holds whichever day word
                // was present, or nothing.
                String label = "" + match.getGroupValues().get(1) + match.getGroupValues().get(3);
                String lowerLabel = label.toLowerCase(Locale.ROOT);

                LocalDateTime targetTime = now.toLocalDate().atTime(time);
                // With no day word, a time between 00:00 and 03:59 seen at 22:00 or later means
                // tomorrow: at 23:40, "к 00:15" becomes the next day.
                if (lowerLabel.equals("завтра") || (StringsKt.isBlank(lowerLabel) && now.getHour() >= 22 && time.getHour() <= 3)) {
                    targetTime = targetTime.plusDays(1L);
                }

                // Adding 59 seconds rounds up to whole minutes: 23:40:00 to 00:15 gives 2100 s,
                // then 2159 / 60 = 35, and 61 s gives 2.
                long diffSeconds = Duration.between(now, targetTime).getSeconds() + 59;
                int minutes = (int) (diffSeconds / 60);

                // Times already past, such as "к 10:00" at 18:00 with no day word, and times more
                // than 1440 minutes ahead are dropped.
                arrival = !targetTime.isBefore(now) && minutes <= 1440
                        ? new Triple<>(match.getGroupValues().get(2), minutes, lowerLabel) : null;
            } catch (Throwable e) {
                arrival = null;
            }
            if (arrival != null) {
                arrivalTimes.add(arrival);
            }
        }
        List<Triple<String, Integer, String>> preorderTimes = CollectionsKt.distinct(arrivalTimes);

        ArrayList<Integer> waitMinutes = new ArrayList<>();
        for (String line : pickupLines) {
            // Needs a pickup word at the line start, so a value under a header only matches
            // through the prefix added above; "Подача через ~7 мин" gives 7.
            Regex waitPattern = new Regex("^(?:подача|заказ|предзаказ|прибытие к клиенту)\\s*[:·—-]?\\s*через\\s*[≈~]?\\s*(\\d{1,3})\\s*мин", RegexOption.IGNORE_CASE);
            MatchResult match = waitPattern.find(line, 0);
            Integer minutes;
            if (match != null) {
                minutes = StringsKt.toIntOrNull(match.getGroupValues().get(1));
            } else {
                minutes = null;
            }
            if (minutes != null) {
                waitMinutes.add(minutes);
            }
        }

        Integer waitTime = CollectionsKt.firstOrNull(CollectionsKt.distinct(waitMinutes));
        Triple<String, Integer, String> firstTime = CollectionsKt.firstOrNull(preorderTimes);
        // A scheduled preorder time overrides any "через N мин" figure.
        if (firstTime != null) {
            waitTime = firstTime.getSecond();
        }

        // Wait minus drive minutes, never below zero: a wait of 20 and a drive of 6 give 14. The
        // result is null when either value is missing.
        Integer actualWaitTime = (waitTime == null || clientTripPair2 == null) ? null : Math.max(0, waitTime - clientTripPair2.getSecond().intValue());
        boolean suspiciousWait = false;
        // Set when the wait is at least the drive plus 5 and at least 1.5 times the drive. A wait
        // of 20 and a drive of 6 passes (20 ≥ 11 and 40 ≥ 18), while a wait of 8 and a drive of 6
        // fails.
        if (waitTime != null && clientTripPair2 != null && waitTime >= clientTripPair2.getSecond().intValue() + 5 && waitTime * 2 >= clientTripPair2.getSecond().intValue() * 3) suspiciousWait = true;

        String resultWaitTime = null;
        if (firstTime != null) {
            // Only "завтра" is appended; "сегодня" or an empty label leaves just the time text,
            // such as "9:05", which stays unpadded.
            String datePart = firstTime.getThird().equals("завтра") ? " завтра" : "";
            resultWaitTime = firstTime.getFirst() + datePart;
        }

        // The second argument is true for a detected preorder or for a wait that is large against
        // the drive.
        return new Timing(clientTripPair2, isPreorder || suspiciousWait, resultWaitTime, actualWaitTime);
    }

    // Similar heights and at least half of the smaller height overlapping vertically
    public static final boolean isSameRow(ScreenText first, ScreenText second) {
        int firstTop = first.top;
        int firstHeight = first.bottom - firstTop;
        int secondTop = second.top;
        int secondHeight = second.bottom - secondTop;
        // Heights 40 and 30 pass the first test (40 ≤ 60). Spans 100–140 and 110–140 overlap by
        // 30, and 60 ≥ 30 passes the second. Boxes with no vertical overlap give a negative
        // overlap and fail. Swapping the two arguments gives the same result.
        return Math.max(firstHeight, secondHeight) <= Math.min(firstHeight, secondHeight) * 2
                && (Math.min(first.bottom, second.bottom) - Math.max(firstTop, secondTop)) * 2 >= Math.min(firstHeight, secondHeight);
    }

    // Kilometres and minutes from a line like "1,2 км · 5 мин"
    public static Pair<Double, Integer> parseDistance(String message) {
        String linesNormalized = normalize(message);
        MatchResult match = distancePattern.find(linesNormalized, 0);
        Pair<Double, Integer> result = null;
        // Returns null when the whole normalized line is not a distance followed by minutes.
        if (match == null) return null;

        // A decimal comma is accepted: "1,2" becomes 1.2.
        Double distance = StringsKt.toDoubleOrNull(StringsKt.replace(match.getGroupValues().get(1), ',', '.', false));
        if (distance != null) {
            double kilometres = distance;
            if (StringsKt.equals(match.getGroupValues().get(2), "м", true)) {
                // Metres become kilometres: "850 м" gives 0.85. The unit is compared ignoring
                // case.
                kilometres /= (double) 1000;
            }
            Integer minutes = StringsKt.toIntOrNull(match.getGroupValues().get(3));
            if (minutes != null) {
                int minuteCount = minutes;
                Pair<Double, Integer> pair = new Pair<>(kilometres, minutes);
                // A zero distance or zero minutes, as in "0 км 3 мин", gives null instead of a
                // pair.
                if (kilometres > 0.0 && minuteCount > 0) {
                    result = pair;
                }
            }
        }
        return result;
    }
}
