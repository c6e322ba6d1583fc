package org.apache.karaf.services.web.internal;

/**
 * Sets the thread context class loader until closed, then restores the previous one.
 */
public final class ContextClassLoader implements AutoCloseable {

    private final Thread thread = Thread.currentThread();
    private final ClassLoader previous = thread.getContextClassLoader();

    private ContextClassLoader(ClassLoader classLoader) {
        thread.setContextClassLoader(classLoader);
    }

    public static ContextClassLoader use(ClassLoader classLoader) {
        return new ContextClassLoader(classLoader);
    }

    @Override
    public void close() {
        thread.setContextClassLoader(previous);
    }
}
