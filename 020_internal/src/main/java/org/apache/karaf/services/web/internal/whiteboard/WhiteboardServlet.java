/*
 * Wraps a registered servlet so that every call to it runs inside a ContextClassLoader scope for
 * the servlet's class loader. Each request is seen with the whiteboard servlet context. For a
 * plain REQUEST dispatch, the servlet context helper's security check runs first, then the filter
 * chain, and the helper's finishSecurity runs afterwards. Forward, include, error and async
 * dispatches skip the security steps and go straight to the filters. In every case the wrapped
 * servlet is the last step, reached through invoke.
 */
package org.apache.karaf.services.web.internal.whiteboard;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.karaf.services.web.internal.ContextClassLoader;
import org.osgi.service.servlet.context.ServletContextHelper;

final class WhiteboardServlet implements Servlet {

    private final Servlet servlet;
    private final String name;
    private final ServletContextHelper helper;
    private final ServletContext servletContext;
    private final ClassLoader classLoader;
    private final WhiteboardFilters filters;

    WhiteboardServlet(Servlet servlet, String name, ServletContextHelper helper, ServletContext servletContext,
            ClassLoader classLoader, WhiteboardFilters filters) {
        this.servlet = servlet;
        this.name = name;
        this.helper = helper;
        this.servletContext = servletContext;
        this.classLoader = classLoader;
        this.filters = filters;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        try (ContextClassLoader ignored = ContextClassLoader.use(classLoader)) {
            servlet.init(ServletContexts.wrap(config, servletContext));
        }
    }

    @Override
    public ServletConfig getServletConfig() {
        return servlet.getServletConfig();
    }

    @Override
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        // Casts without checking, so only HTTP requests and responses are accepted; anything else
        // throws ClassCastException.
        HttpServletRequest httpRequest = new WhiteboardRequest((HttpServletRequest) request, servletContext);
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // Only the first dispatch of a request passes through handleSecurity; forwards, includes,
        // error and async dispatches go straight to the filters.
        if (request.getDispatcherType() != DispatcherType.REQUEST) {
            filters.doFilter(httpRequest, httpResponse, name, this::invoke);
            return;
        }
        if (!helper.handleSecurity(httpRequest, httpResponse)) {
            // A 403 is sent only when the helper left the response uncommitted at status 200, so a
            // helper that already set, say, 401 with a challenge keeps its own answer.
            if (!httpResponse.isCommitted() && httpResponse.getStatus() == HttpServletResponse.SC_OK) {
                httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
            return;
        }
        try {
            filters.doFilter(httpRequest, httpResponse, name, this::invoke);
        } finally {
            // Runs even if the filters or the servlet throw, but only after handleSecurity has
            // returned true.
            helper.finishSecurity(httpRequest, httpResponse);
        }
    }

    /**
     * Serves as the final step handed to the filter chain, so the servlet runs under its own class
     * loader after all filters have run.
     */
    private void invoke(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        try (ContextClassLoader ignored = ContextClassLoader.use(classLoader)) {
            servlet.service(request, response);
        }
    }

    @Override
    public String getServletInfo() {
        return servlet.getServletInfo();
    }

    @Override
    public void destroy() {
        try (ContextClassLoader ignored = ContextClassLoader.use(classLoader)) {
            servlet.destroy();
        }
    }

    /**
     * Reports the whiteboard context and lets attributes set during the security check override
     * the authenticated user and auth type.
     */
    private static final class WhiteboardRequest extends HttpServletRequestWrapper {

        private final ServletContext servletContext;

        WhiteboardRequest(HttpServletRequest request, ServletContext servletContext) {
            super(request);
            this.servletContext = servletContext;
        }

        @Override
        public ServletContext getServletContext() {
            return servletContext;
        }

        @Override
        public String getRemoteUser() {
            // If the security helper stored a user under this attribute, its toString() wins over
            // the container's remote user.
            Object user = getAttribute("org.osgi.service.http.authentication.remote.user");
            return user != null ? user.toString() : super.getRemoteUser();
        }

        @Override
        public String getAuthType() {
            Object type = getAttribute("org.osgi.service.http.authentication.type");
            return type != null ? type.toString() : super.getAuthType();
        }
    }
}
