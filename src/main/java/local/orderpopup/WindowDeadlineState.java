/*
 * Holds one countdown per card identity. card switches identity and resets it, and render starts
 * it on the first visible call and reports when it has run out.
 */
package local.orderpopup;

public final class WindowDeadlineState {
    private String key = "";
    private long deadline;
    private boolean expired;
    private boolean open;
    public synchronized void card(String identity) { if (!identity.equals(key)) { key = identity; deadline = 0; expired = false; open = false; } }
    public synchronized void manual() { deadline = 0; expired = false; open = false; }
    public synchronized void close() { expired = true; open = false; }
    /**
     * Example: render(true, 1000, 15000) sets the deadline to 16000 and returns false; at 16000 it
     * marks expired and returns true.
     */
    public synchronized boolean render(boolean visible, long now, long duration) { if (!visible) { open = false; return false; } if (expired) return true; if (deadline == 0) deadline = now + duration; open = true; if (now < deadline) return false; expired = true; open = false; return true; }
    public synchronized long deadline() { return deadline; }
}
