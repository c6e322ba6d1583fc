/*
 * Maps a GET request to a resource name by appending the path below the servlet's mapping to the
 * prefix. It looks the name up in the servlet context and answers 404 when there is none;
 * otherwise it sets the MIME type when one is known and copies the bytes to the response.
 */
package org.apache.karaf.services.web.internal.whiteboard;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Serves the resources of a whiteboard resource service from its context's helper: the request
 * path under the pattern, appended to the service's prefix.
 */
final class ResourceServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final String prefix;

    ResourceServlet(String prefix) {
        this.prefix = prefix;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String rest = request.getPathInfo() == null ? request.getServletPath() : request.getPathInfo();
        // With a prefix such as "/www/" the leading slash of the rest is dropped, so the name is
        // /www/a.css and not /www//a.css.
        String name = prefix.endsWith("/") ? prefix + rest.substring(1) : prefix + rest;
        URL url = getServletContext().getResource(name);
        if (url == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String type = getServletContext().getMimeType(name);
        if (type != null) {
            response.setContentType(type);
        }
        // Both streams are closed when the copy ends or fails.
        try (InputStream in = url.openStream(); OutputStream out = response.getOutputStream()) {
            in.transferTo(out);
        }
    }
}
