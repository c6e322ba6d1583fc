/*
 * Builds dynamic proxies over Tomcat objects. forHelper returns a ServletContext that answers five
 * resource methods from the whiteboard helper and passes every other call to Tomcat's context.
 * wrap returns a ServletConfig whose getServletContext gives the supplied context. Both go through
 * proxy, where a Replacement returns NOT_HANDLED to fall through to the target.
 */
package org.apache.karaf.services.web.internal.whiteboard;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;

import org.osgi.service.servlet.context.ServletContextHelper;

/**
 * The servlet contexts of a whiteboard context: Tomcat's context seen through the context's
 * helper, which supplies the resources, the MIME types and the real paths.
 */
final class ServletContexts {

    private ServletContexts() {
    }

    /** The servlet context of a helper over Tomcat's context. */
    static ServletContext forHelper(ServletContext context, ServletContextHelper helper) {
        return proxy(ServletContext.class, context, (method, args) -> {
            switch (method.getName()) {
                case "getResource":
                    return helper.getResource((String) args[0]);
                case "getResourceAsStream":
                    URL url = helper.getResource((String) args[0]);
                    // The stream is opened from the helper's URL, and null is returned when the
                    // helper has no such resource.
                    return url == null ? null : url.openStream();
                case "getMimeType":
                    String type = helper.getMimeType((String) args[0]);
                    // The helper's type wins, and Tomcat's mappings for the context are used only
                    // when the helper returns null.
                    return type != null ? type : context.getMimeType((String) args[0]);
                case "getRealPath":
                    return helper.getRealPath((String) args[0]);
                case "getResourcePaths":
                    return helper.getResourcePaths((String) args[0]);
                default:
                    // A sentinel is needed because null is a real answer for several replaced
                    // methods, such as a missing resource.
                    return NOT_HANDLED;
            }
        });
    }

    /** A servlet config that gives the whiteboard context. */
    static ServletConfig wrap(ServletConfig config, ServletContext context) {
        return proxy(ServletConfig.class, config,
                (method, args) -> "getServletContext".equals(method.getName()) ? context : NOT_HANDLED);
    }

    /**
     * Compared by identity, so no value a method returns can be mistaken for it.
     */
    private static final Object NOT_HANDLED = new Object();

    private interface Replacement {
        Object invoke(Method method, Object[] args) throws Exception;
    }

    private static <T> T proxy(Class<T> type, T target, Replacement replacement) {
        InvocationHandler handler = (proxy, method, args) -> {
            Object result = replacement.invoke(method, args);
            if (result != NOT_HANDLED) {
                return result;
            }
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // The target's own exception is rethrown instead of the reflection wrapper; an
                // undeclared checked one reaches the caller as an UndeclaredThrowableException.
                throw e.getCause();
            }
        };
        // The proxy is defined in this class's loader, which must see the servlet interface it
        // implements.
        return type.cast(Proxy.newProxyInstance(ServletContexts.class.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
