package valvadex.agent.jakarta;

/** Stand-in for the monitoring agent that weaves the tracing templates, which can not be had here. The agent's view of a HttpServletResponse. */
public class ResponseWrap implements valvadex.agent.api.trace.Response {

    private final jakarta.servlet.http.HttpServletResponse wrapped;

    public ResponseWrap(jakarta.servlet.http.HttpServletResponse wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public int getStatus() {
        return wrapped.getStatus();
    }
}
