package valvadex.agent.jakarta;

/** Stand-in for the monitoring agent that weaves the tracing templates, which can not be had here. The agent's view of a Response. */
public class ConnectorResponseWrap implements valvadex.agent.api.trace.Response {

    private final org.apache.catalina.connector.Response wrapped;

    public ConnectorResponseWrap(org.apache.catalina.connector.Response wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public int getStatus() {
        return wrapped.getStatus();
    }
}
