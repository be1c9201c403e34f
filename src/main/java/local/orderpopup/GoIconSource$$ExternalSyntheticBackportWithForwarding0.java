package local.orderpopup;

/**
 * An empty final class with no members.
 */
public final class GoIconSource$$ExternalSyntheticBackportWithForwarding0 {
}
