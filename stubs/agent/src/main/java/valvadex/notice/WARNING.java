package valvadex.notice;

/** Stand-in for the monitoring agent that weaves the tracing templates, which can not be had here. A warning recorded as a transaction's error. */
public class WARNING extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WARNING(String message) {
        super(message);
    }
}
