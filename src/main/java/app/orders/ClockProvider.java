package app.orders;

import java.time.ZoneId;

/** The time zone the relay counts days in. */
public final class ClockProvider {
    public static final ZoneId ZONE = ZoneId.of("Europe/Moscow");

    private ClockProvider() {
    }
}
