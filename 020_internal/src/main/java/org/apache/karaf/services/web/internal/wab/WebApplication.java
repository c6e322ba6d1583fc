package org.apache.karaf.services.web.internal.wab;

import org.apache.karaf.services.web.internal.Contexts;
import org.osgi.framework.Bundle;

/**
 * A web application bundle: a bundle with a {@code Web-ContextPath} header.
 */
public class WebApplication {

    static final String CONTEXT_PATH_HEADER = "Web-ContextPath";

    private final Bundle bundle;
    private final String contextPathHeader;

    WebApplication(Bundle bundle, String contextPathHeader) {
        this.bundle = bundle;
        this.contextPathHeader = contextPathHeader;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public String getContextPathHeader() {
        return contextPathHeader;
    }

    /** The normalized context path, or null when the header is invalid. */
    public String getPath() {
        return Contexts.normalizePath(contextPathHeader);
    }
}
