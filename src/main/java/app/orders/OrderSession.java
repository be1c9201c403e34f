package app.orders;

import android.content.Context;

/**
 * Whether orders may flow now. The park check moves it through its states; epoch counts the
 * times the session was cut, so that work begun before a cut can tell it is stale.
 */
public final class OrderSession {
    public enum State {
        /** Nothing checked since the start or the last reset. */
        UNCHECKED,
        /** The park seen on the profile screen is being confirmed with the relay. */
        PARK_CHECKING,
        /** The park is confirmed. */
        READY,
        /** The driver app shows a park this app does not serve. */
        OTHER_PARK
    }

    public static final OrderSession INSTANCE = new OrderSession();
    public static volatile State state = State.UNCHECKED;
    public static volatile long epoch;

    private OrderSession() {
    }

    /** Orders flow unless a park is being confirmed or another park is open. */
    public static boolean isActive() {
        return state == State.UNCHECKED || state == State.READY;
    }

    /** Whether the driver app has been seen since the start or the last reset. */
    public static boolean connected() {
        return state != State.UNCHECKED;
    }

    public void update(Context context, State next) {
        boolean wasActive = isActive();
        state = next;
        if (wasActive && !isActive()) epoch++;
    }

    /** Ends the session, as when the driver's registration is dropped. */
    public static void reset(Context context) {
        state = State.UNCHECKED;
        epoch++;
    }
}
