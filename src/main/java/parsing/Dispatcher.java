package parsing;

/**
 * Registered under s2.e_2.g. A lookup through Key returns this only after the Dispatcher cast in
 * MessageParser kind 0.
 */
public abstract class Dispatcher extends s2.a_2 implements s2.f {
    public static final ElementKey Key = new ElementKey(s2.e_2.g, new MessageParser(0));

    public Dispatcher() {
        super(s2.e_2.g);
    }

    /**
     * An ElementKey matches when it, or its topKey, is this element's key g, and the result then
     * depends on safeCast. A plain key matches only s2.e_2.g.
     */
    @Override
    public final s2.g f(s2.h_2 key) {
        B2.i_2.f(key, "key");
        if (key instanceof ElementKey) {
            ElementKey elementKey = (ElementKey) key;
            s2.h_2 key2 = g;
            if (key2 == elementKey || elementKey.topKey == key2) {
                s2.g element = (s2.g) elementKey.safeCast.g(this);
                if (element == null) {
                    return null;
                }
                return element;
            }
            return null;
        }
        if (s2.e_2.g == key) {
            return this;
        }
        return null;
    }

    public abstract void dispatch(s2.i_2 coroutineContext, Runnable runnable);

    /**
     * Defaults to an ordinary dispatch.
     */
    public void dispatchYield(s2.i_2 coroutineContext, Runnable runnable) {
        dispatch(coroutineContext, runnable);
    }

    /**
     * False only for PeriodStats subclasses; every other dispatcher reports that dispatch is
     * needed.
     */
    public boolean isDispatchNeeded(s2.i_2 coroutineContext) {
        return !(this instanceof PeriodStats);
    }

    /**
     * Mirror of f. Wherever f would find this element, this returns s2.j_2.g; any other key leaves
     * this unchanged.
     */
    @Override
    public final s2.i_2 p(s2.h_2 key) {
        B2.i_2.f(key, "key");
        if (key instanceof ElementKey) {
            ElementKey elementKey = (ElementKey) key;
            s2.h_2 key2 = g;
            if ((key2 == elementKey || elementKey.topKey == key2) && ((s2.g) elementKey.safeCast.g(this)) != null) {
                return s2.j_2.g;
            }
            return this;
        }
        if (s2.e_2.g == key) {
            return s2.j_2.g;
        }
        return this;
    }

    public Dispatcher newLimited(String str, int parallelism) {
        O2.a_2.c(parallelism);
        return new O2.g(this, parallelism, str);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '@' + DebugUtils.hexIdentity(this);
    }
}
