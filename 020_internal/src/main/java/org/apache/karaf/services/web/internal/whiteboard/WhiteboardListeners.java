/*
 * Fans each container listener callback out to an ordered list of WhiteboardListener wrappers. The
 * owner replaces the whole list with set. Every dispatch then walks whichever list the field held
 * when the dispatch started. Callbacks that end something are delivered in reverse registration
 * order, and all other callbacks in registration order. A failure in one listener is logged and
 * does not stop delivery to the rest.
 */
package org.apache.karaf.services.web.internal.whiteboard;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class WhiteboardListeners
        implements ServletContextListener, ServletContextAttributeListener, ServletRequestListener, ServletRequestAttributeListener,
                   HttpSessionListener, HttpSessionAttributeListener, HttpSessionIdListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(WhiteboardListeners.class);

    /**
     * Volatile and replaced as a whole, never mutated, so a dispatch that is running keeps
     * iterating its own snapshot while set installs a new list.
     */
    private volatile List<WhiteboardListener> listeners = List.of();

    void set(List<WhiteboardListener> listeners) {
        // List.copyOf takes a snapshot that later changes to the caller's list cannot affect; it
        // throws NullPointerException for a null list or a null element.
        this.listeners = List.copyOf(listeners);
    }

    private void notify(Consumer<WhiteboardListener> event) {
        notify(listeners, event);
    }

    private void notifyReversed(Consumer<WhiteboardListener> event) {
        // The stored list is unmodifiable, so it is copied into an ArrayList before
        // Collections.reverse, which would otherwise throw UnsupportedOperationException.
        List<WhiteboardListener> reversed = new ArrayList<>(listeners);
        Collections.reverse(reversed);
        notify(reversed, event);
    }

    private static void notify(List<WhiteboardListener> listeners, Consumer<WhiteboardListener> event) {
        for (WhiteboardListener listener : listeners) {
            try {
                // Consumer cannot throw checked exceptions, so only unchecked failures can come
                // out of this call.
                event.accept(listener);
            } catch (RuntimeException | LinkageError e) {
                LOGGER.warn("Error while notifying the listener {}", listener, e);
            }
        }
    }

    /**
     * Left empty on purpose: the wrapped listeners are started through
     * WhiteboardListener.contextInitialized by whoever owns this object, not by the container's
     * context event.
     */
    @Override
    public void contextInitialized(ServletContextEvent event) {
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // Stops the listeners in reverse order, so the listener registered last is stopped first.
        notifyReversed(WhiteboardListener::contextDestroyed);
    }

    @Override
    public void attributeAdded(ServletContextAttributeEvent event) {
        notify(listener -> listener.attributeAdded(event));
    }

    @Override
    public void attributeRemoved(ServletContextAttributeEvent event) {
        notify(listener -> listener.attributeRemoved(event));
    }

    @Override
    public void attributeReplaced(ServletContextAttributeEvent event) {
        notify(listener -> listener.attributeReplaced(event));
    }

    @Override
    public void requestInitialized(ServletRequestEvent event) {
        notify(listener -> listener.requestInitialized(event));
    }

    @Override
    public void requestDestroyed(ServletRequestEvent event) {
        // With listeners A, B, C, requestInitialized reaches A, B, C in that order and
        // requestDestroyed reaches C, B, A, so each listener's teardown runs inside the setup of
        // the listeners before it.
        notifyReversed(listener -> listener.requestDestroyed(event));
    }

    @Override
    public void attributeAdded(ServletRequestAttributeEvent event) {
        notify(listener -> listener.attributeAdded(event));
    }

    @Override
    public void attributeRemoved(ServletRequestAttributeEvent event) {
        notify(listener -> listener.attributeRemoved(event));
    }

    @Override
    public void attributeReplaced(ServletRequestAttributeEvent event) {
        notify(listener -> listener.attributeReplaced(event));
    }

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        notify(listener -> listener.sessionCreated(event));
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        // Reverse order for the same reason as requestDestroyed: listeners that saw the session
        // created later see it destroyed earlier.
        notifyReversed(listener -> listener.sessionDestroyed(event));
    }

    @Override
    public void attributeAdded(HttpSessionBindingEvent event) {
        notify(listener -> listener.attributeAdded(event));
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent event) {
        notify(listener -> listener.attributeRemoved(event));
    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent event) {
        notify(listener -> listener.attributeReplaced(event));
    }

    @Override
    public void sessionIdChanged(HttpSessionEvent event, String oldSessionId) {
        notify(listener -> listener.sessionIdChanged(event, oldSessionId));
    }
}
