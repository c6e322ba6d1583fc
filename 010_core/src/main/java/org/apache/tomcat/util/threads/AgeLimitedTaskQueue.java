package org.apache.tomcat.util.threads;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.net.AbstractEndpoint;
import org.apache.tomcat.util.net.SocketWrapper;

/**
 * A TaskQueue that keeps the time each task arrived and does not hand out a task that has
 * waited longer than {@link #MAX_AGE} milliseconds. A dropped task that holds a connection has
 * the connection closed and released from its endpoint, so that no client is left waiting.
 */
public class AgeLimitedTaskQueue extends TaskQueue {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(AgeLimitedTaskQueue.class);

    /** The age limit in milliseconds; the system property of this name sets it. */
    public static final long MAX_AGE =
            Long.getLong("org.apache.tomcat.util.threads.AgeLimitedTaskQueue.MAX_AGE", 10000L).longValue();

    private final transient Map<Runnable, Long> arrivals =
            Collections.synchronizedMap(new IdentityHashMap<Runnable, Long>());

    public AgeLimitedTaskQueue(int capacity) {
        super(capacity);
    }

    private boolean arrived(Runnable task, boolean queued) {
        if (!queued) {
            arrivals.remove(task);
        }
        return queued;
    }

    @Override
    public boolean offer(Runnable o) {
        arrivals.put(o, Long.valueOf(System.currentTimeMillis()));
        return arrived(o, super.offer(o));
    }

    @Override
    public boolean force(Runnable o) {
        arrivals.put(o, Long.valueOf(System.currentTimeMillis()));
        return arrived(o, super.force(o));
    }

    @Override
    public boolean force(Runnable o, long timeout, TimeUnit unit) throws InterruptedException {
        arrivals.put(o, Long.valueOf(System.currentTimeMillis()));
        return arrived(o, super.force(o, timeout, unit));
    }

    @Override
    public boolean remove(Object o) {
        arrivals.remove(o);
        return super.remove(o);
    }

    @Override
    public Runnable poll() {
        Runnable task;
        do {
            task = super.poll();
        } while (expired(task));
        return task;
    }

    @Override
    public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        Runnable task;
        do {
            task = super.poll(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        } while (expired(task));
        return task;
    }

    @Override
    public Runnable take() throws InterruptedException {
        Runnable task;
        do {
            task = super.take();
        } while (expired(task));
        return task;
    }

    /** Forgets a task that is handed out; drops it and returns true when it is too old. */
    private boolean expired(Runnable task) {
        Long arrival = task == null ? null : arrivals.remove(task);
        if (arrival == null || System.currentTimeMillis() - arrival.longValue() <= MAX_AGE) {
            return false;
        }
        log.warn("Dropping a task that waited longer than " + MAX_AGE + " ms: " + task);
        closeConnection(task);
        return true;
    }

    /** Closes the connection a dropped connector task holds and releases it from its endpoint. */
    private static void closeConnection(Runnable task) {
        AbstractEndpoint endpoint = null;
        boolean closed = false;
        try {
            for (Class<?> c = task.getClass(); c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    field.setAccessible(true);
                    Object value = field.get(task);
                    if (value instanceof SocketWrapper
                            && ((SocketWrapper<?>) value).getSocket() instanceof Closeable) {
                        ((Closeable) ((SocketWrapper<?>) value).getSocket()).close();
                        closed = true;
                    } else if (value instanceof AbstractEndpoint) {
                        endpoint = (AbstractEndpoint) value;
                    }
                }
            }
            if (closed && endpoint != null) {
                Method countDown = AbstractEndpoint.class.getDeclaredMethod("countDownConnection");
                countDown.setAccessible(true);
                countDown.invoke(endpoint);
            }
        } catch (Exception e) {
            log.warn("Could not close the connection of a dropped task", e);
        }
    }
}
