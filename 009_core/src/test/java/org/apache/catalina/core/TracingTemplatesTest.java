/*
 * Each test sets the code the agent would run as the original through OriginMethod.set, calls
 * StandardHostValve.invoke or ApplicationFilterChain.doFilter on a bare Request and Response, and
 * checks the TraceContext the original saw. The valve hands its transaction to the chain through
 * the request attribute wtp-tx-exchange, which carries the txid as a string.
 * WeaveConf.springboot_tomcat10_enabled is a static switch that each tracing test turns on and
 * flagOff resets.
 */
package org.apache.catalina.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicReference;

import jakarta.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.jakarta.WeaveConf;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** Does the agent's part: calls each template with Tomcat's objects and an original to run. */
class TracingTemplatesTest {

    /**
     * The URI set on the coyote request is what the transaction takes as its service name.
     */
    private static Request request(String uri) {
        Request request = new Request(null);
        org.apache.coyote.Request coyote = new org.apache.coyote.Request();
        coyote.requestURI().setString(uri);
        request.setCoyoteRequest(coyote);
        return request;
    }

    private static Response response() {
        Response response = new Response();
        response.setCoyoteResponse(new org.apache.coyote.Response());
        return response;
    }

    @AfterEach
    void flagOff() {
        // Resetting the static flag after each test keeps one test's tracing from leaking into the
        // next.
        WeaveConf.springboot_tomcat10_enabled = false;
    }

    @Test
    void hostValveStartsTheTransactionAndTheFilterChainBorrowsIt() throws Exception {
        WeaveConf.springboot_tomcat10_enabled = true;
        Request request = request("/shop");
        Response response = response();
        AtomicReference<TraceContext> valveTx = new AtomicReference<>();
        AtomicReference<TraceContext> chainTx = new AtomicReference<>();
        // The outer original runs inside the valve: it finds the valve's transaction by the txid
        // in the attribute, then sets an inner original for the chain that records its local
        // context and sets status 201.
        OriginMethod.set(() -> {
            long txid = Long.parseLong((String) request.getAttribute("wtp-tx-exchange"));
            valveTx.set(TraceContextManager.getContext(txid));
            OriginMethod.set(() -> {
                chainTx.set(TraceContextManager.getLocalContext());
                response.setStatus(201);
                return null;
            });
            new ApplicationFilterChain().doFilter(request.getRequest(), response.getResponse());
            // the chain borrowed the valve's transaction and left it running
            assertTrue(TraceContext.isActivated(valveTx.get()));
            return null;
        });
        new StandardHostValve().invoke(request, response);

        // After invoke the chain's context is the same object, ended, named after the URI, holding
        // 201 and no error, and no longer found by its txid.
        TraceContext tx = valveTx.get();
        assertSame(tx, chainTx.get());
        assertEquals("/shop", tx.serviceName);
        assertFalse(TraceContext.isActivated(tx));
        assertEquals(201, tx.getStatus());
        assertNull(tx.getError());
        assertNull(TraceContextManager.getContext(tx.txid));
    }

    @Test
    void anExceptionFromTheOriginalIsRecordedAndRethrown() throws Exception {
        WeaveConf.springboot_tomcat10_enabled = true;
        Request request = request("/fail");
        ServletException failure = new ServletException("boom");
        AtomicReference<TraceContext> tx = new AtomicReference<>();
        OriginMethod.set(() -> {
            tx.set(TraceContextManager.getLocalContext());
            throw failure;
        });
        // The valve rethrows the very exception instance after recording it on the transaction and
        // ending it.
        assertSame(failure, assertThrows(ServletException.class, () -> new StandardHostValve().invoke(request, response())));
        assertFalse(TraceContext.isActivated(tx.get()));
        assertSame(failure, tx.get().getError());
    }

    @Test
    void filterChainWithoutTheAttributeStartsAndEndsItsOwnTransaction() throws Exception {
        WeaveConf.springboot_tomcat10_enabled = true;
        Request request = request("/alone");
        AtomicReference<TraceContext> tx = new AtomicReference<>();
        OriginMethod.set(() -> {
            tx.set(TraceContextManager.getLocalContext());
            return null;
        });
        // Without the attribute the chain opens a transaction named after its own URI and ends it
        // before returning.
        new ApplicationFilterChain().doFilter(request.getRequest(), response().getResponse());
        assertEquals("/alone", tx.get().serviceName);
        assertFalse(TraceContext.isActivated(tx.get()));
    }

    @Test
    void withTheFlagOffOnlyTheOriginalRuns() throws Exception {
        Request request = request("/plain");
        AtomicReference<Object> ran = new AtomicReference<>();
        OriginMethod.set(() -> {
            ran.set(TraceContextManager.getLocalContext() == null ? "untraced" : "traced");
            return null;
        });
        // With the flag off, neither call gives the original a context or sets the exchange
        // attribute.
        new StandardHostValve().invoke(request, response());
        assertEquals("untraced", ran.get());
        assertNull(request.getAttribute("wtp-tx-exchange"));
        ran.set(null);
        new ApplicationFilterChain().doFilter(request.getRequest(), response().getResponse());
        assertEquals("untraced", ran.get());
    }
}
