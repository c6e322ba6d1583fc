/*
 * Adapts one registered listener object to the servlet listener callbacks and forwards only the
 * callbacks for the listener interfaces that object actually implements. Each forwarded call runs
 * inside a ContextClassLoader scope opened with the stored class loader. Context and request
 * events are rebuilt so that their source is the stored servletContext instead of the container's
 * context. Session events are passed through unchanged. Context start and stop are plain methods
 * without an event, so the owner chooses when and in which order they run.
 */
package org.apache.karaf.services.web.internal.whiteboard;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextAttributeEvent;
import jakarta.servlet.ServletContextAttributeListener;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.ServletRequestAttributeEvent;
import jakarta.servlet.ServletRequestAttributeListener;
import jakarta.servlet.ServletRequestEvent;
import jakarta.servlet.ServletRequestListener;
import jakarta.servlet.http.HttpSessionAttributeListener;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionIdListener;
import jakarta.servlet.http.HttpSessionListener;

import org.apache.karaf.services.web.internal.ContextClassLoader;

/**
 * Implements every listener interface except ServletContextListener, so the container's own
 * context lifecycle never reaches this class directly; only the two package-private methods below
 * start or stop the wrapped listener.
 */
final class WhiteboardListener
        implements ServletContextAttributeListener, ServletRequestListener, ServletRequestAttributeListener,
                   HttpSessionListener, HttpSessionAttributeListener, HttpSessionIdListener {

    /**
     * Any object: it may implement any subset of the listener interfaces, and each callback whose
     * interface it lacks returns without doing anything.
     */
    private final Object listener;
    /**
     * Becomes the source of every context and request event built here, so the wrapped listener's
     * event.getServletContext() returns this context.
     */
    private final ServletContext servletContext;
    private final ClassLoader classLoader;

    WhiteboardListener(Object listener, ServletContext servletContext, ClassLoader classLoader) {
        this.listener = listener;
        this.servletContext = servletContext;
        this.classLoader = classLoader;
    }

    /**
     * Takes no event; it builds one from the stored servletContext, so it can be called outside a
     * container callback.
     */
    void contextInitialized() {
        if (listener instanceof ServletContextListener) {
            // The try-with-resources closes the scope whether the callback returns or throws, so
            // an exception from the listener still reaches the caller, but only after the scope
            // has ended.
            try (ContextClassLoader context = ContextClassLoader.use(classLoader)) {
                ((ServletContextListener) listener).contextInitialized(new ServletContextEvent(servletContext));
            }
        }
    }

    void contextDestroyed() {
        if (listener instanceof ServletContextListener) {
            try (ContextClassLoader context = ContextClassLoader.use(classLoader)) {
                ((ServletContextListener) listener).contextDestroyed(new ServletContextEvent(servletContext));
            }
        }
    }

    @Override
    public String toString() {
        // Delegates so that log messages about a failed notification name the wrapped listener
        // instead of this wrapper.
        return listener.toString();
    }

    @Override
    public void attributeAdded(ServletContextAttributeEvent event) {
        // Only the attribute name and value are carried over into the new event; the container's
        // source is replaced by servletContext.
        if (listener instanceof ServletContextAttributeListener) {
            try (ContextClassLoader context = ContextClassLoader.use(classLoader)) {
                ((ServletContextAttributeListener) listener).attributeAdded(
                    new ServletContextAttributeEvent(servletContext, event.getName(), event.getValue()));
            }
        }
    }

    @Override
    public void attributeRemoved(ServletContextAttributeEvent event) {
        if (listener instanceof ServletContextAttributeListener) {
            try (ContextClassLoader context = ContextClassLoader.use(classLoader)) {
                ((ServletContextAttributeListener) listener).attributeRemoved(
                    new ServletContextAttributeEvent(servletContext, event.getName(), event.getValue()));
            }
        }
    }

    @Override
    public void attributeReplaced(ServletContextAttributeEvent event) {
        if (listener instanceof ServletContextAttributeListener) {
            try (ContextClassLoader context = ContextClassLoader.use(classLoader)) {
                ((ServletContextAttributeListener) listener).attributeReplaced(
                    new ServletContextAttributeEvent(servletContext, event.getName(), event.getValue()));
            }
        }
    }

    @Override
    public void requestInitialized(ServletRequestEvent event) {
        // Keeps the container's request object and swaps only the context the event reports.
        if (listener instanceof ServletRequestListener) {
            try (ContextClassLoader context = ContextClassLoader.use(classLoader)) {
                ((ServletRequestListener) listener).requestInitialized(
                    new ServletRequestEvent(servletContext, event.getServletRequest()));
            }
        }
    }

    @Override
    public void requestDestroyed(ServletRequestEvent event) {
        if (listener instanceof ServletRequestListener) {
            try (ContextClassLoader context = ContextClassLoader.use(classLoader)) {
                ((ServletRequestListener) listener).requestDestroyed(
                    new ServletRequestEvent(servletContext, event.getServletRequest()));
            }
        }
    }

    @Override
    public void attributeAdded(ServletRequestAttributeEvent event) {
        // Copies request, name and value into a new event whose context is servletContext, the
        // same substitution used by the context attribute callbacks.
        if (listener instanceof ServletRequestAttributeListener) {
            try (ContextClassLoader context = ContextClassLoader.use(classLoader)) {
                ((ServletRequestAttributeListener) listener).attributeAdded(new ServletRequestAttributeEvent(
                    servletContext, event.getServletRequest(), event.getName(), event.getValue()));
            }
        }
    }

    @Override
    public void attributeRemoved(ServletRequestAttributeEvent event) {
        if (listener instanceof ServletRequestAttributeListener) {
            try (ContextClassLoader context = ContextClassLoader.use(classLoader)) {
                ((ServletRequestAttributeListener) listener).attributeRemoved(new ServletRequestAttributeEvent(
                    servletContext, event.getServletRequest(), event.getName(), event.getValue()));
            }
        }
    }

    @Override
    public void attributeReplaced(ServletRequestAttributeEvent event) {
        if (listener instanceof ServletRequestAttributeListener) {
            try (ContextClassLoader context = ContextClassLoader.use(classLoader)) {
                ((ServletRequestAttributeListener) listener).attributeReplaced(new ServletRequestAttributeEvent(
                    servletContext, event.getServletRequest(), event.getName(), event.getValue()));
            }
        }
    }

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        // Session events are forwarded as received, with no rebuilt source, unlike the context and
        // request events above.
        if (listener instanceof HttpSessionListener) {
            try (ContextClassLoader context = ContextClassLoader.use(classLoader)) {
                ((HttpSessionListener) listener).sessionCreated(event);
            }
        }
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        if (listener instanceof HttpSessionListener) {
            try (ContextClassLoader context = ContextClassLoader.use(classLoader)) {
                ((HttpSessionListener) listener).sessionDestroyed(event);
            }
        }
    }

    @Override
    public void attributeAdded(HttpSessionBindingEvent event) {
        if (listener instanceof HttpSessionAttributeListener) {
            try (ContextClassLoader context = ContextClassLoader.use(classLoader)) {
                ((HttpSessionAttributeListener) listener).attributeAdded(event);
            }
        }
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent event) {
        if (listener instanceof HttpSessionAttributeListener) {
            try (ContextClassLoader context = ContextClassLoader.use(classLoader)) {
                ((HttpSessionAttributeListener) listener).attributeRemoved(event);
            }
        }
    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent event) {
        if (listener instanceof HttpSessionAttributeListener) {
            try (ContextClassLoader context = ContextClassLoader.use(classLoader)) {
                ((HttpSessionAttributeListener) listener).attributeReplaced(event);
            }
        }
    }

    @Override
    public void sessionIdChanged(HttpSessionEvent event, String oldSessionId) {
        // The old id is passed through unchanged; the event already carries the session with its
        // new id.
        if (listener instanceof HttpSessionIdListener) {
            try (ContextClassLoader context = ContextClassLoader.use(classLoader)) {
                ((HttpSessionIdListener) listener).sessionIdChanged(event, oldSessionId);
            }
        }
    }
}
