/*
 * Runs an embedded Tomcat with one host, localhost, whose root context maps one servlet to every
 * path, then speaks raw HTTP/1.1 over sockets to see how the engine valve treats form posts and
 * unknown hosts. start builds the context, host and engine in that order, then binds the connector
 * to a free loopback port before starting. The tests share that server through the static fields,
 * and stop shuts it down once after all tests. send writes the request bytes by hand, so the Host,
 * Content-Type and Content-Length headers reach the server exactly as given.
 */
package org.apache.catalina.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.http.HttpConnector;
import org.apache.catalina.startup.Embedded;
import org.apache.catalina.util.StringManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tomcat 4.1.36 embedded; this module's StandardEngineValve stands before catalina.jar's. */
class StandardEngineValveTest {

    /** The application's servlet: answers every request that reaches the host. */
    public static class Echo extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Prints the content length, so a reply ending in this text shows the request got past
            // the valve, and how big its body was.
            resp.getWriter().print("reached " + req.getContentLength());
        }
    }

    static Embedded embedded;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        Path base = Files.createTempDirectory("tomcat4");
        Path docBase = Files.createDirectories(base.resolve("webapps/ROOT"));
        System.setProperty("catalina.home", base.toString());
        System.setProperty("catalina.base", base.toString());
        embedded = new Embedded();
        embedded.setUseNaming(false);
        Context ctx = embedded.createContext("", docBase.toString());
        Wrapper echo = ctx.createWrapper();
        echo.setName("echo");
        echo.setServletClass(Echo.class.getName());
        ctx.addChild(echo);
        ctx.addServletMapping("/*", "echo");
        Host host = embedded.createHost("localhost", base.resolve("webapps").toString());
        host.addChild(ctx);
        Engine engine = embedded.createEngine();
        engine.setName("Standalone");
        engine.addChild(host);
        embedded.addEngine(engine);
        // Binding port 0 takes a free port; the socket is closed again at once so the connector
        // can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HttpConnector connector = new HttpConnector();
        connector.setAddress("127.0.0.1");
        connector.setPort(port);
        embedded.addConnector(connector);
        embedded.start();
    }

    @AfterAll
    static void stop() throws Exception {
        embedded.stop();
    }

    /** Sends a request with the given headers and a body of the given length; returns the reply. */
    private static String send(String host, String contentType, int length) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            // Connection: close makes the server close the socket after its reply, so readAllBytes
            // returns instead of waiting for more data.
            out.write(("POST /form HTTP/1.1\r\nHost: " + host + "\r\nContent-Type: " + contentType
                    + "\r\nContent-Length: " + length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // The body is all zero bytes, so only its declared and actual length matter to the
            // outcome.
            out.write(new byte[length]);
            out.flush();
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private static final String FORM = "application/x-www-form-urlencoded";

    @Test
    void formPostsOverTheLimitGet413() throws Exception {
        // Form bodies are capped at 10240 bytes: 10241 gets 413 and 10240 still reaches the
        // servlet. A charset parameter on the content type keeps the cap (100 passes, 20000 is
        // refused), while a text/plain body of 20000 has no cap.
        assertTrue(send("localhost", FORM, 10241).startsWith("HTTP/1.1 413"));
        String atLimit = send("localhost", FORM, 10240);
        assertTrue(atLimit.startsWith("HTTP/1.1 200") && atLimit.endsWith("reached 10240"), atLimit);
        assertTrue(send("localhost", FORM + "; charset=UTF-8", 100).endsWith("reached 100"));
        assertTrue(send("localhost", FORM + "; charset=UTF-8", 20000).startsWith("HTTP/1.1 413"));
        assertTrue(send("localhost", "text/plain", 20000).endsWith("reached 20000"));
    }

    @Test
    void anUnknownHostGets400WithTheNewMessage() throws Exception {
        // A Host header naming no configured host, with an empty body, must be refused with 400.
        // The reply must carry the message from the key this package adds, with the host name
        // filled into its placeholder.
        String reply = send("unknown.example", "text/plain", 0);
        assertTrue(reply.startsWith("HTTP/1.1 400"), reply);
        assertTrue(reply.contains("No Host matches server name unknown.example"), reply);
        // Tomcat's own messages of the package stay readable
        assertEquals("Engine has already been started",
                StringManager.getManager("org.apache.catalina.core").getString("standardEngine.alreadyStarted"));
    }
}
