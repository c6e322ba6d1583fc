/*
 * Ends the HTTP trace that was active when an async request was created: whichever of complete,
 * dispatch or timeout runs first ends it, and each method then hands control to the original
 * through OriginMethod.
 */
package org.apache.catalina.core;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.notice.WARNING;

@Weaving
abstract public class AsyncContextImpl {
	/**
	 * Set only if a trace was active at construction; reset to null once the transaction ends, so
	 * it ends at most once.
	 */
	TraceContext ctx;

	public AsyncContextImpl(Request request) {
		// keep the active trace so it can be ended when the async request finishes
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (TraceContext.isActivated(ctx)) {
			this.ctx = ctx;
			ctx.asyncForward();
		}

	}

	public void complete() {
		try {
			if (ctx != null) {
				TxTrace.endHttpTxAnyway(ctx, null);
				ctx = null;
			}
		} catch (Throwable e) {
		}
		// Runs even when ending the trace failed, because the catch above swallows every
		// Throwable.
		OriginMethod.call();
	}

	public void fireOnComplete() {
		try {
			if (ctx != null) {
				ctx.closeAsyncForward();
			}
		} catch (Throwable e) {
		}
		OriginMethod.call();
	}

	protected void doInternalDispatch() throws ServletException, IOException {
		Throwable thr = null;
		try {
			// Binds the saved trace to the current thread so the dispatched work is recorded under
			// it.
			TraceContextManager.attach(ctx);
		} catch (Throwable e) {
		}
		try {
			OriginMethod.callServletException();
		} catch (ServletException se) {
			thr = se;
			throw se;
		} catch (IOException ioe) {
			thr = ioe;
			throw ioe;
		} finally {
			// thr stays null on normal return or unchecked exceptions, so those end without an
			// error.
			if (ctx != null) {
				TxTrace.endHttpTxAnyway(ctx, thr);
				ctx = null;
			}
		}
	}

	public boolean timeout() {
		try {
			if (ctx != null) {
				TxTrace.endHttpTxAnyway(ctx, new WARNING("time out"));
				ctx = null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return (Boolean) OriginMethod.call();
	}
}
