package valvadex.agent.api.trace;

/** Stand-in for the monitoring agent that weaves the tracing templates, which can not be had here. The request a transaction traces. */
public interface Request {
    String getRequestURI();
}
