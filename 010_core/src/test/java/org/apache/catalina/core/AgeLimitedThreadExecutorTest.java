/*
 * Starts an embedded Tomcat whose BIO connector runs on an AgeLimitedThreadExecutor with a single
 * thread, then checks how the executor treats commands: requests run on its threads, one Runnable
 * passed twice runs once unless passed with a timeout, and work left waiting past the age limit is
 * skipped with its connection closed. With one thread, queued commands run in the order given,
 * which awaitQueueRun relies on to know earlier work has finished.
 */
package org.apache.catalina.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.coyote.AbstractProtocol;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One thread serves the BIO connector; the surefire configuration sets the age limit to 500 ms. */
class AgeLimitedThreadExecutorTest {

    static Tomcat tomcat;
    static AgeLimitedThreadExecutor executor;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        tomcat = new Tomcat();
        String base = Files.createTempDirectory("tomcat").toString();
        tomcat.setBaseDir(base);
        executor = new AgeLimitedThreadExecutor();
        executor.setName("aged");
        executor.setNamePrefix("aged-exec-");
        // Max threads and min spare threads both 1 keep a single worker, so a blocked task stalls
        // everything queued behind it.
        executor.setMaxThreads(1);
        executor.setMinSpareThreads(1);
        tomcat.getService().addExecutor(executor);
        Connector connector = new Connector("org.apache.coyote.http11.Http11Protocol");
        connector.setPort(0);
        connector.setAttribute("address", "127.0.0.1");
        // One request per connection means a served connection closes instead of holding the only
        // thread for keep-alive.
        connector.setAttribute("maxKeepAliveRequests", "1");
        ((AbstractProtocol<?>) connector.getProtocolHandler()).setExecutor(executor);
        tomcat.setConnector(connector);
        tomcat.getService().addConnector(connector);
        Context ctx = tomcat.addContext("", base);
        Tomcat.addServlet(ctx, "thread", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print(Thread.currentThread().getName());
            }
        });
        ctx.addServletMapping("/", "thread");
        tomcat.start();
        // The connector was given port 0, so the bound port is read after start.
        port = connector.getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static String get() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        // A 10 s read timeout makes a stalled server fail the test instead of hanging it.
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Returns once every command queued before it has run (the one thread takes them in order). */
    private static void awaitQueueRun() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued last; when it runs, the one thread has already taken everything
        // queued before it.
        executor.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    void requestsAreServedByTheExecutorsThreads() throws Exception {
        for (int i = 0; i < 3; i++) {
            assertTrue(get().startsWith("aged-exec-"));
        }
    }

    @Test
    void aCommandSeenBeforeRunsOnceButTimedCommandsAreNotRemembered() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Runnable once = runs::incrementAndGet;
        // The same instance passed twice runs once, yet passed twice with a timeout it runs twice,
        // as the counts 1 and 2 check.
        executor.execute(once);
        executor.execute(once);
        AtomicInteger timedRuns = new AtomicInteger();
        Runnable timed = timedRuns::incrementAndGet;
        executor.execute(timed, 1, TimeUnit.SECONDS);
        executor.execute(timed, 1, TimeUnit.SECONDS);
        awaitQueueRun();
        assertEquals(1, runs.get());
        assertEquals(2, timedRuns.get());
    }

    @Test
    void aCommandPassedByThreadsAtOnceRunsOnceAndIsNotKeptOnceItIsGone() throws Exception {
        // 100 trials of four threads, released together by the barrier, passing one command; a
        // trial where it ran more than once fails with its number.
        for (int trial = 0; trial < 100; trial++) {
            AtomicInteger runs = new AtomicInteger();
            Runnable command = runs::incrementAndGet;
            CyclicBarrier together = new CyclicBarrier(4);
            Thread[] threads = new Thread[4];
            for (int i = 0; i < threads.length; i++) {
                threads[i] = new Thread(() -> {
                    try {
                        together.await();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    executor.execute(command);
                });
                threads[i].start();
            }
            for (Thread thread : threads) {
                thread.join();
            }
            awaitQueueRun();
            assertEquals(1, runs.get(), "trial " + trial);
        }

        // Once the command has run and its last strong reference is dropped, up to 50 collections
        // 100 ms apart, 5 s in all, must clear the weak reference.
        Runnable gone = new AtomicInteger()::incrementAndGet;
        WeakReference<Runnable> seen = new WeakReference<>(gone);
        executor.execute(gone);
        gone = null;
        awaitQueueRun();
        for (int i = 0; i < 50 && seen.get() != null; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertNull(seen.get());
    }

    @Test
    void tasksThatWaitedPastTheAgeLimitAreNotRun() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // This task holds the only thread until release, so the next command and the socket's
        // request queue behind it.
        executor.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        AtomicInteger staleRuns = new AtomicInteger();
        executor.execute(staleRuns::incrementAndGet);
        try (Socket client = new Socket("127.0.0.1", port)) {
            client.setSoTimeout(10000);
            client.getOutputStream().write("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
            // 1000 ms is twice the 500 ms limit, so both queued tasks are too old once the thread
            // is freed.
            Thread.sleep(1000);
            release.countDown();
            // the queued request is dropped: its connection is closed, not left waiting
            assertEquals(-1, client.getInputStream().read());
        }
        // The stale command never ran, and a new request is still served by the executor's thread
        // after the drop.
        assertEquals(0, staleRuns.get());
        assertTrue(get().startsWith("aged-exec-"));
    }
}
