/*
 * Checks that a transaction started for an async request stays open after the request's own end,
 * and that the first async end closes it: complete, timeout or a failing dispatch. Each test gets
 * its context from asyncContext, which leaves tx active. It then uses OriginMethod.set to choose
 * what the next async call returns or throws, and finally checks the transaction's activation, end
 * time and error.
 */
package org.apache.catalina.core;

import static org.junit.jupiter.api.Assertions.*;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.junit.jupiter.api.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;

/** Does the agent's part: a transaction runs on the thread when the async context is made. */
class AsyncContextImplTest {

    private TraceContext tx;

    /**
     * Makes the context while tx is still running, then ends the request; the assertion makes sure
     * every later check starts from a transaction that is still open.
     */
    private AsyncContextImpl asyncContext() {
        tx = TxTrace.startHttpTx(() -> "/async", () -> 200);
        AsyncContextImpl async = new AsyncContextImpl(new Request()) { };
        // the request's own end leaves the transaction to the async end
        TxTrace.endHttpTx(tx, null);
        assertTrue(TraceContext.isActivated(tx));
        return async;
    }

    @Test
    void completeEndsTheTransactionOnce() {
        AsyncContextImpl async = asyncContext();
        OriginMethod.set(() -> null);
        async.complete();
        assertFalse(TraceContext.isActivated(tx));
        // The end time is kept so the later timeout can be shown to change neither the end time
        // nor the error.
        long end = tx.getEndTime();
        OriginMethod.set(() -> Boolean.TRUE);
        assertTrue(async.timeout());
        assertNull(tx.getError());
        assertEquals(end, tx.getEndTime());
    }

    @Test
    void timeoutIsRecordedAsTimeOut() {
        AsyncContextImpl async = asyncContext();
        OriginMethod.set(() -> Boolean.FALSE);
        // A false result from the timeout call is recorded as the "time out" error, and the later
        // complete leaves that error in place.
        assertFalse(async.timeout());
        assertEquals("time out", tx.getError().getMessage());
        OriginMethod.set(() -> null);
        async.complete();
        assertEquals("time out", tx.getError().getMessage());
    }

    @Test
    void dispatchEndsTheTransactionWithItsError() {
        AsyncContextImpl async = asyncContext();
        ServletException failure = new ServletException("dispatch failed");
        OriginMethod.set(() -> {
            throw failure;
        });
        // The dispatch rethrows the exact exception it got, and the transaction ends at once with
        // that exception as its error.
        assertSame(failure, assertThrows(ServletException.class, async::doInternalDispatch));
        assertFalse(TraceContext.isActivated(tx));
        OriginMethod.set(() -> null);
        async.complete();
        assertSame(failure, tx.getError());
    }
}
