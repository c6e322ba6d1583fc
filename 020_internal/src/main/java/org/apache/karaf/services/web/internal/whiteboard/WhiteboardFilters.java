/*
 * Holds the current list of WhiteboardFilters and, for each request, runs the ones matching the
 * dispatcher type, the servlet name and the path Tomcat stores in a request attribute. They run in
 * list order and the given servlet chain comes last. set replaces the list in one step, and the
 * volatile fields let request threads see the new list and the suspended flag without locking.
 * While suspended, every request gets a 503.
 */
package org.apache.karaf.services.web.internal.whiteboard;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The filter chains dispatching requests to matching filters.
 */
final class WhiteboardFilters {

    /** The Tomcat request attribute holding the request path. */
    private static final String DISPATCHER_REQUEST_PATH = "org.apache.catalina.core.DISPATCHER_REQUEST_PATH";

    /**
     * An immutable copy, so later changes to the caller's list have no effect; each request reads
     * the field once.
     */
    private volatile List<WhiteboardFilter> filters = List.of();
    private volatile boolean suspended;

    void set(List<WhiteboardFilter> filters) {
        this.filters = List.copyOf(filters);
    }

    void suspend() {
        suspended = true;
    }

    void resume() {
        suspended = false;
    }

    /** Dispatches the request to the matching filters, then to the servlet terminal filter. */
    void doFilter(HttpServletRequest request, HttpServletResponse response, String servletName, FilterChain servlet)
        throws IOException, ServletException {
        if (suspended) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        // When the attribute is absent the path is null, and only servlet-name mappings can match.
        Object attribute = request.getAttribute(DISPATCHER_REQUEST_PATH);
        String path = attribute == null ? null : attribute.toString();
        List<WhiteboardFilter> matching = new ArrayList<>();
        for (WhiteboardFilter filter : filters) {
            if (filter.matches(request.getDispatcherType(), path, servletName)) {
                matching.add(filter);
            }
        }
        // With no matching filter the servlet is called directly, without building a chain.
        if (matching.isEmpty()) {
            servlet.doFilter(request, response);
        } else {
            new Chain(matching, servlet).doFilter(request, response);
        }
    }

    /**
     * One chain per request. position is not synchronized and advances on each call, so a filter
     * calling chain.doFilter reaches the next filter, and the servlet once all filters are used.
     */
    private static final class Chain implements FilterChain {

        private final List<WhiteboardFilter> filters;
        private final FilterChain servlet;
        private int position;

        Chain(List<WhiteboardFilter> filters, FilterChain servlet) {
            this.filters = filters;
            this.servlet = servlet;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
            if (position == filters.size()) {
                servlet.doFilter(request, response);
                return;
            }
            WhiteboardFilter filter = filters.get(position++);
            // a filter not supporting the asynchronous mode disables it for the rest of the request
            if (!filter.isAsyncSupported() && request.isAsyncSupported()) {
                request.setAttribute("org.apache.catalina.ASYNC_SUPPORTED", Boolean.FALSE);
            }
            filter.doFilter(request, response, this);
        }
    }

}
