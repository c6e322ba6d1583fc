package org.apache.karaf.services.web;

import java.util.List;

/**
 * One element of the web container: a servlet context (whiteboard or web application bundle), a
 * servlet, a resource, a filter or a listener, with its state.
 */
public class WebElement {

    public enum Type {
        WHITEBOARD, WAB, SERVLET, RESOURCE, FILTER, LISTENER
    }

    public enum State {
        /** Deployed and serving. */
        DEPLOYED,
        /** Not deployed because of an error. */
        FAILED,
        /** Not deployed because another element takes its name or path. */
        SHADOWED
    }

    private final Type type;
    private final String name;
    private final String contextPath;
    private final List<String> patterns;
    private final String className;
    private final long bundleId;
    private final long serviceId;
    private final State state;
    private final String message;

    public WebElement(Type type, String name, String contextPath, List<String> patterns, String className, long bundleId,
            long serviceId, State state, String message) {
        this.type = type;
        this.name = name;
        this.contextPath = contextPath;
        this.patterns = patterns == null ? List.of() : List.copyOf(patterns);
        this.className = className;
        this.bundleId = bundleId;
        this.serviceId = serviceId;
        this.state = state;
        this.message = message;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getContextPath() {
        return contextPath;
    }

    public List<String> getPatterns() {
        return patterns;
    }

    public String getClassName() {
        return className;
    }

    public long getBundleId() {
        return bundleId;
    }

    public long getServiceId() {
        return serviceId;
    }

    public State getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    /** Describes the content: type, name, context path, patterns, class, state and message. */
    @Override
    public String toString() {
        return type + " " + name + " " + contextPath + " " + patterns + " " + className + " " + state + " " + message;
    }
}
