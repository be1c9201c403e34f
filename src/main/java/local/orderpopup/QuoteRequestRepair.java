package local.orderpopup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Runs a quote request found by reflection, so that its own failure reaches the caller. */
public final class QuoteRequestRepair {
    private QuoteRequestRepair() {
    }

    public static Object invoke(Method method, Object receiver, Object[] args) throws Exception {
        try {
            return method.invoke(receiver, args);
        } catch (InvocationTargetException wrapped) {
            Throwable cause = wrapped.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw wrapped;
        }
    }
}
