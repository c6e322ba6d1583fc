/*
 * A Tomcat valve that stops requests whose path lies at or under /OSGI-INF or /OSGI-OPT, compared
 * without regard to case, answering 404 before any later valve runs; other requests go on down the
 * pipeline unchanged.
 */
package org.apache.karaf.services.web.internal.wab;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.tomcat.util.buf.MessageBytes;

/**
 * Answers 404 to requests for the OSGI-INF and OSGI-OPT directories of a web
 * application bundle, whatever their case.
 */
class OsgiDirectoriesValve extends ValveBase {

    private static final String[] DIRECTORIES = { "/OSGI-INF", "/OSGI-OPT" };

    OsgiDirectoriesValve() {
        // Declares the valve as supporting asynchronous requests.
        super(true);
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        if (isProtected(request.getRequestPathMB())) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        getNext().invoke(request, response);
    }

    static boolean isProtected(MessageBytes path) {
        for (String directory : DIRECTORIES) {
            // Only the exact directory or a path continuing with a slash matches: "/osgi-opt/a" is
            // blocked, "/OSGI-INFO" is not.
            if (path.equalsIgnoreCase(directory) || path.startsWithIgnoreCase(directory + "/", 0)) {
                return true;
            }
        }
        return false;
    }

}
