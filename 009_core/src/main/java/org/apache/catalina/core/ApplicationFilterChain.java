/*
 * Traces a servlet filter chain call as an HTTP transaction when the tomcat10 setting is on. It
 * first looks for a transaction already opened by StandardHostValve, found through the txid
 * request attribute. If none is found and both objects are HTTP types, it opens its own
 * transaction from the wrapped request and response. The finally block then either records the
 * error on the borrowed context or ends the transaction it started itself.
 */
package org.apache.catalina.core;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.jakarta.RequestWrap;
import valvadex.agent.jakarta.ResponseWrap;
import valvadex.agent.jakarta.WeaveConf;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.CastUtil;

@Weaving
public class ApplicationFilterChain {



    @SuppressWarnings("all")
    public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
        // ctx stays null when the setting is off or when no transaction could be found or started,
        // and then the finally block does nothing.
        TraceContext ctx = null;
        Throwable err = null;
        // True only when ctx was borrowed from StandardHostValve; the finally block uses it to
        // decide who ends the transaction.
        boolean traceStarted = false;
        try {
            // tomcat 10+ 환경에서 StandardHostValve에서 시작한 tx가 있으면
            // 여기서는 가져오기만 한다.
            if (WeaveConf.springboot_tomcat10_enabled) {
               Object txidObj = req.getAttribute("wtp-tx-exchange");
                // The valve stores the txid as a String, for example "42", which is read back here
                // as 42L; a value of 0 is taken as no transaction.
                long txid = CastUtil.clong(txidObj);
                if (txid != 0L) {
                    ctx = TraceContextManager.getContext(txid);
                    if (ctx != null) {
                        traceStarted = true;
                    }
                }
                // 가져온 tx가 없는 경우 Fallback 처리
                if (!traceStarted && req instanceof HttpServletRequest && res instanceof HttpServletResponse) {
                    Request request = new RequestWrap((HttpServletRequest) req);
                    Response response = new ResponseWrap((HttpServletResponse) res);
                    ctx = TxTrace.startHttpTx(request, response);
                } 
            }
            // The wrapped chain call runs only when TxTrace.reject returns null for this context.
            if (TxTrace.reject(ctx) == null) {
                OriginMethod.callServletException();
            }
        } catch (ServletException e) {
            // Each catch keeps the throwable so the finally block can attach it to the
            // transaction, then rethrows it unchanged.
            err = e;
            throw e;
        } catch (IOException e){
            err = e;
            throw e;
        } catch (RuntimeException  e){
            err = e;
            throw e;
        } catch (Error e){
            err = e;
            throw e;
        } finally {
            // 1. StandardHostValve에서 tx 받은 경우
            if (traceStarted) {
                if (ctx != null) {
                    // For a borrowed transaction only the error is recorded here, because
                    // StandardHostValve ends it in its own finally block.
                    ctx.handleMethodErrorStack(err);
                }
            } else {
                // 2. 여기서 tx를 시작한 경우
                if (ctx != null) {
                    TxTrace.endHttpTx(ctx, err);
                }
            }
        }
    }

}
