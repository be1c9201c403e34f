package local.orderpopup;

/**
 * Holds no fields or methods, so it keeps no state.
 */
public final class OrderSelectionState$$ExternalSyntheticBackportWithForwarding0 {}
