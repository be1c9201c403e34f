package local.orderpopup;

/** Keeps one traffic line ("Пробки: …") on an order card's text: a newer reading replaces the old one. */
public final class TrafficCardRepair {
    private TrafficCardRepair() {
    }

    public static String appendLine(String text, String line) {
        if (line == null || line.isEmpty()) return text;
        StringBuilder kept = new StringBuilder();
        for (String row : text.split("\n"))
            if (!row.trim().startsWith("Пробки:")) kept.append(kept.length() == 0 ? "" : "\n").append(row);
        return kept.length() == 0 ? line : kept + "\n" + line;
    }
}
