package parsing;

/**
 * Two distinct instances with no state; they differ only by identity.
 */
public final class DispatcherKeys implements s2.h_2 {
    public static final DispatcherKeys primary = new DispatcherKeys();
    public static final DispatcherKeys secondary = new DispatcherKeys();
}
