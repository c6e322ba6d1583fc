/*
 * Holds one DefaultServlet reference in a final field, set once by the constructor.
 */
package org.apache.catalina.servlets;

final class ServletRef {

    final DefaultServlet servlet;

    ServletRef(DefaultServlet servlet) {
        this.servlet = servlet;
    }
}
