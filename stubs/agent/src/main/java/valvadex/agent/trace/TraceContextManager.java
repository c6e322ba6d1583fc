package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the monitoring agent that weaves the tracing templates, which can not be had here.
 * Keeps the running transactions by id, and the one bound to each thread.
 */
public class TraceContextManager {

    private static final Map<Long, TraceContext> RUNNING = new ConcurrentHashMap<Long, TraceContext>();
    private static final ThreadLocal<TraceContext> LOCAL = new ThreadLocal<TraceContext>();

    public static TraceContext getContext(long txid) {
        return RUNNING.get(txid);
    }

    public static TraceContext getLocalContext() {
        return LOCAL.get();
    }

    /** Binds a transaction to the current thread. */
    public static void attach(TraceContext ctx) {
        LOCAL.set(ctx);
    }

    public static void start(TraceContext ctx) {
        RUNNING.put(ctx.txid, ctx);
        attach(ctx);
    }

    /** Unbinds the transaction from the current thread; it keeps running. */
    public static void detach(TraceContext ctx) {
        if (LOCAL.get() == ctx) {
            LOCAL.remove();
        }
    }

    public static void end(TraceContext ctx) {
        RUNNING.remove(ctx.txid);
        detach(ctx);
    }
}
