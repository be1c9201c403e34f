package parsing;

public final class ElementKey implements s2.h_2 {
    public final A2.l_2 safeCast;
    public final s2.h_2 topKey;

    /**
     * Only the base key is checked here; the cast function is stored as given.
     */
    public ElementKey(s2.h_2 key, A2.l_2 function1) {
        B2.i_2.f(key, "baseKey");
        this.safeCast = function1;
        // Flattens chains: wrapping an ElementKey reuses its topKey, so topKey is never an
        // ElementKey.
        this.topKey = key instanceof ElementKey ? ((ElementKey) key).topKey : key;
    }
}
