package valvadex.agent.trace;

import java.util.concurrent.atomic.AtomicLong;

import valvadex.agent.api.trace.Response;

/**
 * Stand-in for the monitoring agent that weaves the tracing templates, which can not be had here.
 * One transaction: its id, what it serves, when it started and ended, and its error.
 */
public class TraceContext {

    private static final AtomicLong IDS = new AtomicLong();

    public final long txid = IDS.incrementAndGet();
    public final String serviceName;
    public final long startTime = System.currentTimeMillis();
    private final Response response;
    private volatile long endTime;
    private volatile int status;
    private volatile Throwable error;
    private volatile boolean asyncForwarded;

    public TraceContext(String serviceName, Response response) {
        this.serviceName = serviceName;
        this.response = response;
    }

    /** True for a transaction that has started and not ended. */
    public static boolean isActivated(TraceContext ctx) {
        return ctx != null && ctx.endTime == 0;
    }

    /** Records the error a traced method threw, if any. */
    public void handleMethodErrorStack(Throwable error) {
        if (error != null) {
            this.error = error;
        }
    }

    public void asyncForward() {
        asyncForwarded = true;
    }

    public void closeAsyncForward() {
        asyncForwarded = false;
    }

    public boolean isAsyncForwarded() {
        return asyncForwarded;
    }

    public void end(Throwable error) {
        handleMethodErrorStack(error);
        status = response == null ? 0 : response.getStatus();
        endTime = System.currentTimeMillis();
    }

    public long getEndTime() {
        return endTime;
    }

    public int getStatus() {
        return status;
    }

    public Throwable getError() {
        return error;
    }
}
