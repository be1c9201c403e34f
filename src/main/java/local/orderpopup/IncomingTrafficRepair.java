package local.orderpopup;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.orders.OrderState;

/**
 * The traffic line ("Пробки: N/10") of an open order: it belongs to a card whose route is known,
 * so it is dropped while an incoming, driving or waiting order has no destination.
 */
public final class IncomingTrafficRepair {
    private static final List<String> OPEN = Arrays.asList("incoming", "driving", "waiting");

    private IncomingTrafficRepair() {
    }

    /** An open order with a pickup address can carry a traffic line. */
    public static boolean eligible(String status, String address) {
        return OPEN.contains(status) && address != null && !address.trim().isEmpty();
    }

    /** Adds the traffic line unless the text already has one. */
    public static String append(String text, String line) {
        for (String row : text.split("\n")) if (row.trim().startsWith("Пробки:")) return text;
        return text.isEmpty() ? line : text + "\n" + line;
    }

    /** The rows without the traffic line when an open order has no destination. */
    public static List<String> filter(List<String> rows, String status, String destination) {
        ArrayList<String> kept = new ArrayList<>();
        boolean drop = OPEN.contains(status) && (destination == null || destination.trim().isEmpty());
        for (String row : rows) if (!drop || !row.trim().startsWith("Пробки:")) kept.add(row);
        return kept;
    }

    /** The popup rows, with the destination read from the notification's "Б:" line. */
    public static List filterVisible(List rows, String mode, String notification) {
        String destination = "";
        for (String line : (notification == null ? "" : notification).split("\n")) {
            String row = line.trim();
            if (row.startsWith("Б:")) destination = row.substring(2).trim();
        }
        if (destination.equalsIgnoreCase("не указана") || destination.equalsIgnoreCase("не указан")) destination = "";
        return filter(rows, mode, destination);
    }

    /** The window entry with its summary filtered the same way. */
    public static Object decorate(Context context, Object entry) {
        if (!(entry instanceof OrderState)) return entry;
        OrderState order = (OrderState) entry;
        if (order.summary == null) return entry;
        List<String> rows = filter(Arrays.asList(order.summary.split("\n")), order.stage, order.destination);
        return OrderState.copy(order, String.join("\n", rows), null, 509);
    }
}
