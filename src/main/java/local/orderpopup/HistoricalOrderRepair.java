package local.orderpopup;

import java.util.List;
import java.util.Locale;

/** Tells a finished order (history, earnings) from an open one, so that it is not taken for an order. */
public final class HistoricalOrderRepair {
    private static final String[] MARKS = {"завершён", "завершен", "заказ завершён", "ваш доход", "начисления по заказу"};

    private HistoricalOrderRepair() {
    }

    /** True when a line is one of the completion or earnings words; "Завершить поездку" is not. */
    public static boolean history(List<String> lines) {
        for (String raw : lines) {
            if (raw == null) continue;
            String line = raw.trim().toLowerCase(Locale.ROOT);
            for (String mark : MARKS) if (line.equals(mark)) return true;
        }
        return false;
    }
}
