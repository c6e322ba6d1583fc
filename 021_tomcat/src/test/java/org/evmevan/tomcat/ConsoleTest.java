/*
 * Integration tests that launch ConsoleDriver in a child JVM against a fresh catalina.base in a
 * temporary folder. They read its STATE line from stdout, call HTTP on the chosen port, and send a
 * command on stdin. console(port) copies conf and webapps, rewrites the server.xml ports and
 * starts the process with stderr merged into stdout. The parameterized test checks that index.html
 * is served and that either command ends the process with exit code 0 and frees the port. The
 * other test checks that a taken port prevents both the window and the server.
 */
package org.evmevan.tomcat;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/**
 * Runs the Console in its own JVM (it ends with System.exit) on the Tomcat 4 home the build laid
 * out; catalina.base is a copy of its conf and webapps with the test's port. Needs a display
 * (.ci/run starts Xvfb).
 */
class ConsoleTest {

    /**
     * Resolved against the working directory, so tests must run with the module folder as that
     * directory.
     */
    static final Path HOME = Path.of("target", "tomcat4-home").toAbsolutePath();

    /**
     * JUnit gives each test its own empty folder, so the copies made in console never meet files
     * from another run.
     */
    @TempDir
    Path base;

    @BeforeAll
    static void display() {
        // Without DISPLAY, every test in the class is skipped rather than failed.
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
    }

    /**
     * Binding port 0 lets the OS pick an unused port, which is closed again at once; it is only
     * likely to be free when the child binds it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (var files = Files.walk(from)) {
            // Files.walk yields a directory before its contents, so each parent exists before a
            // file is copied in. Resolving the relative path as a string keeps resolve from mixing
            // paths of different file systems.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    // Files.copy without options fails on an existing target, so console can run
                    // only once per test.
                    Files.copy(p, target);
                }
            }
        }
    }

    private Process console(int port) throws IOException {
        copy(HOME.resolve("conf"), base.resolve("conf"));
        copy(HOME.resolve("webapps"), base.resolve("webapps"));
        Path serverXml = base.resolve("conf/server.xml");
        // Only the exact texts port="8080" and port="8005" are replaced; the second gets its own
        // port from freePort.
        Files.writeString(serverXml, Files.readString(serverXml).replace("port=\"8080\"", "port=\"" + port + "\"")
                .replace("port=\"8005\"", "port=\"" + freePort() + "\""));
        // Uses the test JVM's own java binary and class path. Merging stderr lets one reader drain
        // all output.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dport=" + port, "-Dcatalina.home=" + HOME, "-Dcatalina.base=" + base,
                "-cp", System.getProperty("java.class.path"), ConsoleDriver.class.getName())
                .redirectErrorStream(true).start();
    }

    /**
     * Skips log lines until the first one starting with STATE and returns the rest. For example,
     * "STATE window=none" gives "window=none". End of output gives null.
     */
    private static String state(BufferedReader out) throws IOException {
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("STATE ")) {
                return line.substring(6);
            }
        }
        return null;
    }

    /**
     * A successful connect means something still listens; any IOException, such as a refused
     * connection, counts as not listening.
     */
    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"close", "stop"})
    void theWindowStartsTomcatAndClosingOrStopEndsIt(String command) throws Exception {
        int port = freePort();
        Process p = console(port);
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        // state blocks until the driver prints its line, which happens only after Console.main has
        // returned.
        assertEquals("window=open start.visible=false stop.enabled=true", state(out));

        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/index.html").openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Tomcat 4 is running"));
        }

        // Closing stdin after the command also ends the input, so the driver's single readLine
        // gets just this line.
        try (OutputStream in = p.getOutputStream()) {
            in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Drains the remaining output in the background so the child cannot stall on a full pipe
        // while waitFor runs.
        new Thread(() -> out.lines().forEach(l -> { })).start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        // Checked after exit, a free port shows the server stopped along with the process.
        assertFalse(listening(port));
    }

    @Test
    void withThePortTakenNoWindowOpensAndNoServerStarts() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            Process p = console(taken.getLocalPort());
            // Closing stdin at once makes the driver's readLine return null, so it takes no
            // action.
            p.getOutputStream().close();
            // readAllBytes reads until the child closes its output, so this already waits for it
            // to end.
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertTrue(output.contains("STATE window=none"), output);
            // The absence of this log text shows no server was set up.
            assertFalse(output.contains("Create Catalina server"), output);
        }
    }
}
