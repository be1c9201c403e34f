package local.orderpopup;

import java.util.List;
import java.util.Locale;

/** Tells the stage of the driver app's order screen from the buttons it shows. */
public final class ScreenRouteRepair {
    /** The last screen read; cleared to make the screen be read again. */
    static String key = "";

    private ScreenRouteRepair() {
    }

    /**
     * "incoming" while an offer's accept or skip button shows (it wins over any trip button),
     * else the stage that the trip button leads out of: "Я на месте" while driving to the client,
     * "Начать поездку" while waiting, "Завершить поездку" while transporting; "" otherwise.
     */
    public static String phase(List<String> lines) {
        boolean driving = false, waiting = false, transporting = false;
        for (String raw : lines) {
            if (raw == null) continue;
            String line = raw.trim().toLowerCase(Locale.ROOT);
            if (line.equals("принять") || line.equals("пропустить")) return "incoming";
            if (line.equals("я на месте")) driving = true;
            if (line.equals("начать поездку")) waiting = true;
            if (line.equals("завершить поездку") || line.equals("завершить заказ")) transporting = true;
        }
        return transporting ? "transporting" : waiting ? "waiting" : driving ? "driving" : "";
    }
}
