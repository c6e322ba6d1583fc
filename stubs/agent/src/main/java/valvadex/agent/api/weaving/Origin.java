package valvadex.agent.api.weaving;

import java.lang.reflect.UndeclaredThrowableException;

/**
 * Stand-in for the monitoring agent that weaves the tracing templates, which can not be had here.
 * Runs the original method that the caller (the agent's part) hands in for the current thread;
 * each flavour's OriginMethod adds the call that throws its ServletException.
 */
public class Origin {

    /** An original method body. */
    public interface Original {
        Object call() throws Exception;
    }

    private static final ThreadLocal<Original> ORIGINAL = new ThreadLocal<Original>();

    /** The agent's part: the original method that the template's next call runs on this thread. */
    public static void set(Original original) {
        ORIGINAL.set(original);
    }

    /** Runs the original; checked exceptions are left to the caller. */
    protected static Object invoke() throws Exception {
        Original original = ORIGINAL.get();
        if (original == null) {
            throw new IllegalStateException("no original method was handed in on this thread");
        }
        return original.call();
    }

    public static Object call() {
        try {
            return invoke();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new UndeclaredThrowableException(e);
        }
    }
}
