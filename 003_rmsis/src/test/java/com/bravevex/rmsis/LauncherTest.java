/*
 * Runs Launcher.main end to end and checks the result over HTTP and through Tomcat's MBean
 * registry. Each test builds a home directory holding conf/server.properties and an exec directory
 * holding logs and base/rm.war. It passes both directories, a public port and the context path /rm
 * to main. start runs main on a daemon thread and polls until the Server MBean reports STARTED. A
 * test that gets a server stops and destroys it in finally. The last test calls main directly and
 * expects it to return with no Server registered.
 */
package com.bravevex.rmsis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.catalina.Context;
import org.apache.catalina.Server;
import org.apache.tomcat.util.modeler.Registry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    @TempDir
    Path dir;

    /**
     * Binding port 0 lets the OS pick an unused port. Closing the socket frees it again, so the
     * number is only free at the moment of the call, not reserved.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Returns {home, exec} as strings. Callers pass them as main's first two arguments and also
     * compare them with the context parameters. The index.html written here is the body the tests
     * expect back from /rm/index.html.
     */
    private String[] layout(String properties) throws Exception {
        Path home = Files.createDirectories(dir.resolve("home/conf"));
        Files.writeString(home.resolve("server.properties"), properties);
        Path exec = dir.resolve("exec");
        Files.createDirectories(exec.resolve("logs"));
        Path app = Files.createDirectories(exec.resolve("base/rm.war"));
        Files.writeString(app.resolve("index.html"), "hello rmsis");
        return new String[] {dir.resolve("home").toString(), exec.toString()};
    }

    /**
     * With null arguments, Registry.getRegistry returns the shared modeler registry. Its MBean
     * server is where the tests look for Tomcat:type=Server.
     */
    private static MBeanServer mbeans() {
        return Registry.getRegistry(null, null).getMBeanServer();
    }

    /** Runs main on a thread and returns the running server once it has started. */
    private static Server start(String... args) throws Exception {
        // main runs on its own thread so the test can go on while the server runs. The thread is a
        // daemon so that it does not keep the JVM alive.
        Thread main = new Thread(() -> Launcher.main(args));
        main.setDaemon(true);
        main.start();
        ObjectName name = new ObjectName("Tomcat:type=Server");
        // Polls at most 200 times, 100 ms apart, which is about 20 seconds before failing. The
        // MBean can exist before the server reaches STARTED, so both conditions are checked.
        for (int i = 0; i < 200; i++) {
            if (mbeans().isRegistered(name)) {
                // The managedResource attribute yields the Server object itself. This gives the
                // tests direct access to its services and connectors.
                Server server = (Server) mbeans().getAttribute(name, "managedResource");
                if ("STARTED".equals(server.getStateName())) {
                    return server;
                }
            }
            Thread.sleep(100);
        }
        fail("server did not start");
        // fail throws, so this return is never reached; it only satisfies the compiler.
        return null;
    }

    private static void stop(Server server) throws Exception {
        server.stop();
        server.destroy();
    }

    private static String get(int port, String path) throws Exception {
        // Asserts status 200 before reading, so a caller only ever gets the body of a successful
        // response.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void servesTheAppOnBothPortsWithItsParameters() throws Exception {
        int port = freePort(), internal = freePort();
        String[] homes = layout("internal.host=127.0.0.1\ninternal.port=" + internal + "\n");
        Server server = start(homes[0], homes[1], String.valueOf(port), "/rm");
        try {
            assertTrue(get(port, "/rm/index.html").contains("hello rmsis"));
            assertTrue(get(internal, "/rm/index.html").contains("hello rmsis"));
            // Walks from the first Service to its Engine, then to the host named localhost, then
            // to the child context /rm, to read the parameters the launcher set.
            Context ctx = (Context) server.findServices()[0].getContainer().findChild("localhost").findChild("/rm");
            // Backslashes are replaced so the expectation also holds where temp paths use them.
            // The context parameter carries the path with forward slashes.
            assertEquals(homes[0].replace('\\', '/'), ctx.findParameter("rmsisHome"));
            assertEquals(homes[1].replace('\\', '/'), ctx.findParameter("rmsisExec"));
            // The launcher's Tomcat log must appear in exec/logs, which layout created.
            assertTrue(new File(homes[1], "logs/rmsis-tomcat.log").exists());
        } finally {
            stop(server);
        }
    }

    @Test
    void httpsSchemeKeepsThePublicPortGivenOnTheCommandLine() throws Exception {
        int port = freePort(), internal = freePort(), other = freePort();
        // The properties set scheme=https and a port other than the command-line one. The server
        // must still answer plain HTTP on the command-line port, while its first connector reports
        // itself secure.
        String[] homes = layout("scheme=https\naddress=127.0.0.1\nport=" + other
                + "\ninternal.host=127.0.0.1\ninternal.port=" + internal + "\n");
        Server server = start(homes[0], homes[1], String.valueOf(port), "/rm");
        try {
            assertTrue(get(port, "/rm/index.html").contains("hello rmsis"));
            assertTrue(server.findServices()[0].findConnectors()[0].getSecure());
        } finally {
            stop(server);
        }
    }

    @Test
    void noServerStartsWithoutAnInternalPort() throws Exception {
        int port = freePort();
        // internal.port is left out of the properties.
        String[] homes = layout("internal.host=127.0.0.1\n");
        // Called directly rather than through start, because in this case main is expected to
        // return.
        Launcher.main(new String[] {homes[0], homes[1], String.valueOf(port), "/rm"});
        assertFalse(mbeans().isRegistered(new ObjectName("Tomcat:type=Server")));
        // Binding the public port succeeds only if the launcher left it unbound.
        try (ServerSocket s = new ServerSocket(port)) {
            assertEquals(port, s.getLocalPort());
        }
    }
}
