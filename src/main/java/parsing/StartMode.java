package parsing;

/**
 * Declaration order fixes ordinal(): DEFAULT is 0 and UNDISPATCHED is 3.
 */
public enum StartMode {
    DEFAULT,
    LAZY,
    ATOMIC,
    UNDISPATCHED
}
