package valvadex.agent.api.trace;

/** Stand-in for the monitoring agent that weaves the tracing templates, which can not be had here. The response a transaction traces. */
public interface Response {
    int getStatus();
}
