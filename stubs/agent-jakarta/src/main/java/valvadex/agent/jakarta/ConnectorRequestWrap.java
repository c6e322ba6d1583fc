package valvadex.agent.jakarta;

/** Stand-in for the monitoring agent that weaves the tracing templates, which can not be had here. The agent's view of a Request. */
public class ConnectorRequestWrap implements valvadex.agent.api.trace.Request {

    private final org.apache.catalina.connector.Request wrapped;

    public ConnectorRequestWrap(org.apache.catalina.connector.Request wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public String getRequestURI() {
        return wrapped.getRequestURI();
    }
}
