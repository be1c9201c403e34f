package app.orders;

/** The statistics request in force (version) and its cached result, a pair of period and text. */
public final class PickerState {
    public int version;
    public Object cache;
}
