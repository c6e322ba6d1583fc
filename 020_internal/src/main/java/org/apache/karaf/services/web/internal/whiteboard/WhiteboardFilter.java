package org.apache.karaf.services.web.internal.whiteboard;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.karaf.services.web.internal.ContextClassLoader;

/**
 * A registered filter and its mappings onto the servlets.
 */
final class WhiteboardFilter {

    private final Filter filter;
    private final ClassLoader classLoader;
    private final List<Pattern> regexes;
    private final String[] patterns;
    private final String[] servletNames;
    private final Set<DispatcherType> dispatcherTypes;
    private final boolean asyncSupported;
    /**
     * The number of doFilter calls now running, including nested or concurrent ones.
     */
    private final AtomicInteger active = new AtomicInteger();

    WhiteboardFilter(Filter filter, ClassLoader classLoader, List<Pattern> regexes, String[] patterns,
        String[] servletNames, Set<DispatcherType> dispatcherTypes, boolean asyncSupported) {
        this.filter = filter;
        this.classLoader = classLoader;
        this.regexes = regexes;
        this.patterns = patterns;
        this.servletNames = servletNames;
        this.dispatcherTypes = dispatcherTypes;
        this.asyncSupported = asyncSupported;
    }

    void init(FilterConfig config) throws ServletException {
        try (ContextClassLoader ignored = ContextClassLoader.use(classLoader)) {
            filter.init(config);
        }
    }

    boolean isAsyncSupported() {
        return asyncSupported;
    }

    /**
     * The dispatcher type must match first. A null path skips the patterns and regexes, so only
     * servlet names can match. A regex must match the whole path.
     */
    boolean matches(DispatcherType type, String path, String servletName) {
        if (!dispatcherTypes.contains(type)) {
            return false;
        }
        if (path != null) {
            for (String pattern : patterns) {
                if (matches(pattern, path)) {
                    return true;
                }
            }
            for (Pattern regex : regexes) {
                if (regex.matcher(path).matches()) {
                    return true;
                }
            }
        }
        // A null servletName never equals a configured name.
        for (String name : servletNames) {
            if (name.equals(servletName)) {
                return true;
            }
        }
        return false;
    }

    void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Decremented in finally, so a filter that throws still releases its count.
        active.incrementAndGet();
        try (ContextClassLoader ignored = ContextClassLoader.use(classLoader)) {
            filter.doFilter(request, response, chain);
        } finally {
            active.decrementAndGet();
        }
    }

    /** Waits for the in-flight requests to complete, up to the given number of milliseconds. */
    void awaitIdle(long timeout) {
        // Polls every 10 ms until no call is active or the deadline passes. On timeout it returns
        // even if requests are still running. On interrupt it restores the interrupt flag and
        // returns early.
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
        while (active.get() > 0 && System.nanoTime() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    void destroy() {
        try (ContextClassLoader ignored = ContextClassLoader.use(classLoader)) {
            filter.destroy();
        }
    }

    /** Matches a path against an exact, "/*", path prefix or "*.extension" URL pattern. */
    static boolean matches(String pattern, String path) {
        if (pattern.equals(path) || pattern.equals("/*")) {
            return true;
        }
        if (pattern.endsWith("/*")) {
            String prefix = pattern.substring(0, pattern.length() - 2);
            return path.equals(prefix) || path.startsWith(prefix + "/");
        }
        if (pattern.startsWith("*.")) {
            // For "*.jsp" and "/a/b.jsp", slash is 2 and period 4, and the suffix "jsp" matches.
            // In "/a.b/c" the period at 2 lies before the slash at 4, so there is no extension.
            // "*." alone never matches, because of the length check.
            int slash = path.lastIndexOf('/');
            int period = path.lastIndexOf('.');
            return period > slash && pattern.length() > 2 && path.substring(period + 1).equals(pattern.substring(2));
        }
        return false;
    }

    /** Validates a servlet URL pattern. */
    static boolean isValid(String pattern) {
        if (pattern.indexOf('\n') >= 0 || pattern.indexOf('\r') >= 0) {
            return false;
        }
        if (pattern.startsWith("*.")) {
            return pattern.indexOf('/') < 0;
        }
        return pattern.isEmpty() || pattern.startsWith("/") && !pattern.contains("*.");
    }

}
