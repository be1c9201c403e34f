package app.orders;

/**
 * One card of the floating window: the order key and stage it shows, whether it is shown in
 * full, and until when it stays up (0: no limit).
 */
public final class CardState {
    public String key = "";
    public String stage = "";
    public boolean expanded;
    public long deadline;
    public boolean hasDestination;

    /**
     * A card shows while it holds an order and its time is not up. An incoming order without a
     * destination is not shown.
     */
    public boolean isVisible() {
        return !key.isEmpty() && (hasDestination || !"incoming".equals(stage))
                && (deadline == 0 || System.currentTimeMillis() < deadline);
    }

    /** Shows the card as an icon only. */
    public void collapse() {
        expanded = false;
    }

    public void clear() {
        key = "";
        stage = "";
        expanded = false;
        deadline = 0;
        hasDestination = false;
    }

    /**
     * Takes a new order or stage into the card, which then opens in full. Returns false, and
     * leaves the card alone, when there is no order to show.
     */
    public static boolean update(CardState card, String key, String stage, boolean hasDestination) {
        if (key == null || key.isEmpty() || stage == null || stage.isEmpty()) return false;
        if (!key.equals(card.key) || !stage.equals(card.stage)) {
            card.key = key;
            card.stage = stage;
            card.expanded = true;
            card.deadline = 0;
        }
        card.hasDestination = hasDestination;
        return true;
    }
}
