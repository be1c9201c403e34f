package app.orders;

import java.text.SimpleDateFormat;
import java.util.Date;

import kotlin.jvm.functions.Function1;

/** One event of the event log as the log dialog lists it (kind 0): its time, then its message. */
public final class DateFormatter implements Function1<EventLog.Event, CharSequence> {
    private final int kind;
    private final SimpleDateFormat format;

    public DateFormatter(int kind, SimpleDateFormat format) {
        this.kind = kind;
        this.format = format;
    }

    @Override
    public CharSequence invoke(EventLog.Event event) {
        return format.format(new Date(event.at)) + "\n" + event.message;
    }
}
