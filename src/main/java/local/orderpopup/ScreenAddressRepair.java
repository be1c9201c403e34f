package local.orderpopup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class ScreenAddressRepair {
    /**
     * Parts such as "5 мин" or "1,2 км" are distances or times, not address text.
     */
    private static final Pattern DISTANCE = Pattern.compile(
            "(?iu)^\\d+(?:[.,]\\d+)?\\s+(?:м|км|мин)(?:\\s.*)?$"
    );
    /**
     * House numbers such as "12а", "12/3" or "5 корпус 2".
     */
    private static final Pattern HOUSE = Pattern.compile(
            "(?iu)^\\d+[а-яa-z]?(?:[/-]\\d+[а-яa-z]?)?"
                    + "(?:\\s*(?:к|корпус|строение|стр\\.?|литера)\\s*\\d+[а-яa-z]?)?$"
    );

    private static String normalized(String value) {
        return value.toLowerCase(Locale.ROOT)
                .replace('ё', 'е')
                .replaceAll("[^а-яa-z0-9]", "");
    }

    public static String cleanAddress(String raw) {
        // A bare point label alone counts as no address.
        if (raw == null || Arrays.asList("\u0410", "A", "\u0411", "B").contains(raw.trim())) return "";
        String[] rawParts = raw.trim().replaceAll("\\s+", " ").split("\\s*,\\s*");
        ArrayList<String> kept = new ArrayList<>();
        boolean sawDistance = false;
        boolean sawHouse = false;
        for (String part : rawParts) {
            String normalizedPart = part.toLowerCase(Locale.ROOT).trim();
            // Button captions mean the text is not an address, so the whole address is discarded.
            if (normalizedPart.equals("пропустить") || normalizedPart.equals("принять")
                    || normalizedPart.startsWith("пропустить ")
                    || normalizedPart.startsWith("принять ")
                    || normalizedPart.equals("потом") || normalizedPart.equals("я здесь")
                    || normalizedPart.equals("я на месте") || normalizedPart.equals("на месте")) {
                return "";
            }
            if (DISTANCE.matcher(normalizedPart).matches()
                    || normalizedPart.matches("\\d{1,2}:\\d{2}")) {
                sawDistance = true;
                continue;
            }
            // After a house number, a bare number is treated like a distance, not as part of the
            // address.
            if (sawHouse && normalizedPart.matches("\\d+")) {
                sawDistance = true;
                continue;
            }
            if (part.isEmpty()) continue;
            kept.add(part);
            // Only the second or a later part counts as a house number, so a leading number does
            // not.
            if (!kept.isEmpty() && kept.size() > 1 && HOUSE.matcher(part).matches())
                sawHouse = true;
        }
        // Distance or time marks without a house number reject the whole address.
        if (sawDistance && !sawHouse) return "";
        StringBuilder cleaned = new StringBuilder();
        for (String part : kept) {
            if (cleaned.length() > 0) cleaned.append(", ");
            cleaned.append(part);
        }
        return cleaned.toString();
    }

    /**
     * An empty first address gives an empty list. Neighbours equal after ignoring case, ё and
     * punctuation are kept once, and later empty addresses are skipped.
     */
    public static ArrayList<String> clean(List<String> rawAddresses) {
        ArrayList<String> result = new ArrayList<>();
        if (rawAddresses == null) return result;
        for (int index = 0; index < rawAddresses.size(); index++) {
            String cleaned = cleanAddress(rawAddresses.get(index));
            if (index == 0 && cleaned.isEmpty()) return result;
            if (!cleaned.isEmpty()
                    && (result.isEmpty()
                    || !normalized(cleaned).equals(normalized(result.get(result.size() - 1)))))
                result.add(cleaned);
        }
        return result;
    }
}
