package local.orderpopup;

/**
 * Declares no members.
 */
public final class RubleSurgeDisplay$$ExternalSyntheticBackportWithForwarding0 {
}
