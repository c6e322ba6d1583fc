/*
 * Starts an HTTP transaction at the host valve, before any filter runs, when the tomcat10 setting
 * is on. It ends that transaction in the finally block with any error thrown. The txid is
 * published as a request attribute so ApplicationFilterChain can reuse this transaction instead of
 * opening a second one.
 */
package org.apache.catalina.core;

import jakarta.servlet.ServletException;

import java.io.IOException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.jakarta.ConnectorRequestWrap;
import valvadex.agent.jakarta.ConnectorResponseWrap;
import valvadex.agent.jakarta.WeaveConf;
import valvadex.agent.trace.TraceContext;

@Weaving
public class StandardHostValve {

    @SuppressWarnings({"deprecation", "all"})
    public void invoke(Request request, Response response) throws IOException, ServletException {
        TraceContext ctx = null;
        Throwable err = null;
        try {
            // tomcat 10+ 환경에서는 Filter보다 먼저 tx를 시작한다.
            if (WeaveConf.springboot_tomcat10_enabled) {
                // startHttpTx takes the tracer's own Request and Response types, so the connector
                // objects are wrapped first.
                valvadex.agent.api.trace.Request req = new ConnectorRequestWrap(request);
                valvadex.agent.api.trace.Response res = new ConnectorResponseWrap(response);

                ctx = TxTrace.startHttpTx(req, res);
                // When startHttpTx returns null, no attribute is set, so ApplicationFilterChain
                // finds no transaction and starts its own.
                if (ctx != null) {
                    //ApplicationFilterChain에서 사용되기 때문에 필터보다 먼저 txid를 저장한다.
                    request.setAttribute("wtp-tx-exchange", String.valueOf(ctx.txid));
                }
            }
            if (TxTrace.reject(ctx) == null) {
                OriginMethod.callServletException();
            }
        } catch (ServletException e) {
            // The error is kept for endHttpTx in the finally block and rethrown unchanged.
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
           // The transaction is ended here even when the filter chain borrowed it, since the chain
           // only records errors on borrowed contexts.
           if (ctx != null) {
               TxTrace.endHttpTx(ctx, err);
           }
        }
    }

}
