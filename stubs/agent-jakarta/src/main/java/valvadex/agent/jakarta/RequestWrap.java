package valvadex.agent.jakarta;

/** Stand-in for the monitoring agent that weaves the tracing templates, which can not be had here. The agent's view of a HttpServletRequest. */
public class RequestWrap implements valvadex.agent.api.trace.Request {

    private final jakarta.servlet.http.HttpServletRequest wrapped;

    public RequestWrap(jakarta.servlet.http.HttpServletRequest wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public String getRequestURI() {
        return wrapped.getRequestURI();
    }
}
