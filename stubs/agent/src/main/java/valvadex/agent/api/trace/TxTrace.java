package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Stand-in for the monitoring agent that weaves the tracing templates, which can not be had here.
 * Starts and ends HTTP transactions.
 */
public class TxTrace {

    /** Starts a transaction for the request and binds it to the current thread. */
    public static TraceContext startHttpTx(Request request, Response response) {
        TraceContext ctx = new TraceContext(request.getRequestURI(), response);
        TraceContextManager.start(ctx);
        return ctx;
    }

    /** No rejection rules are set, so no transaction is rejected. */
    public static Object reject(TraceContext ctx) {
        return null;
    }

    /** Ends the transaction, unless it went on asynchronously: the async end then ends it. */
    public static void endHttpTx(TraceContext ctx, Throwable error) {
        if (ctx.isAsyncForwarded()) {
            ctx.handleMethodErrorStack(error);
            TraceContextManager.detach(ctx);
        } else {
            endHttpTxAnyway(ctx, error);
        }
    }

    /** Ends the transaction, recording the error and the response status. */
    public static void endHttpTxAnyway(TraceContext ctx, Throwable error) {
        ctx.end(error);
        TraceContextManager.end(ctx);
    }
}
